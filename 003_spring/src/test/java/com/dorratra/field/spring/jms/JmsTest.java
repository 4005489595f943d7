/*
 * Checks the Spring JMS correlation tracers and the destination name formatters. A sender is
 * simulated by firing a frontend tracer and the backend correlation tracer on a message. A
 * listener thread then fires a frontend tracer and the frontend correlation tracer on the same
 * message, and the ended transaction text from the shared agent shows the id passing through the
 * CorID message property. The second test maps queue and listener destinations to metric name
 * segments.
 */
package com.dorratra.field.spring.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Test;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

import com.dorratra.field.spring.beans.BeansRegistrationService;
import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;

public class JmsTest
{
    /**
     * Header insertion switch; the test sets it to false only around one service start.
     */
    private static final String INSERTION = "com.dorratra.introscope.agent.jmsheaderinsertion.enabled";
    private final Agent agent = Agent.getInstance();

    private static InvocationData data(Object probed, Object... parameters)
    {
        // Probe data with the given probed object and parameters and no throwable; the probe class
        // and method are the same for every call.
        return new InvocationData(new ProbeIdentification("org.springframework.jms.Probed", "call"), probed, parameters, null);
    }

    /** Starts the tracers in order and finishes them in reverse, as the agent does at a probe. */
    private static void fire(InvocationData data, ASingleInstanceTracerFactoryHC... tracers)
    {
        // Each tracer gets its array index as slot, and tracers finish in the reverse order of
        // starting, so the frontend closes last.
        for (int i = 0; i < tracers.length; i++)
        {
            tracers[i].ITracer_startTrace(i, data);
        }
        for (int i = tracers.length - 1; i >= 0; i--)
        {
            tracers[i].ITracer_finishTrace(i, data);
        }
    }

    private String send(ActiveMQTextMessage message)
    {
        FrontendTracer frontend = new FrontendTracer(agent, new AttributeListing("Frontends|Apps|Shop", null), null, null);
        // The message is parameter 1 and parameter 0 is null; the frontend tracer opens the
        // transaction in which the backend tracer runs.
        fire(data(null, null, message), frontend, new SpringJmsBackendCorrelationTracer(agent, null, null, null));
        return agent.takeEndedTransactions();
    }

    @Test
    public void listenerTransactionTakesTheSendersIdFromTheMessage() throws Exception
    {
        ActiveMQTextMessage early = new ActiveMQTextMessage();
        send(early);
        // No CorID is expected before BeansRegistrationService has been started in this test.
        assertNull("written before the service read the switches", early.getStringProperty("CorID"));

        // Started with no options and the switch unset, and the message below then does get a
        // CorID.
        new BeansRegistrationService().IAgentService_startService(agent, new HashMap<String, String>());
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        String sender = send(message);
        String id = message.getStringProperty("CorID");
        // The sender transaction's id is the one written into the message.
        assertTrue(sender, sender.startsWith("Transaction " + id + " "));
        assertTrue(sender, sender.contains("Outgoing correlation ids: [" + id + "]"));

        DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
        container.setDestinationName("jms/orders");
        // The listener runs on a thread named listener with the container as probed object; its
        // destination jms/orders comes out as orders in the frontend name.
        Thread listener = new Thread(() -> fire(data(container, null, message),
            new FrontendTracer(agent, new AttributeListing("Frontends|JMS|{destination}", SpringJmsFrontendNameFormatter.class.getName()), null, null),
            new SpringJmsFrontendCorrelationTracer(agent, null, null, null)), "listener");
        listener.start();
        listener.join();
        String received = agent.takeEndedTransactions();
        // The receiving transaction lists the sender's id as incoming.
        assertTrue(received, received.endsWith(" on thread listener\n  Frontends|JMS|orders\n  Incoming correlation ids: [" + id + "]\n"));

        System.setProperty(INSERTION, "false");
        new BeansRegistrationService().IAgentService_startService(agent, new HashMap<String, String>());
        // Cleared right after the start; the service keeps what it read then, so the message below
        // gets no CorID.
        System.clearProperty(INSERTION);
        ActiveMQTextMessage off = new ActiveMQTextMessage();
        send(off);
        assertNull("written with the switch off", off.getStringProperty("CorID"));
    }

    @Test
    public void destinationsBecomeSafeMetricNameSegments() throws Exception
    {
        // In-VM broker without persistence or JMX, giving producers real queue objects to name.
        Connection connection = new ActiveMQConnectionFactory("vm://test?broker.persistent=false&broker.useJmx=false").createConnection();
        try
        {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            SpringJmsBackendNameFormatter backend = new SpringJmsBackendNameFormatter(agent);
            String template = "Backends|JMS|{destination}";
            assertEquals("Backends|JMS|queue_//jms/orders",
                backend.INameFormatter_format(template, data(null, session.createProducer(session.createQueue("jms/orders")))));
            assertEquals("Backends|JMS|temp-queue",
                backend.INameFormatter_format(template, data(null, session.createProducer(session.createTemporaryQueue()))));
            // A producer without a destination falls back to default.
            assertEquals("Backends|JMS|default", backend.INameFormatter_format(template, data(null, session.createProducer(null))));
        }
        finally
        {
            connection.close();
        }
        SpringJmsFrontendNameFormatter frontend = new SpringJmsFrontendNameFormatter(agent);
        DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
        String template = "Frontends|JMS|{destination}";
        assertEquals("Frontends|JMS|default", frontend.INameFormatter_format(template, data(container)));
        container.setDestinationName("jms/eu:orders|vip ");
        // The jms/ prefix is dropped, colon and bar become underscores and the trailing space
        // goes.
        assertEquals("Frontends|JMS|eu_orders_vip", frontend.INameFormatter_format(template, data(container)));
        container.setDestinationName("/orders");
        // A leading slash alone is no jms/ prefix, so the name stays as given.
        assertEquals("Frontends|JMS|/orders", frontend.INameFormatter_format(template, data(container)));
    }
}
