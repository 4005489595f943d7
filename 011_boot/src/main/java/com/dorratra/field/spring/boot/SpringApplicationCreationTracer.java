/*
 * Records the object produced by a traced constructor in SpringBootCache, which marks the process
 * as a Spring Boot container. Only the finish hook does any work; the other trace hooks are empty.
 * The factory never reports itself shut off, so every traced construction is recorded.
 */
package com.dorratra.field.spring.boot;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;

/**
 * Gets called when SpringApplication constructor is called. Set SpringApplication object published by the constructor.
 * 
 * 
 */
public class SpringApplicationCreationTracer
	extends ASingleInstanceTracerFactoryHC
{

	public SpringApplicationCreationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public void ITracer_finishTrace(int transactionTraceId, InvocationData invocationData)
	{
		// At finish the constructor has run to its end, so fields it assigns, such as the main
		// class that SpringBootCache may read later, are already in place.
		Object springApplicationObject = invocationData.getInvocationObject();
		// Each construction replaces the previously stored object, so the last one wins.
		SpringBootCache.setSpringApplication(springApplicationObject);
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int transactionTraceId, IStackElement intervalElement)
	{

	}

	@Override
	public void doOnEndTrace(int transactionTraceId, IStackElement intervalElement, ITransactionElement transactionElement)
	{

	}

	@Override
	public void doOnStartTrace(int transactionTraceId, IStackElement intervalElement, ITransactionElement transactionElement)
	{

	}

	@Override
	public void ITracer_startTrace(int transactionTraceId, InvocationData invocationData)
	{

	}

	@Override
	public boolean ITracerFactory_isShutoff()
	{
		// Constant false keeps this tracer active before Spring Boot is detected, because this
		// tracer is what detects it.
		return false;
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

}
