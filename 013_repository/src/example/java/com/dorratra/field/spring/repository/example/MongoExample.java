/*
 * Runs the same naming as the tests, printing section headers and, at the end, the agent's metrics
 * report. main builds a template on a client with a short server selection timeout and traces
 * MongoTemplate calls through operation. It then lowers the Spring Mongo clamp to the current path
 * count and traces a set of com.mongodb.connection wire protocol objects through protocols and
 * protocol. Protocol objects and the proxied connection are built reflectively from a given class
 * loader. protocol returns nothing, so protocol names show up only in the final metrics report.
 */
package com.dorratra.field.spring.repository.example;

import com.dorratra.field.spring.repository.MongoClampConfiguration;
import com.dorratra.field.spring.repository.MongoDBContentTracer;
import com.dorratra.field.spring.repository.MongoOperationsFormatter;
import com.dorratra.field.spring.repository.RepositoryAccessNameFormatter;
import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;
import org.bson.Document;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's part for Spring Data MongoDB: operation names on MongoTemplate calls (with the
 * clamp) and protocol names on the driver's wire protocols.
 */
public class MongoExample
{
    /** The driver's own log (its monitor cannot reach a server here). */
    private static final Logger QUIET = Logger.getLogger("org.mongodb.driver");

    /**
     * Every operation pattern is appended after this prefix, so each name starts with the resolved
     * {database} segment.
     */
    private static final String OPERATIONS = "Backends|Spring Mongo|{database}|";

    public static void main(String[] args) throws Exception
    {
        Agent agent = Agent.getInstance();
        // Set before the client is created, so messages from the client's start are filtered as
        // well.
        QUIET.setLevel(Level.WARNING);
        // The client only backs the template; no template method runs, and the short timeout keeps
        // server selection from holding things up.
        MongoClient client = new MongoClient(new ServerAddress("localhost"),
            MongoClientOptions.builder().serverSelectionTimeout(200).build());
        MongoTemplate template = new MongoTemplate(client, "shop");
        Query query = new Query(Criteria.where("name").is("Ann")).addCriteria(Criteria.where("age").gt(30));

        System.out.println("== Operation names");
        // Same pattern with criteria and with an empty Query; the tests expect the latter to
        // resolve to "No Criteria".
        operation(agent, template, "find", "find|{query-zero}|{class-1}", query, Document.class);
        operation(agent, template, "find", "find|{query-zero}|{class-1}", new Query(), Document.class);
        operation(agent, template, "insert", "insert|{object-class-zero}", new Document("name", "Ann"));
        // Unlike the tests, each call passes the real MongoTemplate method name for its probe.
        operation(agent, template, "findAll", "findAll|{class-zero}|{1}", Document.class, "people");
        operation(agent, template, "dropCollection", "dropCollection|{0}", "people");

        System.out.println("== Clamp lowered to the paths already made");
        // The clamp is set to the count of paths already made, leaving no room for new ones. The
        // orders path is new and so expected under the default path; the people path repeats one
        // made above.
        agent.changeHotProperty(MongoClampConfiguration.kSpringMongoClampHotPropertyKey,
            String.valueOf(MongoOperationsFormatter.metricPaths.size()));
        operation(agent, template, "dropCollection", "dropCollection|{0}", "orders");
        operation(agent, template, "dropCollection", "dropCollection|{0}", "people");

        System.out.println("== Protocol names");
        // Uses the example's own class loader, so the driver on its classpath supplies the
        // protocol classes and InternalConnection.
        protocols(agent, MongoExample.class.getClassLoader(), "com.mongodb.connection.", "com.mongodb.connection.InternalConnection", "db1.example");

        System.out.println("== Metrics");
        System.out.print(agent.metricsReport());
        client.close();
    }

    /** A MongoTemplate call inside a request, as the probes on both see it. */
    private static void operation(Agent agent, MongoTemplate template, String method, String name, Object... parameters)
    {
        ProbeIdentification request = new ProbeIdentification("com.acme.shop.PeopleController", "list");
        // The probe carries the template method name, while the metric name comes from the
        // pattern.
        ProbeIdentification probe = new ProbeIdentification(MongoTemplate.class.getName(), method);
        BlamePointTracer frontend = new FrontendTracer(agent, new AttributeListing("Frontends|Apps|Shop", null), request, null);
        BlamePointTracer tracer = new MongoDBContentTracer(agent,
            new AttributeListing(OPERATIONS + name, MongoOperationsFormatter.class.getName()), probe, null);
        InvocationData outer = new InvocationData(request, null, new Object[0], null);
        InvocationData data = new InvocationData(probe, template, parameters, null);
        // The frontend starts first and finishes last, so the template call is recorded inside a
        // transaction.
        frontend.ITracer_startTrace(0, outer);
        tracer.ITracer_startTrace(0, data);
        tracer.ITracer_finishTrace(0, data);
        frontend.ITracer_finishTrace(0, outer);
    }

    /** The wire protocols of one driver (its classes from the given loader), each executed once. */
    private static void protocols(Agent agent, ClassLoader driver, String at, String connectionType, String host) throws Exception
    {
        // Every object comes from the given loader, so it matches the parameter types of that
        // loader's protocol constructors.
        Object people = make(driver, "com.mongodb.MongoNamespace", "shop.people");
        Object orders = make(driver, "com.mongodb.MongoNamespace", "shop.orders");
        Object ann = bson(driver, "{_class: 'com.acme.shop.Person', name: 'Ann'}");
        Object filter = bson(driver, "{name: 'Ann'}");
        Object codec = make(driver, "org.bson.codecs.BsonDocumentCodec");
        Object validator = make(driver, "com.mongodb.internal.validator.NoOpFieldNameValidator");
        // The enum constant is read by reflection because WriteRequest.Type belongs to the
        // driver's loader.
        Object replace = driver.loadClass("com.mongodb.bulk.WriteRequest$Type").getField("REPLACE").get(null);
        Object insert = make(driver, "com.mongodb.bulk.InsertRequest", ann);
        Object update = make(driver, "com.mongodb.bulk.UpdateRequest", filter, ann, replace);
        Object delete = make(driver, "com.mongodb.bulk.DeleteRequest", filter);
        Object connection = connection(driver, connectionType, host);
        // The getMore, kill-cursor and query protocols are named from their class and namespace
        // only.
        protocol(agent, connection, make(driver, at + "GetMoreProtocol", people, 42L, 10, codec));
        protocol(agent, connection, make(driver, at + "KillCursorProtocol", people, Arrays.asList(42L)));
        protocol(agent, connection, make(driver, at + "QueryProtocol", people, 0, 10, filter, null, codec));
        // A namespace instead of a protocol, to show the fallback name.
        protocol(agent, connection, people);
        Object acknowledged = driver.loadClass("com.mongodb.WriteConcern").getField("ACKNOWLEDGED").get(null);
        // The command targets database "shop" rather than a namespace and is named by its first
        // key and value.
        protocol(agent, connection, make(driver, at + "CommandProtocol", "shop", bson(driver, "{count: 'people'}"), validator, codec));
        // Command-style writes go to people and the older write protocols to orders, each with a
        // single request.
        protocol(agent, connection, make(driver, at + "InsertCommandProtocol", people, true, acknowledged, null, Arrays.asList(insert)));
        protocol(agent, connection, make(driver, at + "UpdateCommandProtocol", people, true, acknowledged, null, Arrays.asList(update)));
        protocol(agent, connection, make(driver, at + "DeleteCommandProtocol", people, true, acknowledged, Arrays.asList(delete)));
        protocol(agent, connection, make(driver, at + "InsertProtocol", orders, true, acknowledged, Arrays.asList(insert)));
        protocol(agent, connection, make(driver, at + "UpdateProtocol", orders, true, acknowledged, Arrays.asList(update)));
        protocol(agent, connection, make(driver, at + "DeleteProtocol", orders, true, acknowledged, Arrays.asList(delete)));
    }

    private static void protocol(Agent agent, Object connection, Object protocol)
    {
        ProbeIdentification probe = new ProbeIdentification(protocol.getClass().getName(), "execute");
        BlamePointTracer tracer = new MongoDBContentTracer(agent, new AttributeListing(
            "Backends|MongoDB|{database}|{namespace}|{command}", RepositoryAccessNameFormatter.class.getName()), probe, null);
        // The connection is parameter 0, from which {database} is read.
        InvocationData data = new InvocationData(probe, protocol, new Object[] {connection}, null);
        tracer.ITracer_startTrace(0, data);
        tracer.ITracer_finishTrace(0, data);
    }

    /** The connection comes from a live server only: a proxy of the driver's interface answers its real description. */
    private static Object connection(ClassLoader driver, String type, String host) throws Exception
    {
        Object address = make(driver, "com.mongodb.ServerAddress", host, 27017);
        Object server = make(driver, "com.mongodb.connection.ServerId", make(driver, "com.mongodb.connection.ClusterId"), address);
        final Object description = make(driver, "com.mongodb.connection.ConnectionDescription", server);
        // The proxy is defined in the driver's loader, so it implements that loader's
        // InternalConnection. getDescription is the only method answered; any other call throws
        // UnsupportedOperationException.
        return Proxy.newProxyInstance(driver, new Class<?>[] {driver.loadClass(type)}, (proxy, method, arguments) ->
        {
            if (method.getName().equals("getDescription"))
            {
                return description;
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }

    private static Object bson(ClassLoader driver, String json) throws Exception
    {
        // BsonDocument.parse is called through reflection so the document belongs to the driver's
        // loader.
        return driver.loadClass("org.bson.BsonDocument").getMethod("parse", String.class).invoke(null, json);
    }

    /** The driver's protocol classes are not public: made by reflection, as the driver makes them. */
    private static Object make(ClassLoader driver, String name, Object... arguments) throws Exception
    {
        // Constructors have no fixed order and some share an arity, so each one with a matching
        // count is tried in turn.
        for (Constructor<?> constructor : driver.loadClass(name).getDeclaredConstructors())
        {
            if (constructor.getParameterTypes().length == arguments.length)
            {
                constructor.setAccessible(true);
                try
                {
                    // An argument type mismatch throws IllegalArgumentException and the next
                    // candidate is tried; exceptions from the constructor body propagate as
                    // InvocationTargetException.
                    return constructor.newInstance(arguments);
                }
                catch (IllegalArgumentException e)
                {
                    // another constructor with as many parameters
                }
            }
        }
        // Reached when no constructor accepted the arguments.
        throw new NoSuchMethodException(name);
    }
}
