/*
 * Checks the broker hostname attribute the queue frontend takes from the listener's channel, the
 * overwrite of a CorID header on send, and the rule for the application name parameter. channel
 * returns a real amqp-client channel whose connection wraps a socket connected to a local
 * listening socket. That gives the channel a broker address to report, without a broker and
 * without starting the connection.
 */
package com.dorratra.field.spring.amqp;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.impl.AMQConnection;
import com.rabbitmq.client.impl.ChannelN;
import com.rabbitmq.client.impl.ConsumerWorkService;
import com.rabbitmq.client.impl.SocketFrameHandler;

public class AmqpHostTest
{
    static final Agent agent = Agent.getInstance();
    static final String APP = "introscope.agent.spring.rabbitmq.application.name";
    static final ProbeIdentification PROBE = new ProbeIdentification("Probe", "call");

    /** A real channel of a connection to a listening socket that never speaks AMQP; never started. */
    static ChannelN channel(String address) throws Exception
    {
        ServerSocket broker = new ServerSocket(0, 1, InetAddress.getByName(address));
        AMQConnection connection = new AMQConnection(new ConnectionFactory().params(Executors.newSingleThreadExecutor()),
            new SocketFrameHandler(new Socket(broker.getInetAddress(), broker.getLocalPort())));
        // Channel number 1 on the connection.
        return new ChannelN(connection, 1, new ConsumerWorkService(Executors.newSingleThreadExecutor(), null, 0));
    }

    static Message message(String consumerQueue)
    {
        MessageProperties properties = new MessageProperties();
        properties.setConsumerQueue(consumerQueue);
        return new Message(new byte[0], properties);
    }

    @Test
    public void frontendNamesTheBrokerHostApplicationAndQueue() throws Exception
    {
        // Starts the service, which registers the queue clamp the inbound formatter uses.
        new SpringAMQPUtilService().IAgentService_startService(agent, null);
        System.setProperty(APP, "Orders");
        AMQPQueueFrontendTracer frontend = new AMQPQueueFrontendTracer(agent,
            new AttributeListing("F|{queue}", AMQPMessageInboundNameFormatter.class.getName()), PROBE, null);
        // The parameters follow onMessage: the message first, then the channel.
        InvocationData data = new InvocationData(PROBE, null, new Object[] { message("orders"), channel("127.0.0.1") }, null);
        agent.takeEndedTransactions();
        frontend.ITracer_startTrace(0, data);
        frontend.ITracer_finishTrace(0, data);
        String transaction = agent.takeEndedTransactions();
        // The hostname comes from the IPv4 channel, the application name from the profile, and the
        // queue from the message.
        assertTrue(transaction, transaction.contains("F|orders {ATTR_RabbitMq Hostname=127.0.0.1, Application Name=Orders, Queue Name=orders}"));
    }

    @Test
    public void outboundCorrelationWritesCorId()
    {
        Message message = message(null);
        // A stale id is preset to show that the send replaces an existing header.
        message.getMessageProperties().setHeader("CorID", "stale");
        InvocationData page = new InvocationData(PROBE, null, new Object[0], null);
        InvocationData send = new InvocationData(PROBE, null, new Object[] { null, "", "orders", message, false, null }, null);
        FrontendTracer sender = new FrontendTracer(agent, new AttributeListing("Sender", null), PROBE, null);
        AMQPOutboundCorrelationTracer outbound = new AMQPOutboundCorrelationTracer(agent, new AttributeListing(null, null), PROBE, null);
        agent.takeEndedTransactions();
        sender.ITracer_startTrace(0, page);
        outbound.ITracer_startTrace(0, send);
        // A second start with a null message and a shorter argument array is expected to add no id
        // and not to throw; it is never finished.
        outbound.ITracer_startTrace(0, new InvocationData(PROBE, null, new Object[] { null, "", "orders", null }, null));
        sender.ITracer_finishTrace(0, page);
        String corId = (String) message.getMessageProperties().getHeaders().get("CorID");
        // The header now holds the new id that the sender's transaction lists as outgoing.
        assertNotEquals("stale", corId);
        assertTrue(agent.takeEndedTransactions().contains("Outgoing correlation ids: [" + corId + "]"));
    }

    @Test
    public void hostOnlyFromIPv4AndApplicationNameRule() throws Exception
    {
        // No formatter is given, so only addParameters is exercised.
        AMQPQueueFrontendTracer frontend = new AMQPQueueFrontendTracer(agent, new AttributeListing("F", null), PROBE, null);
        Map<String, String> ipv6 = new HashMap<String, String>();
        ipv6.put("Application Name", "application");
        Map<String, String> own = new HashMap<String, String>();
        own.put("Application Name", "Shop");
        System.setProperty(APP, "Profile App");
        // An IPv6 broker adds no hostname, while the placeholder "application" is still replaced
        // by the profile.
        frontend.IInvocationDataParameterCallback_addParameters(new InvocationData(PROBE, null, new Object[] { null, channel("::1") }, null), ipv6);
        // An IPv4 broker adds the hostname, and the map's own "Shop" is kept.
        frontend.IInvocationDataParameterCallback_addParameters(new InvocationData(PROBE, null, new Object[] { null, channel("127.0.0.1") }, null), own);
        // No channel: logged, and the application name is still added.
        Map<String, String> noChannel = new HashMap<String, String>();
        frontend.IInvocationDataParameterCallback_addParameters(new InvocationData(PROBE, null, new Object[] { null, null }, null), noChannel);
        assertEquals("{Application Name=Profile App}", noChannel.toString());
        assertEquals("{Application Name=Profile App}", ipv6.toString());
        assertEquals("Shop", own.get("Application Name"));
        assertEquals("127.0.0.1", own.get("ATTR_RabbitMq Hostname"));
        // addParameters does not add Queue Name here.
        assertFalse(own.containsKey("Queue Name"));
    }
}
