/*
 * Tests that the outbound correlation tracer writes a CorID header plus the broker host and port
 * taken from the template's connection factory, and that the queue frontend tracer turns those
 * headers back into parameters on the receiving transaction. The send helper fires only the
 * outbound tracer's startTrace on a fresh message and returns that message with its headers filled
 * in. The first test nests the send in a sender frontend, then runs a receiver frontend on the
 * same message and checks the text of the ended transactions. The second test covers a template
 * with no connection factory and a received message with no headers.
 */
package com.dorratra.field.spring.amqp;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitMessagingTemplate;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;

public class AmqpBrokerHeadersTest
{
    static final Agent agent = Agent.getInstance();
    static final ProbeIdentification PROBE = new ProbeIdentification("Probe", "call");
    /**
     * The factory is only constructed and never connected; its port 5673 is what the first test
     * expects to find in the RABBITMQ_NODE_PORT header.
     */
    static final RabbitTemplate template = new RabbitTemplate(new CachingConnectionFactory("127.0.0.1", 5673));

    /**
     * The arguments follow RabbitTemplate's doSend order: null channel, empty exchange, routing
     * key "ship", the message, false, null. Only startTrace is called, because the headers are
     * written by then.
     */
    static Message send(Object template)
    {
        Message message = new Message(new byte[0], new MessageProperties());
        new AMQPOutboundCorrelationTracer(agent, new AttributeListing(null, null), PROBE, null)
            .ITracer_startTrace(0, new InvocationData(PROBE, template, new Object[] { null, "", "ship", message, false, null }, null));
        return message;
    }

    @Test
    public void brokerHostAndPortTravelFromSenderToReceiver() throws Exception
    {
        // The application name is set after the service has started, yet the receiver reports
        // Shipping, so the name is read when the parameters are gathered, not when the service
        // starts.
        new SpringAMQPUtilService().IAgentService_startService(agent, null);
        System.setProperty("introscope.agent.spring.rabbitmq.application.name", "Shipping");
        FrontendTracer sender = new FrontendTracer(agent, new AttributeListing("Sender", null), PROBE, null);
        InvocationData page = new InvocationData(PROBE, null, new Object[0], null);
        // Drains transactions ended by earlier code, so that the take at the end of the test holds
        // only this test's sender and receiver.
        agent.takeEndedTransactions();
        sender.ITracer_startTrace(0, page);
        Message message = send(template);
        sender.ITracer_finishTrace(0, page);
        Map<String, Object> headers = message.getMessageProperties().getHeaders();
        assertEquals("127.0.0.1", headers.get("RABBITMQ_HOST"));
        // The expected value is an autoboxed Integer, so the header must hold the port as a
        // number, not as text.
        assertEquals(5673, headers.get("RABBITMQ_NODE_PORT"));

        // The receiver's "{queue}" placeholder takes its value from the consumer queue, which
        // turns "F|{queue}" into "F|ship".
        message.getMessageProperties().setConsumerQueue("ship");
        AMQPQueueFrontendTracer receiver = new AMQPQueueFrontendTracer(agent,
            new AttributeListing("F|{queue}", AMQPMessageInboundNameFormatter.class.getName()), PROBE, null);
        InvocationData onMessage = new InvocationData(PROBE, null, new Object[] { message, null }, null);
        receiver.ITracer_startTrace(0, onMessage);
        receiver.ITracer_finishTrace(0, onMessage);
        String transactions = agent.takeEndedTransactions();
        // Correlation works only if the CorID written into the header is the id listed as outgoing
        // on the sender's transaction.
        assertTrue(transactions, transactions.contains("Outgoing correlation ids: [" + headers.get("CorID") + "]"));
        assertTrue(transactions, transactions.contains(
            "F|ship {ATTR_RabbitMq Hostname=127.0.0.1, ATTR_RabbitMq Port=5673, Application Name=Shipping, Queue Name=ship}"));
    }

    @Test
    public void missingHeadersAndNoConnectionFactory()
    {
        // A template without getConnectionFactory(): the correlation id is still written.
        Map<String, Object> headers = send(new RabbitMessagingTemplate(template)).getMessageProperties().getHeaders();
        // With no connection factory, neither host nor port is added; the map holds only the
        // correlation id.
        assertEquals("[CorID]", headers.keySet().toString());
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Application Name", "Shop");
        // Calls the parameter callback directly, with no trace started, on a message whose
        // properties are empty; the "Shop" already in the map must survive.
        new AMQPQueueFrontendTracer(agent, new AttributeListing("F", null), PROBE, null).IInvocationDataParameterCallback_addParameters(
            new InvocationData(PROBE, null, new Object[] { new Message(new byte[0], new MessageProperties()) }, null), parameters);
        assertEquals("Shop", parameters.get("Application Name"));
        assertTrue(parameters.containsKey("ATTR_RabbitMq Hostname"));
        // A missing host is stored as a null value under its key, while a missing port becomes the
        // text "null".
        assertNull(parameters.get("ATTR_RabbitMq Hostname"));
        assertEquals("null", parameters.get("ATTR_RabbitMq Port"));
    }
}
