/*
 * Exercises the AMQP tracers and name formatters on real Spring AMQP messages. The outbound
 * tracer, fired inside a transaction, writes a CorID header, and the inbound tracer on another
 * thread must report the same id as incoming. Queue names resolve from the consumer queue, then
 * the routing key, then the template's fields, and are kept per invocation. Failures are logged
 * and leave "undefined". Results are checked mostly through the ended-transaction text captured by
 * printed.
 */
package com.dorratra.field.spring.amqp;

import static com.dorratra.field.spring.Host.*;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.junit.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

import com.dorratra.field.spring.addon.FieldPackUtils;
import com.dorratra.field.spring.addon.ReflectionLookupStore;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;

public class AmqpTracersTest
{
    private static final ProbeIdentification DO_SEND = new ProbeIdentification("org.springframework.amqp.rabbit.core.RabbitTemplate", "doSend");
    private static final ProbeIdentification ON_MESSAGE = new ProbeIdentification("org.springframework.amqp.core.MessageListener", "onMessage");

    private final AMQPOutboundCorrelationTracer outbound = new AMQPOutboundCorrelationTracer(AGENT, NO_SETTINGS, DO_SEND, null);
    private final AMQPInboundCorrelationTracer inbound = new AMQPInboundCorrelationTracer(AGENT, NO_SETTINGS, ON_MESSAGE, null);
    /**
     * The "{queue}" placeholder is filled by the inbound formatter; the tests show a ':' in a
     * queue name coming out as '_'.
     */
    private final FrontendTracer listener = new FrontendTracer(AGENT, new AttributeListing("Frontends|AMQP|{queue}", AMQPMessageInboundNameFormatter.class.getName()), ON_MESSAGE, null);
    private final AMQPMessageOutboundNameFormatter outboundNames = new AMQPMessageOutboundNameFormatter(AGENT);
    /**
     * JUnit creates a new test instance for each test method, so setRoutingKey or setQueue calls
     * in one test do not carry into another.
     */
    private final RabbitTemplate template = new RabbitTemplate();

    private static Message message(String consumerQueue)
    {
        Message message = MessageBuilder.withBody("order 7".getBytes()).build();
        message.getMessageProperties().setConsumerQueue(consumerQueue);
        return message;
    }

    private InvocationData send(String routingKey, Message message)
    {
        // The arguments follow doSend's order: channel null, exchange, routing key at index 2,
        // message at index 3, mandatory false, no correlation data.
        return hit(DO_SEND, template, null, "orders-exchange", routingKey, message, false, null);
    }

    /** The listener's frontend and the inbound tracer on another thread; what that printed. */
    private String receive(Message message) throws Exception
    {
        InvocationData data = hit(ON_MESSAGE, null, message, null);
        // printed wraps onThread, and onThread joins, so the listener thread's output is captured.
        return printed(() -> onThread(() -> fire(listener, data, () -> fire(inbound, data, null))));
    }

    @Test
    public void linksTheReceiverToTheSender() throws Exception
    {
        Message message = message(null);
        // The send runs inside a transaction, so there is a correlation id to write into the
        // message.
        String sent = printed(() -> inTransaction(() -> fire(outbound, send("orders.created", message), null)));
        Object corId = message.getMessageProperties().getHeaders().get("CorID");
        assertThat(sent, containsString("  Outgoing correlation ids: [" + corId + "]\n"));

        assertThat(receive(message), containsString("  Incoming correlation ids: [" + corId + "]\n"));
        // A new message without a CorID header produces no "Incoming" line at all.
        assertThat(receive(message("orders")), not(containsString("Incoming")));
    }

    @Test
    public void namesTheQueueFromTheMessageElseTheRoutingKey() throws Exception
    {
        // "orders:eu" is reported as "orders_eu".
        assertThat(receive(message("orders:eu")), containsString("  Frontends|AMQP|orders_eu\n"));

        // When both are present, the message's consumer queue takes precedence over the routing
        // key.
        assertEquals("Backends|AMQP|orders_eu", outboundNames.INameFormatter_format("Backends|AMQP|{queue}", send("orders.created", message("orders:eu"))));
        Message message = message(null);
        InvocationData send = send("orders.created", message);
        assertEquals("Backends|AMQP|orders.created", outboundNames.INameFormatter_format("Backends|AMQP|{queue}", send));
        // Resolved once per invocation, then reused.
        message.getMessageProperties().setConsumerQueue("replies");
        // The consumer queue is set after the first resolution, yet both placeholders still give
        // the routing key, so the name is resolved once per invocation and reused.
        assertEquals("orders.created|orders.created", outboundNames.INameFormatter_format("{queue}|{queue}", send));
    }

    @Test
    public void leavesUnresolvedNamesUndefinedAndTriesAgain() throws Exception
    {
        AMQPMessageInboundNameFormatter inboundNames = new AMQPMessageInboundNameFormatter(AGENT);
        // The cast makes a one-element argument array holding null; with no message to read, the
        // name is "undefined".
        assertEquals("Consume|undefined", inboundNames.INameFormatter_format("Consume|{queue}", hit(ON_MESSAGE, null, (Object) null)));

        // No consumer queue and no routing key: the template's routingKey; a non-blank queue wins over it.
        template.setRoutingKey("orders.fallback");
        assertEquals("orders.fallback", outboundNames.INameFormatter_format("{queue}", send(null, message(null))));
        template.setQueue("orders.replies");
        assertEquals("orders.replies", outboundNames.INameFormatter_format("{queue}", send(null, message(null))));

        // A message whose properties cannot be read: logged, undefined, and nothing kept.
        Object[] parameters = { null, "orders-exchange", "orders.created", new Message("order 7".getBytes(), null), false, null };
        InvocationData send = hit(DO_SEND, template, parameters);
        String printed = printed(() -> assertEquals("undefined", outboundNames.INameFormatter_format("{queue}", send)));
        // The failure is logged on standard output instead of being thrown to the caller.
        assertThat(printed, containsString("[ERROR] [Agent] Error analyzing JMS Destination: "));
        // So the next call resolves again.
        parameters[3] = message("replies");
        // The argument array is replaced in place and the next call resolves "replies", so the
        // failed resolution was not kept.
        assertEquals("replies", outboundNames.INameFormatter_format("{queue}", send));
    }

    @Test
    public void logsAndGoesOnWhenTheCorrelationCannotBeCarried() throws Exception
    {
        Message message = message(null);
        // An Integer where the tracer expects a string header value; the cast failure is logged
        // and no correlation is recorded.
        message.getMessageProperties().setHeader("CorID", 42);
        String received = receive(message);
        assertThat(received, containsString("[ERROR] [Agent] Error reading correlation information from message: class java.lang.Integer cannot be cast"));
        assertThat(received, not(containsString("Incoming")));

        // A null message cannot carry the header, so injection is logged as an error and no
        // outgoing id is reported.
        String sent = printed(() -> inTransaction(() -> fire(outbound, send("orders.created", null), null)));
        assertThat(sent, containsString("[ERROR] [Agent] Error injecting correlation information in message: "));
        assertThat(sent, not(containsString("Outgoing")));
    }

    @Test
    public void looksUpEachOverloadAndEachLoadersClassApart() throws Exception
    {
        StringBuilder text = new StringBuilder();
        FieldPackUtils.invokeMethodOnObject(text, "append", new String[] { "java.lang.String" }, new Object[] { "order " }, true, AGENT.IAgent_getModuleFeedback());
        // "[C" is the JVM binary name of char[]. append(String) and append(char[]) must be
        // resolved as separate overloads, or the second call would reuse the first method.
        FieldPackUtils.invokeMethodOnObject(text, "append", new String[] { "[C" }, new Object[] { "7".toCharArray() }, true, AGENT.IAgent_getModuleFeedback());
        assertEquals("order 7", text.toString());

        // Two applications with their own copy of the library, each under its own class loader.
        URL jar = Message.class.getProtectionDomain().getCodeSource().getLocation();
        String name = MessageProperties.class.getName();
        for (int i = 0; i < 2; i++)
        {
            // A null parent means classes come only from the jar, so each pass gets its own
            // MessageProperties class with the same name.
            ClassLoader loader = new URLClassLoader(new URL[] { jar }, null);
            Object properties = ReflectionLookupStore.lookupClass(name, loader).newInstance();
            assertSame(loader, properties.getClass().getClassLoader());
            assertTrue(FieldPackUtils.invokeMethodOnObject(properties, "getHeaders", true, AGENT.IAgent_getModuleFeedback()) instanceof Map);
            // Reads the private headers field by class name through the given loader, so the field
            // must come from that loader's copy of the class.
            assertTrue(FieldPackUtils.getFieldValueFromClass(loader, properties, name, "headers", false) instanceof Map);
        }
    }
}
