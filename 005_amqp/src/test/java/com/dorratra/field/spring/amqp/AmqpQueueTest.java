/*
 * Exercises the queue-name formatters, the queue frontend and backend tracers and the clamp hot
 * property against one shared agent. It feeds them hand-built InvocationData instead of real
 * listener or template calls. Helpers build a message with only its consumer queue set, then wrap
 * it as onMessage arguments (message, channel) or doSend arguments (channel, exchange, routing
 * key, message, mandatory, correlation data) and format it with the pattern "Q|{queue}". The class
 * setup starts with the clamp off, and each test that raises it sets it back to -1 once its
 * clamped calls are done. printed captures what the code under test writes to System.out.
 */
package com.dorratra.field.spring.amqp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.impl.AMQConnection;
import com.rabbitmq.client.impl.AMQImpl;
import com.rabbitmq.client.impl.ChannelN;
import com.rabbitmq.client.impl.ConsumerWorkService;
import com.rabbitmq.client.impl.SocketFrameHandler;

public class AmqpQueueTest
{
    /**
     * Shared by every test and by each new formatter, so state the agent keeps, such as ended
     * transactions and metrics, carries across tests; tests drain transactions with
     * takeEndedTransactions before tracing.
     */
    static final Agent agent = Agent.getInstance();
    /**
     * Tests change this key through agent.changeHotProperty at runtime, after the service has
     * started.
     */
    static final String CLAMP = AMQPClampConfiguration.kSpringRabbitClampHotPropertyKey;
    /**
     * Read as a plain system property, so tests set and clear it with System.setProperty and
     * System.clearProperty.
     */
    static final String APP = "introscope.agent.spring.rabbitmq.application.name";
    static final ProbeIdentification PROBE = new ProbeIdentification("Probe", "call");
    /**
     * Used only as the target object of doSend invocation data.
     */
    static final RabbitTemplate template = new RabbitTemplate(new CachingConnectionFactory("localhost"));

    @BeforeClass
    public static void start() throws Exception
    {
        // Off (negative) unless a test sets it: no counter slot is taken.
        System.setProperty(CLAMP, "-1");
        // The service starts after the clamp property is set, so it sees the clamp as off.
        new SpringAMQPUtilService().IAgentService_startService(agent, null);
    }

    /**
     * The body is empty and only the consumer queue is set; passing null leaves no consumer queue,
     * which the inbound formatter names "undefined" and the outbound formatter skips in favour of
     * the routing key.
     */
    static Message message(String consumerQueue)
    {
        MessageProperties properties = new MessageProperties();
        properties.setConsumerQueue(consumerQueue);
        return new Message(new byte[0], properties);
    }

    static InvocationData onMessage(Message message)
    {
        // Parameter 0 is the message and parameter 1 the channel, left null; the target is null.
        return new InvocationData(PROBE, null, new Object[] { message, null }, null);
    }

    static InvocationData doSend(Object template, Object channel, String routingKey, Message message)
    {
        // Slots follow doSend: channel, exchange "", routing key, message, mandatory false,
        // correlation data null.
        return new InvocationData(PROBE, template, new Object[] { channel, "", routingKey, message, false, null }, null);
    }

    static String in(InvocationData data)
    {
        // A new formatter for each call, so any state shared between calls lives in the agent; for
        // example a consumer queue of j15a gives "Q|j15a".
        return new AMQPMessageInboundNameFormatter(agent).INameFormatter_format("Q|{queue}", data);
    }

    static String out(InvocationData data)
    {
        return new AMQPMessageOutboundNameFormatter(agent).INameFormatter_format("Q|{queue}", data);
    }

    static String printed(Runnable run)
    {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush pushes each println into bytes as it happens.
        System.setOut(new PrintStream(bytes, true));
        try
        {
            run.run();
        }
        finally
        {
            // Restored in finally so a failing run does not leave System.out captured for later
            // tests.
            System.setOut(old);
        }
        return bytes.toString();
    }

    @Test
    public void namesUnderTheClamp()
    {
        // One slot per formatted call, in call order.
        final String[] names = new String[5];
        // Built before the clamp is raised but formatted only after two names have been admitted.
        final InvocationData past = onMessage(message("j15c"));
        // With a clamp of 2, the first two distinct names, j15a (inbound) and j15b (outbound),
        // keep their names.
        agent.changeHotProperty(CLAMP, "2");
        String log = printed(new Runnable()
        {
            public void run()
            {
                names[0] = in(onMessage(message("j15a")));
                names[1] = out(doSend(template, null, "j15b", message(null)));
                // The third distinct name, j15c, is over the clamp and becomes "default"; inbound
                // and outbound calls therefore count against one shared limit.
                names[2] = in(past);
                names[3] = out(doSend(template, null, "j15d", message(null)));
                // A repeat of an already admitted name keeps it.
                names[4] = in(onMessage(message("j15a")));
            }
        });
        // Set back before asserting, so a failed assertion does not leave the clamp on for the
        // other tests.
        agent.changeHotProperty(CLAMP, "-1");
        assertArrayEquals(new String[] { "Q|j15a", "Q|j15b", "Q|default", "Q|default", "Q|j15a" }, names);
        // The raw queue is still stored under {queue}; only the formatted name was replaced.
        assertEquals("j15c", past.get("{queue}"));
        // Two names were refused, but the clamp message appears in the log only once.
        assertEquals(1, log.split("clamp of 2 reached").length - 1);
    }

    @Test
    public void frontendAndBackendCarryQueueAndApplicationName()
    {
        // Left set after the test; applicationNameFromTheProfile sets this property itself before
        // reading it.
        System.setProperty(APP, "Orders App");
        AMQPQueueFrontendTracer frontend = new AMQPQueueFrontendTracer(agent,
            new AttributeListing("Frontends|Q|{queue}", AMQPMessageInboundNameFormatter.class.getName()), PROBE, null);
        AMQPQueueBackendTracer backend = new AMQPQueueBackendTracer(agent,
            new AttributeListing("Backends|Q|{queue}", AMQPMessageOutboundNameFormatter.class.getName()), PROBE, null);
        InvocationData received = onMessage(message("j16in"));
        InvocationData sent = doSend(template, null, "j16out", message(null));
        // Drains transactions left by earlier tests so only this one is returned below.
        agent.takeEndedTransactions();
        frontend.ITracer_startTrace(0, received);
        // The backend starts and finishes inside the frontend, so it is reported as a child
        // component, indented two spaces.
        backend.ITracer_startTrace(0, sent);
        backend.ITracer_finishTrace(0, sent);
        frontend.ITracer_finishTrace(0, received);
        String transaction = agent.takeEndedTransactions();
        // The frontend carries Application Name and Queue Name; the backend carries only Queue
        // Name.
        assertTrue(transaction, transaction.contains("Frontends|Q|j16in {Application Name=Orders App, Queue Name=j16in}\n"
            + "  Backends|Q|j16out {Queue Name=j16out}\n"));
        assertTrue(agent.metricsReport().contains("Backends|Q|j16out:Responses Per Interval = 1"));
    }

    @Test
    public void clampEdges()
    {
        // Seen while the clamp is off; under a clamp of 0 this name is still formatted as itself.
        in(onMessage(message("edgeAdmitted")));
        // A clamp of 0 admits no name that has not been seen before.
        agent.changeHotProperty(CLAMP, "0");
        String log = printed(new Runnable()
        {
            public void run()
            {
                assertEquals("Q|default", in(onMessage(message("edgeZero"))));
                assertEquals("Q|edgeAdmitted", in(onMessage(message("edgeAdmitted"))));
            }
        });
        agent.changeHotProperty(CLAMP, "-1");
        // Reaching a clamp of 0 logs nothing, unlike reaching a positive clamp.
        assertEquals("", log);
        // With the clamp off again, the name refused at 0 formats as itself.
        assertEquals("Q|edgeZero", in(onMessage(message("edgeZero"))));
    }

    @Test
    public void applicationNameFromTheProfile()
    {
        AMQPQueueFrontendTracer frontend = new AMQPQueueFrontendTracer(agent, new AttributeListing("F", null), PROBE, null);
        InvocationData data = onMessage(message("app"));
        Map<String, String> generic = new HashMap<String, String>();
        generic.put("Application Name", "application");
        Map<String, String> own = new HashMap<String, String>();
        own.put("Application Name", "Shop");
        Map<String, String> none = new HashMap<String, String>();
        System.setProperty(APP, "Profile App");
        // With the profile property set, the generic placeholder "application" is replaced by the
        // profile's name.
        frontend.IInvocationDataParameterCallback_addParameters(data, generic);
        // An application name the map already holds, other than the placeholder, is kept.
        frontend.IInvocationDataParameterCallback_addParameters(data, own);
        System.clearProperty(APP);
        // With the property cleared, nothing is added to an empty map.
        frontend.IInvocationDataParameterCallback_addParameters(data, none);
        assertEquals("Profile App", generic.get("Application Name"));
        assertEquals("Shop", own.get("Application Name"));
        assertTrue(none.isEmpty());
    }

    @Test
    public void outboundFallbacks() throws Exception
    {
        // The message's consumer queue takes precedence over the routing key.
        assertEquals("Q|fromMessage", out(doSend(template, null, "key", message("fromMessage"))));
        // Without a consumer queue, the routing key is used.
        assertEquals("Q|key", out(doSend(template, null, "key", message(null))));
        // A template with no routing key or queue, and no channel: the channel step fails and the name stays undefined.
        InvocationData noQueueField = doSend(template, null, null, message(null));
        assertEquals("Q|undefined", out(noQueueField));
        // The formatted name falls back to "undefined", but nothing is stored under {queue}.
        assertNull(noQueueField.get("{queue}"));
        // amqp-client's queue.bind method declares both fields: the queue wins, then the routing key, then the channel.
        ServerSocket broker = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The client socket connects to a loopback listener with port 0 and backlog 1, so the
        // frame handler gets a connected socket without a broker; the connection is never started.
        Socket socket = new Socket(broker.getInetAddress(), broker.getLocalPort());
        AMQConnection connection = new AMQConnection(new ConnectionFactory().params(Executors.newSingleThreadExecutor()),
            new SocketFrameHandler(socket));
        ChannelN channel = new ChannelN(connection, 1, new ConsumerWorkService(Executors.newSingleThreadExecutor(), null, 0));
        assertEquals("Q|bq", out(doSend(new AMQImpl.Queue.Bind(0, "bq", "ex", "bk", false, null), channel, null, message(null))));
        // A blank queue name counts as missing, so the routing key "bk" is used.
        assertEquals("Q|bk", out(doSend(new AMQImpl.Queue.Bind(0, " ", "ex", "bk", false, null), channel, null, message(null))));
        assertEquals("Q|AMQChannel(amqp_//guest@127.0.0.1_" + broker.getLocalPort() + "/,1)",
            out(doSend(new AMQImpl.Queue.Bind(0, "", "ex", "", false, null), channel, null, message(null))));
        socket.close();
        broker.close();
    }

    @Test
    public void unsafeCharactersAndUndefinedNames()
    {
        InvocationData received = onMessage(message("in|eu:west"));
        // '|' and ':' both become '_' on the inbound side, in the name and in the stored {queue}
        // value.
        assertEquals("Q|in_eu_west", in(received));
        assertEquals("in_eu_west", received.get("{queue}"));
        InvocationData sent = doSend(template, null, "out|eu:west", message(null));
        assertEquals("Q|out_eu_west", out(sent));
        // On the outbound side only '|' is replaced in the stored value; the ':' stays.
        assertEquals("out_eu:west", sent.get("{queue}"));
        // A second call on the same invocation reuses the stored name, made safe the same way.
        assertEquals("Q|out_eu_west", out(sent));
        // With no message at all, the inbound name is "undefined" and nothing is stored.
        InvocationData noMessage = onMessage(null);
        assertEquals("Q|undefined", in(noMessage));
        assertEquals("Q|undefined", in(onMessage(message(null))));
        assertNull(noMessage.get("{queue}"));
        // A null message gives "undefined" on the outbound side even when there is a routing key.
        assertEquals("Q|undefined", out(doSend(template, null, "key", null)));
    }
}
