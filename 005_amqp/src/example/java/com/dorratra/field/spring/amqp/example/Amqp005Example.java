package com.dorratra.field.spring.amqp.example;

import java.util.HashMap;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.adapter.MessageListenerAdapter;

import com.dorratra.field.spring.amqp.AMQPMessageInboundNameFormatter;
import com.dorratra.field.spring.amqp.AMQPMessageOutboundNameFormatter;
import com.dorratra.field.spring.amqp.AMQPQueueBackendTracer;
import com.dorratra.field.spring.amqp.AMQPQueueFrontendTracer;
import com.dorratra.field.spring.amqp.SpringAMQPUtilService;
import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Does the agent's part for the queue tracers: starts the service that registers the queue clamp
 * (2 here, from the profile), probes a listener's onMessage(Message, Channel) with the queue
 * frontend and, inside it, a template's doSend(Channel, exchange, routingKey, Message, ...) with
 * the queue backend. The third queue passes the clamp and is reported under "default".
 */
public class Amqp005Example
{
    private static final ProbeIdentification ON_MESSAGE = new ProbeIdentification(MessageListenerAdapter.class.getName(), "onMessage");
    private static final ProbeIdentification DO_SEND = new ProbeIdentification(RabbitTemplate.class.getName(), "doSend");

    public static void main(String[] args) throws Exception
    {
        profile("introscope.agent.spring.rabbitmq.queues.clamp", "2");
        profile("introscope.agent.spring.rabbitmq.application.name", "Order Service");
        Agent agent = Agent.getInstance();
        new SpringAMQPUtilService().IAgentService_startService(agent, new HashMap<String, Object>());

        AMQPQueueFrontendTracer frontend = new AMQPQueueFrontendTracer(agent, new AttributeListing("Frontends|Messaging|RabbitMQ|Queues|{queue}",
            AMQPMessageInboundNameFormatter.class.getName()), ON_MESSAGE, null);
        AMQPQueueBackendTracer backend = new AMQPQueueBackendTracer(agent, new AttributeListing("Backends|RabbitMQ|Queues|{queue}",
            AMQPMessageOutboundNameFormatter.class.getName()), DO_SEND, null);
        MessageListenerAdapter listener = new MessageListenerAdapter();
        RabbitTemplate template = new RabbitTemplate(new CachingConnectionFactory("localhost"));

        // Received from / sent to: the third pair is past the clamp, the fourth was admitted before.
        String[][] hops = { { "orders", "payments" }, { "invoices", "audit|eu:west" }, { "orders", "payments" } };
        for (String[] hop : hops)
        {
            // What the listener container hands on: the message with the queue it was consumed from.
            MessageProperties properties = new MessageProperties();
            properties.setConsumerQueue(hop[0]);
            Message received = new Message(hop[0].getBytes("UTF-8"), properties);
            InvocationData onMessage = new InvocationData(ON_MESSAGE, listener, new Object[] { received, null }, null);
            frontend.ITracer_startTrace(0, onMessage);
            Message sent = MessageBuilder.withBody(received.getBody()).build();
            InvocationData doSend = new InvocationData(DO_SEND, template, new Object[] { null, "", hop[1], sent, false, null }, null);
            backend.ITracer_startTrace(0, doSend);
            backend.ITracer_finishTrace(0, doSend);
            frontend.ITracer_finishTrace(0, onMessage);
        }
        System.out.println("Metrics:");
        System.out.print(agent.metricsReport());
    }

    private static void profile(String key, String value)
    {
        if (System.getProperty(key) == null)
        {
            System.setProperty(key, value);
        }
    }
}
