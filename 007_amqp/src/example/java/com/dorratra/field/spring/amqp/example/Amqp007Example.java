package com.dorratra.field.spring.amqp.example;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.adapter.MessageListenerAdapter;

import com.dorratra.field.spring.amqp.AMQPMessageInboundNameFormatter;
import com.dorratra.field.spring.amqp.AMQPOutboundCorrelationTracer;
import com.dorratra.field.spring.amqp.AMQPQueueFrontendTracer;
import com.dorratra.field.spring.amqp.SpringAMQPUtilService;
import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.impl.AMQConnection;
import com.rabbitmq.client.impl.ChannelN;
import com.rabbitmq.client.impl.ConsumerWorkService;
import com.rabbitmq.client.impl.SocketFrameHandler;

/**
 * Does the agent's part for a send and two receipts: a checkout frontend sends through a template's
 * doSend(Channel, exchange, routingKey, Message, ...) under the outbound correlation tracer, then
 * a listener's onMessage(Message, Channel) runs under the queue frontend on a channel of a broker
 * at 127.0.0.1 and on one at ::1 (no hostname: not an IPv4 address). The channels are real
 * amqp-client channels of connections that are never started: each connection's frame handler
 * wraps a socket connected to a local listening socket that never speaks AMQP.
 */
public class Amqp007Example
{
    private static final Agent agent = Agent.getInstance();

    public static void main(String[] args) throws Exception
    {
        if (System.getProperty("introscope.agent.spring.rabbitmq.application.name") == null)
        {
            System.setProperty("introscope.agent.spring.rabbitmq.application.name", "Orders");
        }
        // The receiving probe's name formatter is 005's; its service registers the queue clamp.
        new SpringAMQPUtilService().IAgentService_startService(agent, new HashMap<String, Object>());
        ProbeIdentification checkoutProbe = new ProbeIdentification("com.acme.shop.CheckoutController", "checkout");
        ProbeIdentification sendProbe = new ProbeIdentification(RabbitTemplate.class.getName(), "doSend");
        ProbeIdentification onMessageProbe = new ProbeIdentification(MessageListenerAdapter.class.getName(), "onMessage");
        FrontendTracer checkout = new FrontendTracer(agent, new AttributeListing("Frontends|Apps|Shop|URLs|/checkout", null), checkoutProbe, null);
        AMQPOutboundCorrelationTracer outbound = new AMQPOutboundCorrelationTracer(agent, new AttributeListing(null, null), sendProbe, null);
        AMQPQueueFrontendTracer frontend = new AMQPQueueFrontendTracer(agent, new AttributeListing("Frontends|Messaging|RabbitMQ|Queues|{queue}",
            AMQPMessageInboundNameFormatter.class.getName()), onMessageProbe, null);

        Channel channel = channel("127.0.0.1");
        Message message = MessageBuilder.withBody("order 7".getBytes("UTF-8")).build();
        InvocationData page = new InvocationData(checkoutProbe, null, new Object[0], null);
        InvocationData doSend = new InvocationData(sendProbe, new RabbitTemplate(new CachingConnectionFactory("127.0.0.1")),
            new Object[] { channel, "", "orders", message, false, null }, null);
        checkout.ITracer_startTrace(0, page);
        outbound.ITracer_startTrace(0, doSend);
        outbound.ITracer_finishTrace(0, doSend);
        checkout.ITracer_finishTrace(0, page);
        System.out.println("Sent headers: " + message.getMessageProperties().getHeaders());

        message.getMessageProperties().setConsumerQueue("orders");
        for (Channel received : new Channel[] { channel, channel("::1") })
        {
            System.out.println("Received on " + received);
            InvocationData onMessage = new InvocationData(onMessageProbe, new MessageListenerAdapter(), new Object[] { message, received }, null);
            frontend.ITracer_startTrace(0, onMessage);
            frontend.ITracer_finishTrace(0, onMessage);
        }
        System.out.println("Metrics:");
        System.out.print(agent.metricsReport());
    }

    /** A channel whose connection names the broker at the given address; the connection is never started. */
    static Channel channel(String address) throws Exception
    {
        ServerSocket broker = new ServerSocket(0, 1, InetAddress.getByName(address));
        Socket socket = new Socket(broker.getInetAddress(), broker.getLocalPort());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AMQConnection connection = new AMQConnection(new ConnectionFactory().params(executor), new SocketFrameHandler(socket));
        return new ChannelN(connection, 1, new ConsumerWorkService(executor, Executors.defaultThreadFactory(), 0));
    }
}
