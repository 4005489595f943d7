/*
 * Drives the 004_spring tracers by hand in the order an agent would fire them. Each probe hit goes
 * through fire as start, the probed call's work, then finish, and hits are nested so that inner
 * tracers run inside an outer frontend's transaction. main runs three scenarios in sequence:
 * servlet requests before and after a SpringApplication is created, an AMQP send inside a request
 * followed by receives on other threads, and async task execution outside and inside a request. It
 * then prints the metrics report. All tracers are static and share one Agent, so state from
 * earlier steps, such as the created application or the CorID header on the message, carries into
 * later ones.
 */
package com.dorratra.field.spring.example;

import java.util.concurrent.FutureTask;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.SpringApplication;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import com.dorratra.field.spring.amqp.AMQPInboundCorrelationTracer;
import com.dorratra.field.spring.amqp.AMQPMessageInboundNameFormatter;
import com.dorratra.field.spring.amqp.AMQPMessageOutboundNameFormatter;
import com.dorratra.field.spring.amqp.AMQPOutboundCorrelationTracer;
import com.dorratra.field.spring.async.RunBlamePointTracer;
import com.dorratra.field.spring.async.TaskExecuterInvocationTracer;
import com.dorratra.field.spring.async.TaskExecutorBackendTracer;
import com.dorratra.field.spring.boot.SpringApplicationCreationTracer;
import com.dorratra.field.spring.boot.SpringBootFilterTracer;
import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Does the agent's part for 004_spring: creates the tracers and formatters with their probe
 * settings and fires them around calls on real Spring Boot, servlet, AMQP and task objects, then
 * prints the agent's metrics.
 */
public class SpringExample
{
    /**
     * The single agent shared by every tracer and the formatter; metricsReport and
     * takeEndedTransactions read the state it accumulates across all scenarios.
     */
    private static final Agent AGENT = Agent.getInstance();
    /**
     * A probe is a class name plus a method name, with "<init>" for a constructor; the same
     * identification is given to the tracer and to each InvocationData fired at it.
     */
    private static final ProbeIdentification CREATE = new ProbeIdentification("org.springframework.boot.SpringApplication", "<init>");
    private static final ProbeIdentification FILTER = new ProbeIdentification("org.springframework.web.filter.OncePerRequestFilter", "doFilter");
    /**
     * DO_SEND is shared by OUTBOUND, SEND_BACKEND and the formatter, so all of them see one doSend
     * invocation; ON_MESSAGE and EXECUTE are shared the same way.
     */
    private static final ProbeIdentification DO_SEND = new ProbeIdentification("org.springframework.amqp.rabbit.core.RabbitTemplate", "doSend");
    private static final ProbeIdentification ON_MESSAGE = new ProbeIdentification("org.springframework.amqp.core.MessageListener", "onMessage");
    private static final ProbeIdentification EXECUTE = new ProbeIdentification("org.springframework.core.task.SimpleAsyncTaskExecutor", "execute");
    private static final ProbeIdentification RUN = new ProbeIdentification("java.util.concurrent.FutureTask", "run");

    private static final MockServletContext CONTEXT = new MockServletContext();
    /**
     * The listing's first argument is the metric name template and the second is the class name of
     * a name formatter, null when the template has no placeholder to fill.
     */
    private static final SpringBootFilterTracer FILTER_TRACER = new SpringBootFilterTracer(AGENT, new AttributeListing("Frontends|Apps|Spring Boot|URLs|Default", null), FILTER, null);
    private static final AMQPOutboundCorrelationTracer OUTBOUND = new AMQPOutboundCorrelationTracer(AGENT, new AttributeListing(null, null), DO_SEND, null);
    /**
     * The {queue} placeholder is filled by AMQPMessageOutboundNameFormatter from the doSend
     * invocation's arguments.
     */
    private static final BackendTracer SEND_BACKEND = new BackendTracer(AGENT,
        new AttributeListing("Backends|Messaging|AMQP|Queue|{queue}", AMQPMessageOutboundNameFormatter.class.getName()), DO_SEND, null);
    private static final FrontendTracer LISTENER = new FrontendTracer(AGENT,
        new AttributeListing("Frontends|Messaging|AMQP|Queue|{queue}", AMQPMessageInboundNameFormatter.class.getName()), ON_MESSAGE, null);
    private static final AMQPInboundCorrelationTracer INBOUND = new AMQPInboundCorrelationTracer(AGENT, new AttributeListing(null, null), ON_MESSAGE, null);
    private static final AMQPMessageOutboundNameFormatter OUTBOUND_NAMES = new AMQPMessageOutboundNameFormatter(AGENT);
    /**
     * REGISTER and EXECUTOR_BACKEND both probe execute; execute fires REGISTER around
     * EXECUTOR_BACKEND on the submitting thread.
     */
    private static final TaskExecuterInvocationTracer REGISTER = new TaskExecuterInvocationTracer(AGENT, new AttributeListing(null, null), EXECUTE, null);
    private static final TaskExecutorBackendTracer EXECUTOR_BACKEND = new TaskExecutorBackendTracer(AGENT,
        new AttributeListing("Backends|Spring Async|SimpleAsyncTaskExecutor", null), EXECUTE, null);
    private static final RunBlamePointTracer RUN_TRACER = new RunBlamePointTracer(AGENT, new AttributeListing("Frontends|Apps|Spring Async|Tasks", null), RUN, null);

    public static void main(String[] args) throws Exception
    {
        // The default "orders-web" names the frontend until a SpringApplication is known; a system
        // property overrides it.
        CONTEXT.setServletContextName(System.getProperty("servlet.context.name", "orders-web"));

        System.out.println("== Spring Boot: a request before the application is created, then one after");
        // No application has been created yet, so this request's frontend is named from the
        // servlet context name.
        request("/orders/list", null);
        // Spring takes the main class from the stack: this example.
        SpringApplication application = new SpringApplication(SpringExample.class);
        // The new application is the probed object, and its only argument is the primary-sources
        // array, matching the varargs constructor SpringApplication(Class<?>...).
        fire(new SpringApplicationCreationTracer(AGENT, new AttributeListing(null, null), CREATE, null),
            new InvocationData(CREATE, application, new Object[] { new Class<?>[] { SpringExample.class } }, null), null);
        // The same URI again, now that the creation tracer has seen the application, so its
        // frontend name can differ from the first request's.
        request("/orders/list", null);

        System.out.println("== AMQP: a request sends a message; a listener on another thread receives it");
        RabbitTemplate template = new RabbitTemplate();
        Message message = MessageBuilder.withBody("order 7".getBytes("UTF-8")).build();
        // The arguments follow doSend's order: channel (null), exchange, routing key at index 2,
        // the message at index 3, the mandatory flag, and correlation data.
        InvocationData send = new InvocationData(DO_SEND, template, new Object[] { null, "orders-exchange", "orders.created", message, false, null }, null);
        // OUTBOUND wraps SEND_BACKEND, and both run inside the request's frontend, so a
        // transaction is active when the correlation header is written.
        request("/orders/place", () -> fire(OUTBOUND, send, () -> fire(SEND_BACKEND, send, null)));
        // Shows the header the outbound tracer put on the message; it prints null if nothing was
        // written.
        System.out.println("Header CorID written into the message: " + message.getMessageProperties().getHeaders().get("CorID"));
        // The listener container sets the queue the message was consumed from.
        message.getMessageProperties().setConsumerQueue(System.getProperty("amqp.queue", "orders:eu"));
        // The message is received on a separate thread, so only the header can carry the
        // correlation. join keeps the listener's output ahead of the next step.
        onThread("amqp-listener", () -> receive(message));
        // This message has no CorID header, so the receive runs without an incoming correlation.
        Message noHeader = MessageBuilder.withBody("no header".getBytes("UTF-8")).build();
        noHeader.getMessageProperties().setConsumerQueue("audit");
        receive(noHeader);
        // The name was resolved during the send and is kept for that invocation, so a consumer
        // queue set on the message afterwards does not change it.
        System.out.println("Outbound name, reused on the same invocation: " + OUTBOUND_NAMES.INameFormatter_format("{queue}", send));
        // Neither a consumer queue nor a routing key: the template's routingKey and queue fields.
        template.setRoutingKey("orders.fallback");
        // A null routing key and a message without a consumer queue leave only the template's own
        // routingKey and queue fields to name the destination.
        InvocationData noRoutingKey = new InvocationData(DO_SEND, template, new Object[] { null, "", null, MessageBuilder.withBody(new byte[0]).build(), false, null }, null);
        System.out.println("Outbound name from the template's fields: " + OUTBOUND_NAMES.INameFormatter_format("{queue}", noRoutingKey));

        System.out.println("== Async tasks: execute(task) outside and inside a request; the task runs on the executor's thread");
        SimpleAsyncTaskExecutor executor = new SimpleAsyncTaskExecutor("async-");
        // Drains transactions that have already ended, so ended() reports only those of the next
        // step.
        AGENT.takeEndedTransactions();
        // Executed outside any request, so no transaction is open to correlate the task with.
        execute(executor, new FutureTask<String>(() -> "early"));
        System.out.println("Transactions of a task executed outside a transaction: " + ended());
        FutureTask<String> task = new FutureTask<String>(() -> "order 7 confirmed");
        // Inside the request, execute registers the task with the submitting transaction's
        // correlation id and then runs it on the executor's thread.
        request("/orders/confirm", () -> execute(executor, task));
        // Drops the request's transactions so that only the second run's transactions are
        // reported.
        AGENT.takeEndedTransactions();
        // FutureTask.run does nothing once the task has completed, and the correlation was already
        // consumed by the first run.
        run(executor, task);
        System.out.println("Transactions of a second run() of the same task: " + ended());

        System.out.println("== Metrics");
        System.out.print(AGENT.metricsReport());
    }

    /** A servlet request through the Spring Boot filter, with the work the request does inside it. */
    private static void request(String uri, Runnable work)
    {
        // Each request gets a new mock request on the shared context, so each one carries the
        // context name set at the start of main.
        MockHttpServletRequest request = new MockHttpServletRequest(CONTEXT, "GET", uri);
        // There is no probed object. Parameter 0 is the servlet request and parameter 1 the
        // response, and the work runs between start and finish, inside the filter's transaction.
        fire(FILTER_TRACER, new InvocationData(FILTER, null, new Object[] { request, new MockHttpServletResponse() }, null), work);
    }

    private static void receive(Message message)
    {
        // One InvocationData is shared by the listener frontend and the inbound tracer, so both
        // read the same message.
        InvocationData data = new InvocationData(ON_MESSAGE, null, new Object[] { message }, null);
        // The frontend starts its transaction first, so the inbound tracer records the incoming
        // correlation inside it.
        fire(LISTENER, data, () -> fire(INBOUND, data, null));
    }

    /** The probed execute(task); the executor then runs the task on its own thread. */
    private static void execute(SimpleAsyncTaskExecutor executor, FutureTask<String> task)
    {
        // The executor is the probed object and the task is its only argument.
        InvocationData data = new InvocationData(EXECUTE, executor, new Object[] { task }, null);
        fire(REGISTER, data, () -> fire(EXECUTOR_BACKEND, data, null));
        // The executor's thread runs the task only after execute's probe has finished, so the task
        // is registered before it runs.
        run(executor, task);
    }

    /** The task's run() on the executor's thread, probed. */
    private static void run(SimpleAsyncTaskExecutor executor, FutureTask<String> task)
    {
        try
        {
            // get blocks until the probed run has finished, so the caller continues only once the
            // task is done. The FutureTask itself is passed as the work that fire runs.
            executor.submit(() -> fire(RUN_TRACER, new InvocationData(RUN, task, new Object[0], null), task)).get();
        }
        catch (Exception e)
        {
            // Wraps the checked InterruptedException or ExecutionException so that execute and
            // main's lambdas need not declare them.
            throw new IllegalStateException(e);
        }
    }

    private static String ended()
    {
        String ended = AGENT.takeEndedTransactions();
        // An empty drain prints as "none"; otherwise a leading newline starts the listing on its
        // own line.
        return ended.isEmpty() ? "none" : "\n" + ended;
    }

    private static void onThread(String name, Runnable work) throws InterruptedException
    {
        Thread thread = new Thread(work, name);
        thread.start();
        // join blocks until the work ends, so its output comes before the next line that main
        // prints.
        thread.join();
    }

    /** One probe hit: start, the probed call's own work, finish. */
    private static void fire(ASingleInstanceTracerFactoryHC tracer, InvocationData data, Runnable work)
    {
        // Start and finish use the same tracer index 0 and the same data. If the work throws,
        // finish is skipped.
        tracer.ITracer_startTrace(0, data);
        if (work != null)
        {
            work.run();
        }
        tracer.ITracer_finishTrace(0, data);
    }
}
