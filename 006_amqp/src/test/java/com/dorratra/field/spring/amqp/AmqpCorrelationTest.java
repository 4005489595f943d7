/*
 * Checks three things: a correlation id written on send is read back on receipt, inbound and
 * outbound names fall back and are made safe, and bad correlation input costs only the
 * correlation. run drives a frontend and one other tracer in strict nesting on a single
 * InvocationData. data takes any target and argument list, so one helper builds both
 * onMessage-shaped (message, channel) and doSend-shaped arrays.
 */
package com.dorratra.field.spring.amqp;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.impl.AMQConnection;
import com.rabbitmq.client.impl.AMQImpl;
import com.rabbitmq.client.impl.ChannelN;
import com.rabbitmq.client.impl.ConsumerWorkService;
import com.rabbitmq.client.impl.SocketFrameHandler;

public class AmqpCorrelationTest
{
    static final Agent agent = Agent.getInstance();
    static final String APP = "introscope.agent.spring.rabbitmq.application.name";
    static final ProbeIdentification PROBE = new ProbeIdentification("Probe", "call");
    /**
     * No name pattern and no formatter, for the correlation tracers.
     */
    static final AttributeListing NONE = new AttributeListing(null, null);

    static Message message(String consumerQueue)
    {
        MessageProperties properties = new MessageProperties();
        properties.setConsumerQueue(consumerQueue);
        return new Message(new byte[0], properties);
    }

    /**
     * The arguments are used as given; data(null, (Object) null) yields one null parameter, not a
     * null array.
     */
    static InvocationData data(Object target, Object... parameters)
    {
        return new InvocationData(PROBE, target, parameters, null);
    }

    static String out(Object template, Object channel, String routingKey, Message message)
    {
        // Slots follow doSend: channel, exchange "", routing key, message, mandatory false,
        // correlation data null.
        return new AMQPMessageOutboundNameFormatter(agent).INameFormatter_format("Q|{queue}",
            data(template, channel, "", routingKey, message, false, null));
    }

    static void run(FrontendTracer frontend, InvocationData data, ASingleInstanceTracerFactoryHC other)
    {
        // The other tracer starts after the frontend and finishes before it, so it runs inside the
        // frontend's transaction.
        frontend.ITracer_startTrace(0, data);
        other.ITracer_startTrace(0, data);
        other.ITracer_finishTrace(0, data);
        frontend.ITracer_finishTrace(0, data);
    }

    @Test
    public void sentCorIdJoinsTheReceivingTransaction()
    {
        System.setProperty(APP, "Billing");
        Message message = message(null);
        // Drains earlier transactions so only the two below are returned.
        agent.takeEndedTransactions();
        run(new FrontendTracer(agent, new AttributeListing("Frontends|Checkout", null), PROBE, null),
            data(null, null, "", "invoices", message, false, null), new AMQPOutboundCorrelationTracer(agent, NONE, PROBE, null));
        // The outbound tracer stores the id in the message's own headers under "CorID".
        String corId = (String) message.getMessageProperties().getHeaders().get("CorID");
        // The same message object is received, so the header is read back without conversion;
        // setting the queue lets the inbound formatter name it "invoices".
        message.getMessageProperties().setConsumerQueue("invoices");
        run(new AMQPQueueFrontendTracer(agent, new AttributeListing("Frontends|{appname}|{queue}",
            AMQPMessageInboundNameFormatter.class.getName()), PROBE, null), data(null, message, null),
            new AMQPInboundCorrelationTracer(agent, NONE, PROBE, null));
        String transactions = agent.takeEndedTransactions();
        // The checkout transaction lists the id as outgoing, and the receiving transaction, named
        // "Frontends|Billing|invoices", lists the same id as incoming.
        assertTrue(transactions, transactions.contains("Outgoing correlation ids: [" + corId + "]"));
        assertTrue(transactions, transactions.contains("Frontends|Billing|invoices {Application Name=Billing}\n"
            + "  Incoming correlation ids: [" + corId + "]"));
    }

    @Test
    public void inboundNamesFallBackAndAreMadeSafe()
    {
        AMQPMessageInboundNameFormatter in = new AMQPMessageInboundNameFormatter(agent);
        System.clearProperty(APP);
        // With the property cleared, {appname} falls back to "Spring RabbitMQ", and "a|b:c"
        // becomes "a_b_c".
        assertEquals("Spring RabbitMQ|a_b_c", in.INameFormatter_format("{appname}|{queue}", data(null, message("a|b:c"), null)));
        // A null message and a message with no consumer queue both give "undefined".
        assertEquals("Spring RabbitMQ|undefined", in.INameFormatter_format("{appname}|{queue}", data(null, null, null)));
        assertEquals("Q|undefined", in.INameFormatter_format("Q|{queue}", data(null, message(null), null)));
    }

    @Test
    public void outboundFallbacks() throws Exception
    {
        assertEquals("Q|fromMessage", out(null, null, "key", message("fromMessage")));
        // The routing-key fallback is made safe the same way.
        assertEquals("Q|a_b_c", out(null, null, "a|b:c", message(null)));
        // amqp-client's queue.bind method declares both template fields: the queue wins, then the routing key, then the channel.
        ServerSocket broker = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket socket = new Socket(broker.getInetAddress(), broker.getLocalPort());
        AMQConnection connection = new AMQConnection(new ConnectionFactory().params(Executors.newSingleThreadExecutor()),
            new SocketFrameHandler(socket));
        ChannelN channel = new ChannelN(connection, 1, new ConsumerWorkService(Executors.newSingleThreadExecutor(), null, 0));
        assertEquals("Q|bq", out(new AMQImpl.Queue.Bind(0, "bq", "ex", "bk", false, null), channel, null, message(null)));
        // A blank queue counts as missing, so the routing key "bk" is used.
        assertEquals("Q|bk", out(new AMQImpl.Queue.Bind(0, " ", "ex", "bk", false, null), channel, null, message(null)));
        // The channel's string form is used, with each ':' turned into '_'.
        assertEquals("Q|AMQChannel(amqp_//guest@127.0.0.1_" + broker.getLocalPort() + "/,1)",
            out(new AMQImpl.Queue.Bind(0, "", "ex", "", false, null), channel, null, message(null)));
        // A null message gives "undefined" even when there is a routing key.
        assertEquals("Q|undefined", out(null, null, "key", null));
        socket.close();
        broker.close();
    }

    @Test
    public void correlationErrorsCostOnlyTheCorrelation()
    {
        FrontendTracer frontend = new FrontendTracer(agent, new AttributeListing("Frontends|Plain", null), PROBE, null);
        AMQPInboundCorrelationTracer inbound = new AMQPInboundCorrelationTracer(agent, NONE, PROBE, null);
        Message nullHeader = message("q");
        // The header is present with a null value, unlike the message with no CorID header at all.
        nullHeader.getMessageProperties().getHeaders().put("CorID", null);
        agent.takeEndedTransactions();
        run(frontend, data(null, message("q")), inbound);
        run(frontend, data(null, nullHeader), inbound);
        // The cast makes the varargs call pass one null parameter, which stands for a null
        // message.
        run(frontend, data(null, (Object) null), inbound);
        // A null message on the send side, started outside any frontend and never finished.
        new AMQPOutboundCorrelationTracer(agent, NONE, PROBE, null).ITracer_startTrace(0, data(null, null, "", "k", null, false, null));
        // None of these cases leads to a correlation id line, yet the transactions still end
        // normally.
        assertFalse(agent.takeEndedTransactions().contains("correlation ids"));
    }
}
