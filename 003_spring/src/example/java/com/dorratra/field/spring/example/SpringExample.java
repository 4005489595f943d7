/*
 * Plays the agent at each probe without instrumentation. tracer builds a tracer by reflection from
 * a metric name template and a name formatter class, data describes one probe hit, and fire starts
 * the tracers, runs the real call and finishes them. main starts the bean registration service,
 * runs the bean, JMS and web-service sections in that order, and prints the agent's metrics report
 * last, so the report covers all three. Every tracer and formatter shares the single agent
 * instance. The sections nest fire calls, so inner probes run inside an outer frontend
 * transaction.
 */
package com.dorratra.field.spring.example;

import java.net.ConnectException;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.xml.transform.TransformerFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ConfigurationClassPostProcessor;
import org.springframework.http.HttpMethod;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.remoting.httpinvoker.HttpInvokerClientInterceptor;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.ws.context.DefaultMessageContext;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.SoapMessageFactory;
import org.springframework.ws.soap.axiom.AxiomSoapMessageFactory;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.springframework.ws.soap.server.endpoint.SimpleSoapExceptionResolver;
import org.springframework.xml.transform.StringSource;

import com.dorratra.field.spring.beans.BeanDetectionTracer;
import com.dorratra.field.spring.beans.BeansRegistrationService;
import com.dorratra.field.spring.jms.SpringJmsBackendCorrelationTracer;
import com.dorratra.field.spring.jms.SpringJmsBackendNameFormatter;
import com.dorratra.field.spring.jms.SpringJmsFrontendCorrelationTracer;
import com.dorratra.field.spring.jms.SpringJmsFrontendNameFormatter;
import com.dorratra.field.spring.ws.SpringWSCliExcErrorTracer;
import com.dorratra.field.spring.ws.SpringWebServiceBlamePointTracer;
import com.dorratra.field.spring.ws.SpringWsFaultTracer;
import com.dorratra.field.spring.ws.SpringWsServerExceptionTracer;
import com.dorratra.field.spring.ws.SpringWsServerFaultTracer;
import com.dorratra.field.spring.ws.nameformatter.SpringClientFormatter;
import com.dorratra.field.spring.ws.nameformatter.SpringRestNameFormatter;
import com.dorratra.field.spring.ws.nameformatter.SpringWSErrorNameFormatter;
import com.dorratra.field.spring.ws.nameformatter.SpringWsClientNameFormatter;
import com.dorratra.field.spring.ws.nameformatter.SpringWsFaultNameFormatter;
import com.dorratra.field.spring.ws.nameformatter.SpringWsServerNameFormatter;
import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Does the agent's part for the Spring extensions: starts the bean registration service, makes each
 * tracer with its probe's settings, fires the probes around calls on real Spring, JMS and
 * web-service objects, and prints what the agent recorded (transactions as they end, then metrics).
 */
public class SpringExample
{
    /**
     * The one agent instance passed to every tracer and formatter, and the source of the closing
     * report.
     */
    private static final Agent AGENT = Agent.getInstance();
    private static final String DYNAMIC = "introscope.agent.remoteagentdynamicinstrumentation.enabled";
    private static final String SHOP = "com.example.shop.CheckoutController";
    private static final String TEMPLATE = "org.springframework.ws.client.core.WebServiceTemplate";
    private static final String DISPATCHER = "org.springframework.ws.server.MessageDispatcher";
    /**
     * Metric name templates whose braces are placeholders that the configured name formatter fills
     * in.
     */
    private static final String CLIENT = "WebServices|Client|{namespace}|{operationname}";
    private static final String SERVER = "WebServices|Server|{namespace}|{operationname}";

    public static void main(String[] args) throws Exception
    {
        // The agent's profile: dynamic instrumentation on, unless the command line says otherwise.
        System.setProperty(DYNAMIC, System.getProperty(DYNAMIC, "true"));
        // Started with an empty settings map, before any bean is registered.
        new BeansRegistrationService().IAgentService_startService(AGENT, new HashMap<String, String>());
        beans();
        jms();
        webServices();
        System.out.println("== Metrics");
        System.out.print(AGENT.metricsReport());
    }

    private static void beans() throws Exception
    {
        System.out.println("== Bean detection");
        BeanDetectionTracer tracer = tracer(BeanDetectionTracer.class, null, null);
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        register(tracer, factory, "orderService", OrderService.class);
        register(tracer, factory, "invoiceService", InvoiceService.class);
        // Registered under Spring's own name for its configuration processor, next to the two
        // application beans.
        register(tracer, factory, "org.springframework.context.annotation.internalConfigurationAnnotationProcessor",
            ConfigurationClassPostProcessor.class);
        // Runs the agent's heartbeat at once instead of waiting, after each batch of
        // registrations.
        AGENT.runHeartbeatNow();
        System.out.println("-- dynamic instrumentation off in the profile");
        // setProperty returns the old value, which main has already set, so it is never null and
        // can be put back afterwards. setProperty would reject a null value.
        String enabled = System.setProperty(DYNAMIC, "false");
        // Registered while the profile has dynamic instrumentation off, and the heartbeat then
        // runs again.
        register(tracer, factory, "legacyOrderService", OrderService.class);
        AGENT.runHeartbeatNow();
        System.setProperty(DYNAMIC, enabled);
    }

    private static void register(BeanDetectionTracer tracer, DefaultListableBeanFactory factory, String name, Class<?> type)
        throws Exception
    {
        // The same definition object goes into both the probe data and the real call.
        BeanDefinition definition = new RootBeanDefinition(type);
        fire(data(factory, "registerBeanDefinition", null, name, definition), () ->
        {
            factory.registerBeanDefinition(name, definition);
            return null;
        }, tracer);
    }

    private static void jms() throws Exception
    {
        System.out.println("== JMS");
        // An in-VM broker started by the first connection, kept in memory and without JMX.
        ActiveMQConnectionFactory connections = new ActiveMQConnectionFactory("vm://example?broker.persistent=false&broker.useJmx=false");
        Connection connection = connections.createConnection();
        connection.start();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Used only as the probed object for doSend; the messages themselves go out through the
        // session's producers.
        JmsTemplate template = new JmsTemplate(connections);
        MessageProducer orders = session.createProducer(session.createQueue("jms/orders"));
        // Replies go to a temporary queue, so the two sends target different kinds of destination.
        MessageProducer replies = session.createProducer(session.createTemporaryQueue());
        Message order = session.createTextMessage("order 42");
        Message reply = session.createTextMessage("reply");
        // Both tracers are passed to each send: backend starts before writer and finishes after
        // it.
        BackendTracer backend = tracer(BackendTracer.class, "Backends|JMS|{destination}", SpringJmsBackendNameFormatter.class);
        SpringJmsBackendCorrelationTracer writer = tracer(SpringJmsBackendCorrelationTracer.class, null, null);
        // The frontend tracer wraps both sends, so they are traced inside one shop transaction.
        fire(data(SHOP, "checkout", null), () ->
        {
            fire(data(template, "doSend", null, orders, order), send(orders, order), backend, writer);
            return fire(data(template, "doSend", null, replies, reply), send(replies, reply), backend, writer);
        }, tracer(FrontendTracer.class, "Frontends|Apps|Shop", null));
        // This code never sets CorID, so the printed value is whatever the traced send left on the
        // message.
        System.out.println("Sent with CorID " + order.getStringProperty("CorID"));

        // The listener container receives on a thread of its own; its transaction takes the sender's id.
        Session listening = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Never started; it serves only as the probed object, with the destination name set.
        DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
        container.setDestinationName("jms/orders");
        // receive waits up to 5000 ms for the order and returns null if none arrives, in which
        // case null is passed as the message parameter.
        InvocationData received = data(container, "doExecuteListener", null, listening,
            listening.createConsumer(listening.createQueue("jms/orders")).receive(5000));
        FrontendTracer frontend = tracer(FrontendTracer.class, "Frontends|JMS|{destination}", SpringJmsFrontendNameFormatter.class);
        SpringJmsFrontendCorrelationTracer reader = tracer(SpringJmsFrontendCorrelationTracer.class, null, null);
        // No call is made, so only the frontend and reader tracers run. Checked exceptions are
        // rethrown unchecked because the lambda is a Runnable, and such an exception ends only
        // this thread.
        Thread listener = new Thread(() ->
        {
            try
            {
                fire(received, null, frontend, reader);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }, "jms-listener");
        listener.start();
        // join makes main wait for the listener before the connection is closed.
        listener.join();
        connection.close();
    }

    private static Callable<Object> send(MessageProducer producer, Message message)
    {
        return () ->
        {
            producer.send(message);
            return null;
        };
    }

    private static void webServices() throws Exception
    {
        System.out.println("== Web services");
        SaajSoapMessageFactory saaj = new SaajSoapMessageFactory();
        // The SAAJ factory is initialised through afterPropertiesSet, as a Spring container would
        // do; the Axiom factory is used as constructed.
        saaj.afterPropertiesSet();
        AxiomSoapMessageFactory axiom = new AxiomSoapMessageFactory();
        // Using all three placeholders at once shows what each formatter extracts from the same
        // message.
        String all = "{servicename}|{namespace}|{operationname}";
        for (SoapMessageFactory factory : new SoapMessageFactory[] { saaj, axiom })
        {
            SoapMessage message = request(factory);
            MessageContext context = new DefaultMessageContext(message, factory);
            String on = " on " + message.getClass().getSimpleName() + ": ";
            // Parameter positions follow each probed method: receive takes the context first,
            // sendRequest the message second and handleFault the context second.
            System.out.println("server" + on + new SpringWsServerNameFormatter(AGENT).INameFormatter_format(all, data(DISPATCHER, "receive", null, context)));
            System.out.println("client" + on + new SpringWsClientNameFormatter(AGENT).INameFormatter_format(all, data(TEMPLATE, "sendRequest", null, null, message)));
            System.out.println("error" + on + new SpringWSErrorNameFormatter(AGENT).INameFormatter_format(all, data(TEMPLATE, "sendRequest", null, null, message)));
            System.out.println("fault" + on + new SpringWsFaultNameFormatter(AGENT).INameFormatter_format(all, data(TEMPLATE, "handleFault", null, null, context)));
        }

        // The shop calls web services: one send fails to connect, one request (Axiom) is answered
        // with a fault; then a remoting call and a REST call.
        SoapMessage request = request(saaj);
        // The Axiom request's context. Its response is created through getResponse and given a
        // client fault with the text Unknown item before the probes run.
        MessageContext faulted = new DefaultMessageContext(request(axiom), axiom);
        ((SoapMessage) faulted.getResponse()).getSoapBody().addClientOrSenderFault("Unknown item", null);
        HttpInvokerClientInterceptor remote = new HttpInvokerClientInterceptor();
        // The URL is never contacted; the interceptor is only a parameter of the probe hit.
        remote.setServiceUrl("http://billing:8080/remoting/InvoiceService");
        fire(data(SHOP, "checkout", null), () ->
        {
            // No call is made. The ConnectException travels in the probe data, so the blame point
            // and error tracers both see a failed send.
            fire(data(TEMPLATE, "sendRequest", new ConnectException("Connection refused"), null, request), null,
                tracer(SpringWebServiceBlamePointTracer.class, CLIENT, SpringWsClientNameFormatter.class),
                tracer(SpringWSCliExcErrorTracer.class, CLIENT + ":Errors Per Interval", SpringWSErrorNameFormatter.class));
            fire(data(TEMPLATE, "handleFault", null, null, faulted), null,
                tracer(SpringWsFaultTracer.class, CLIENT + ":SOAP Faults Per Interval", SpringWsFaultNameFormatter.class));
            // The probed class is named by a string, so data records no instance. The interceptor
            // and a RemoteInvocation of sendInvoice are the parameters.
            fire(data("org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor", "executeRequest", null, remote,
                new RemoteInvocation("sendInvoice", new Class<?>[] { String.class }, new Object[] { "42" })), null,
                tracer(BackendTracer.class, "Backends|Remoting|{namespace}|{operationname}", SpringClientFormatter.class));
            // Only the URI and method are given; the last two parameters are null.
            return fire(data("org.springframework.web.client.RestTemplate", "doExecute", null,
                URI.create("http://stock:8080/api/stock/4711/reservations?full=true"), HttpMethod.GET, null, null), null,
                tracer(BackendTracer.class, "Backends|REST|{namespace}|{operationname}", SpringRestNameFormatter.class));
        }, tracer(FrontendTracer.class, "Frontends|Apps|Shop", null));

        // The server receives a request; the endpoint throws and the resolver answers with a fault.
        MessageContext served = new DefaultMessageContext(request(saaj), saaj);
        Exception thrown = new IllegalStateException("Item pen is out of stock");
        SimpleSoapExceptionResolver resolver = new SimpleSoapExceptionResolver();
        // The receive probe carries the server frontend and fault tracers, and dispatch and
        // resolveException run inside it.
        fire(data(DISPATCHER, "receive", null, served), () ->
        {
            fire(data(DISPATCHER, "dispatch", null, served), null,
                tracer(SpringWebServiceBlamePointTracer.class, "WebServices|Server|{servicename}|{namespace}", SpringWsServerNameFormatter.class));
            // Unlike the other inner probes, this one makes the real call. The resolver therefore
            // writes its fault into served's response before the outer tracers finish.
            return fire(data(resolver, "resolveException", null, served, null, thrown), () -> resolver.resolveException(served, null, thrown),
                tracer(SpringWsServerExceptionTracer.class, SERVER + ":Exceptions Per Interval", SpringWsServerNameFormatter.class));
        }, tracer(FrontendTracer.class, SERVER, SpringWsServerNameFormatter.class),
            tracer(SpringWsServerFaultTracer.class, SERVER + ":SOAP Faults Per Interval", SpringWsServerNameFormatter.class));
    }

    private static SoapMessage request(SoapMessageFactory factory) throws Exception
    {
        // The cast holds for both factories used here, since both make SOAP messages.
        SoapMessage message = (SoapMessage) factory.createWebServiceMessage();
        // An identity transformer copies the order XML into the message payload, giving each
        // request the namespace urn:example:orders and the element placeOrder.
        TransformerFactory.newInstance().newTransformer().transform(
            new StringSource("<o:placeOrder xmlns:o=\"urn:example:orders\"><o:item>pen</o:item></o:placeOrder>"),
            message.getPayloadResult());
        return message;
    }

    /** A tracer as the agent makes it from a probe's directive: metric name template and name formatter. */
    private static <T> T tracer(Class<T> type, String template, Class<?> formatter) throws Exception
    {
        // A null formatter class gives a null formatter name.
        AttributeListing settings = new AttributeListing(template, formatter == null ? null : formatter.getName());
        // Every tracer type must offer a public constructor with exactly these four parameter
        // types, or getConstructor throws NoSuchMethodException. The probe identification and the
        // last argument are passed as null.
        return type.getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
            .newInstance(AGENT, settings, null, null);
    }

    /** One probe hit: on an object (or a class named by a string), with parameters and what it threw. */
    private static InvocationData data(Object probed, String method, Throwable thrown, Object... parameters)
    {
        // For a String, the text itself is the class name and no instance is kept; any other
        // probed object must not be null. Example: data(SHOP, "checkout", null) gives type
        // com.example.shop.CheckoutController with no instance and no parameters.
        String type = probed instanceof String ? (String) probed : probed.getClass().getName();
        return new InvocationData(new ProbeIdentification(type, method), probed instanceof String ? null : probed, parameters, thrown);
    }

    /** The agent's part at a probe: start each tracer that is not shut off, make the call, finish them. */
    private static Object fire(InvocationData data, Callable<Object> call, ASingleInstanceTracerFactoryHC... tracers) throws Exception
    {
        // Tracers start in argument order, each with its index, and a tracer reporting shutoff is
        // skipped.
        for (int i = 0; i < tracers.length; i++)
        {
            if (!tracers[i].ITracerFactory_isShutoff())
            {
                tracers[i].ITracer_startTrace(i, data);
            }
        }
        try
        {
            // A null call skips the invocation and returns null, so only the tracers act on the
            // data.
            return call == null ? null : call.call();
        }
        finally
        {
            // Finished in reverse order inside finally, so nested tracers close like a stack and
            // still finish when the call throws.
            for (int i = tracers.length - 1; i >= 0; i--)
            {
                if (!tracers[i].ITracerFactory_isShutoff())
                {
                    tracers[i].ITracer_finishTrace(i, data);
                }
            }
        }
    }

    /** An application's bean class. */
    public static class OrderService
    {
        public String placeOrder(String item)
        {
            return "order for " + item;
        }

        public int countOrders()
        {
            return 0;
        }
    }

    /** An application's bean class. */
    public static class InvoiceService
    {
        public void sendInvoice(String order)
        {
        }
    }
}
