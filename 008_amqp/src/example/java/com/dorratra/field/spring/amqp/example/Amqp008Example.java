package com.dorratra.field.spring.amqp.example;

import java.util.HashMap;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.adapter.MessageListenerAdapter;
import org.springframework.amqp.rabbit.support.DefaultMessagePropertiesConverter;

import com.dorratra.field.spring.amqp.AMQPMessageInboundNameFormatter;
import com.dorratra.field.spring.amqp.AMQPOutboundCorrelationTracer;
import com.dorratra.field.spring.amqp.AMQPQueueFrontendTracer;
import com.dorratra.field.spring.amqp.SpringAMQPUtilService;
import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;
import com.rabbitmq.client.Envelope;

/**
 * Does the agent's part on both sides of a queue: on the main thread a checkout frontend sends
 * through a RabbitTemplate's doSend(Channel, exchange, routingKey, Message, ...) under the
 * outbound correlation tracer, which writes the correlation id and the template's broker host and
 * port (from its CachingConnectionFactory; no connection is opened) into the headers. The
 * properties go through the converter the listener container uses, and on a listener thread
 * onMessage(Message, Channel) runs under the queue frontend, which reads them back.
 */
public class Amqp008Example
{
    private static final Agent agent = Agent.getInstance();

    public static void main(String[] args) throws Exception
    {
        if (System.getProperty("introscope.agent.spring.rabbitmq.application.name") == null)
        {
            System.setProperty("introscope.agent.spring.rabbitmq.application.name", "Shipping");
        }
        // The receiving probe's name formatter is 005's; its service registers the queue clamp.
        new SpringAMQPUtilService().IAgentService_startService(agent, new HashMap<String, Object>());
        ProbeIdentification checkoutProbe = new ProbeIdentification("com.acme.shop.CheckoutController", "checkout");
        ProbeIdentification sendProbe = new ProbeIdentification(RabbitTemplate.class.getName(), "doSend");
        FrontendTracer checkout = new FrontendTracer(agent, new AttributeListing("Frontends|Apps|Shop|URLs|/checkout", null), checkoutProbe, null);
        AMQPOutboundCorrelationTracer outbound = new AMQPOutboundCorrelationTracer(agent, new AttributeListing(null, null), sendProbe, null);

        CachingConnectionFactory connectionFactory = new CachingConnectionFactory(System.getProperty("rabbitmq.host", "127.0.0.1"),
            Integer.getInteger("rabbitmq.port", 5672));
        final Message sent = MessageBuilder.withBody("parcel 9".getBytes("UTF-8")).build();
        InvocationData page = new InvocationData(checkoutProbe, null, new Object[0], null);
        InvocationData doSend = new InvocationData(sendProbe, new RabbitTemplate(connectionFactory),
            new Object[] { null, "", "shipments", sent, false, null }, null);
        checkout.ITracer_startTrace(0, page);
        outbound.ITracer_startTrace(0, doSend);
        outbound.ITracer_finishTrace(0, doSend);
        checkout.ITracer_finishTrace(0, page);
        System.out.println("Sent headers: " + sent.getMessageProperties().getHeaders());

        Thread listener = new Thread(new Runnable()
        {
            public void run()
            {
                receive(sent, "shipments");
            }
        }, "listener");
        listener.start();
        listener.join();
        System.out.println("Metrics:");
        System.out.print(agent.metricsReport());
    }

    private static void receive(Message sent, String queue)
    {
        // The properties as they travel and as the listener container rebuilds them.
        DefaultMessagePropertiesConverter converter = new DefaultMessagePropertiesConverter();
        MessageProperties properties = converter.toMessageProperties(converter.fromMessageProperties(sent.getMessageProperties(), "UTF-8"),
            new Envelope(1, false, "", queue), "UTF-8");
        properties.setConsumerQueue(queue);
        Message received = new Message(sent.getBody(), properties);

        ProbeIdentification onMessageProbe = new ProbeIdentification(MessageListenerAdapter.class.getName(), "onMessage");
        AMQPQueueFrontendTracer frontend = new AMQPQueueFrontendTracer(agent, new AttributeListing("Frontends|Messaging|RabbitMQ|Queues|{queue}",
            AMQPMessageInboundNameFormatter.class.getName()), onMessageProbe, null);
        InvocationData onMessage = new InvocationData(onMessageProbe, new MessageListenerAdapter(), new Object[] { received, null }, null);
        frontend.ITracer_startTrace(0, onMessage);
        frontend.ITracer_finishTrace(0, onMessage);
    }
}
