/*
 * Checks the metric names the agent derives for MongoTemplate calls and for MongoDB driver wire
 * protocol objects, using both the test classpath's driver and an older driver loaded in a class
 * loader of its own. Each case drives a MongoDBContentTracer through one start and finish.
 * operation nests that tracer inside a frontend transaction and returns the ended transactions'
 * text. name hands it a protocol object plus a proxied connection and returns the resolved name.
 * Driver objects are built by make from a given loader, so every argument of an old-driver object
 * comes from that same loader. The clamp test changes a shared hot property and restores it in
 * finally.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;
import com.mongodb.MongoNamespace;
import com.mongodb.bulk.DeleteRequest;
import com.mongodb.bulk.InsertRequest;
import com.mongodb.bulk.UpdateRequest;
import com.mongodb.bulk.WriteRequest;
import com.mongodb.client.MongoClients;
import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.Document;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MongoNamesTest
{
    private static final Agent AGENT = Agent.getInstance();
    /**
     * Serves only as the instrumented instance in InvocationData and as the formatter's target;
     * none of its methods are called here.
     */
    private static final MongoTemplate TEMPLATE = new MongoTemplate(MongoClients.create("mongodb://localhost:27017"), "shop");
    /**
     * Package prefixes of the newer and the older driver's connection classes; protocol and
     * interface names are appended to them.
     */
    private static final String NEW = "com.mongodb.internal.connection.";
    private static final String OLD = "com.mongodb.connection.";
    /**
     * Every protocol name is expected to start with the pattern's Backends|MongoDB segment
     * followed by the {database} segment, which is built from the proxied connection's server
     * description.
     */
    private static final String AT = "Backends|MongoDB|Mongo DB on db1.example at 27017|";
    /**
     * The write protocols are expected to name this document's _class field.
     */
    private static final String PERSON = "{_class: 'com.acme.shop.Person'}";

    @Test
    public void operationNamesOfTemplateCalls()
    {
        // Two criteria on different fields; the expected name joins both field names after
        // "Criteria-".
        Query query = new Query(Criteria.where("name").is("Ann")).addCriteria(Criteria.where("age").gt(30));
        // {database} resolves to "Mongo DB" and {class-1} to the class name of parameter 1; this
        // result is checked in the metrics report, not in the returned transaction text.
        operation("{database}|find|{query-zero}|{class-1}", query, Document.class);
        assertTrue(AGENT.metricsReport().contains("Backends|Spring Mongo|Mongo DB|find|Criteria-name age|org.bson.Document:Responses Per Interval = 1"));
        assertTrue(operation("insert|{object-class-zero}", new Document()).contains("|insert|org.bson.Document\n"));
        // {class-zero} gives the bare class name and {0} the toString of the same Class object.
        // The pipe inside "people|old" becomes an underscore, so a parameter cannot add a path
        // segment.
        assertTrue(operation("findAll|{class-zero}|{0}|{1}", Document.class, "people|old")
            .contains("|findAll|org.bson.Document|class org.bson.Document|people_old\n"));
        // An empty Query here, and a String where a Query is expected on the next line, both
        // resolve {query-zero} to "No Criteria".
        assertTrue(operation("find|{query-zero}", new Query()).contains("|find|No Criteria\n"));
        assertTrue(operation("count|{query-zero}", "people").contains("|count|No Criteria\n"));
    }

    @Test
    public void clampFoldsNewPathsOnceReached()
    {
        String key = MongoClampConfiguration.kSpringMongoClampHotPropertyKey;
        // Records this path before the limit is set, so the repeat further down shows that an
        // existing path keeps its own name.
        operation("clamp|known");
        // The limit is relative to the current path count, so paths left by other tests don't
        // matter. With, say, 10 paths already made the limit is 12: a and b take 11 and 12, and c
        // would be 13.
        AGENT.changeHotProperty(key, String.valueOf(MongoOperationsFormatter.metricPaths.size() + 2));
        try
        {
            assertTrue(operation("clamp|a").contains("|clamp|a\n"));
            assertTrue(operation("clamp|b").contains("|clamp|b\n"));
            // The third new path is over the limit, so it is reported under the default path with
            // the name it would have had as Actual Path.
            assertTrue(operation("clamp|c").contains("  Backends|Spring Mongo|default {Actual Path=Backends|Spring Mongo|clamp|c}\n"));
            assertTrue(operation("clamp|known").contains("|clamp|known\n"));
            // With no parameters the formatter returns the given name unchanged.
            assertEquals("Spring Mongo", new MongoOperationsFormatter(AGENT).INameFormatter_format("Spring Mongo",
                new InvocationData(null, TEMPLATE, new Object[0], null)));
            // The next assertion expects a new path to keep its name, so -1 lifts the clamp.
            AGENT.changeHotProperty(key, "-1");
            assertTrue(operation("clamp|d").contains("|clamp|d\n"));
        }
        finally
        {
            // Resets the limit to 100 so that a lowered clamp cannot fold paths in later tests
            // sharing the agent.
            AGENT.changeHotProperty(key, "100");
        }
    }

    @Test
    public void protocolNamesOfEveryKnownClassOfBothDrivers() throws Exception
    {
        // Classes of the old driver are distinct types from the test's own even where names match,
        // so each object below must be made from the matching loader.
        ClassLoader old = legacy();
        // null stands for the test's own loader with the NEW package; old stands for the legacy
        // jar with the OLD package.
        for (ClassLoader driver : new ClassLoader[] {null, old})
        {
            String at = driver == old ? OLD : NEW;
            Object people = make(driver, "com.mongodb.MongoNamespace", "shop.people");
            Object codec = make(driver, "org.bson.codecs.BsonDocumentCodec");
            Object connection = connection(driver, at);
            // getMore, kill-cursor and query protocols get fixed operation names in both drivers;
            // the namespace is read from the protocol.
            assertEquals(AT + "shop.people|GetMore", name(connection, make(driver, at + "GetMoreProtocol", people, 1L, 1, codec)));
            assertEquals(AT + "shop.people|Kill Cursor", name(connection, make(driver, at + "KillCursorProtocol", people, Arrays.asList(1L))));
            assertEquals(AT + "shop.people|Query", name(connection, make(driver, at + "QueryProtocol", people, 0, 1, bson(driver, "{}"), null, codec)));
        }
        Object connection = connection(null, NEW);
        Object people = new MongoNamespace("shop.people");
        // An object that is not a known protocol falls back to "Unknown Namespace" followed by its
        // simple class name.
        assertEquals(AT + "Unknown Namespace|MongoNamespace", name(connection, people));
        Object orders = new MongoNamespace("shop.orders");
        // Insert names the _class of the inserted document. The next line expects the same name as
        // a metric with one response.
        assertEquals(AT + "shop.orders|insert - com.acme.shop.Person", name(connection, make(null, NEW + "InsertProtocol", orders, true,
            new InsertRequest(BsonDocument.parse(PERSON)))));
        assertTrue(AGENT.metricsReport().contains(AT + "shop.orders|insert - com.acme.shop.Person:Responses Per Interval = 1"));
        // A command is named under database.$cmd by its first key and that key's value.
        assertEquals(AT + "shop.$cmd|count - people", name(connection, command("{count: 'people'}")));
        // A REPLACE update names the _class of the replacement document.
        assertEquals(AT + "shop.people|update - com.acme.shop.Person", name(connection, make(null, NEW + "UpdateProtocol", people, true,
            new UpdateRequest(new BsonDocument(), BsonDocument.parse(PERSON), WriteRequest.Type.REPLACE))));
        // A delete carries no document class, so its name is just "delete".
        assertEquals(AT + "shop.people|delete", name(connection, make(null, NEW + "DeleteProtocol", people, true, new DeleteRequest(new BsonDocument()))));

        connection = connection(old, OLD);
        people = make(old, "com.mongodb.MongoNamespace", "shop.people");
        // WriteConcern and the request types are taken from the old loader, since the old protocol
        // constructors take that loader's types.
        Object ok = old.loadClass("com.mongodb.WriteConcern").getField("ACKNOWLEDGED").get(null);
        Object insert = make(old, "com.mongodb.bulk.InsertRequest", bson(old, PERSON));
        Object update = Arrays.asList(make(old, "com.mongodb.bulk.UpdateRequest", bson(old, "{}"), bson(old, PERSON),
            old.loadClass("com.mongodb.bulk.WriteRequest$Type").getField("REPLACE").get(null)));
        Object delete = Arrays.asList(make(old, "com.mongodb.bulk.DeleteRequest", bson(old, "{}")));
        assertEquals(AT + "shop.$cmd|count - people", name(connection, make(old, OLD + "CommandProtocol", "shop", bson(old, "{count: 'people'}"),
            make(old, "com.mongodb.internal.validator.NoOpFieldNameValidator"), make(old, "org.bson.codecs.BsonDocumentCodec"))));
        String at = AT + "shop.people|";
        // Two inserts give each document's _class, joined by " - ".
        String two = at + "insert - com.acme.shop.Person - com.acme.shop.Person";
        // The old driver's command and non-command write protocols are expected to give the same
        // names.
        assertEquals(two, name(connection, make(old, OLD + "InsertCommandProtocol", people, true, ok, null, Arrays.asList(insert, insert))));
        assertEquals(at + "update - com.acme.shop.Person", name(connection, make(old, OLD + "UpdateCommandProtocol", people, true, ok, null, update)));
        assertEquals(at + "delete", name(connection, make(old, OLD + "DeleteCommandProtocol", people, true, ok, delete)));
        assertEquals(two, name(connection, make(old, OLD + "InsertProtocol", people, true, ok, Arrays.asList(insert, insert))));
        assertEquals(at + "update - com.acme.shop.Person", name(connection, make(old, OLD + "UpdateProtocol", people, true, ok, update)));
        assertEquals(at + "delete", name(connection, make(old, OLD + "DeleteProtocol", people, true, ok, delete)));
    }

    @Test
    public void missingCommandFieldsAndValues() throws Exception
    {
        Object connection = connection(null, NEW);
        // An empty command document has no first key, so it is named "Unknown Command".
        assertEquals(AT + "shop.$cmd|Unknown Command", name(connection, command("{}")));
        // The expected name carries the collection field's value rather than the getMore cursor
        // id.
        assertEquals(AT + "shop.$cmd|getMore - people", name(connection, command("{getMore: 42, collection: 'people'}")));
        // Without a collection field the first key's own value is used, here the number 1.
        assertEquals(AT + "shop.$cmd|ping - 1", name(connection, command("{ping: 1}")));
        // A pipeline update (BsonArray) has no document with _class and is named "Undefined
        // Object"; so are the $set update and the insert lacking _class below.
        Object pipeline = new UpdateRequest(new BsonDocument(), new BsonArray(), WriteRequest.Type.UPDATE);
        assertEquals(AT + "shop.people|update - Undefined Object", name(connection, make(null, NEW + "UpdateProtocol", new MongoNamespace("shop.people"), true, pipeline)));
        Object set = new UpdateRequest(new BsonDocument(), BsonDocument.parse("{$set: {name: 'Ann'}}"), WriteRequest.Type.UPDATE);
        assertEquals(AT + "shop.people|update - Undefined Object", name(connection, make(null, NEW + "UpdateProtocol", new MongoNamespace("shop.people"), true, set)));
        assertEquals(AT + "shop.people|insert - Undefined Object", name(connection, make(null, NEW + "InsertProtocol", new MongoNamespace("shop.people"), true,
            new InsertRequest(new BsonDocument()))));
        // When parameter 0 is not a connection, the pattern comes back with its placeholders
        // unresolved.
        assertEquals("Backends|{database}|{command}", new RepositoryAccessNameFormatter(AGENT)
            .INameFormatter_format("Backends|{database}|{command}", new InvocationData(null, command("{}"), new Object[] {"no connection"}, null)));
    }

    private static String operation(String name, Object... parameters)
    {
        // The frontend starts first and finishes last, so the template call is recorded inside a
        // completed transaction. The probe method is always "find"; names come from the pattern
        // alone.
        ProbeIdentification request = new ProbeIdentification("com.acme.shop.PeopleController", "list");
        ProbeIdentification probe = new ProbeIdentification(MongoTemplate.class.getName(), "find");
        BlamePointTracer frontend = new FrontendTracer(AGENT, new AttributeListing("Frontends|Apps|Shop", null), request, null);
        BlamePointTracer tracer = new MongoDBContentTracer(AGENT,
            new AttributeListing("Backends|Spring Mongo|" + name, MongoOperationsFormatter.class.getName()), probe, null);
        InvocationData outer = new InvocationData(request, null, new Object[0], null);
        InvocationData data = new InvocationData(probe, TEMPLATE, parameters, null);
        frontend.ITracer_startTrace(0, outer);
        tracer.ITracer_startTrace(0, data);
        tracer.ITracer_finishTrace(0, data);
        frontend.ITracer_finishTrace(0, outer);
        // Returns the text of transactions ended since the last take; tests search it for the
        // resolved path followed by a newline.
        return AGENT.takeEndedTransactions();
    }

    private static String name(Object connection, Object protocol)
    {
        // The protocol is the traced instance and the connection is parameter 0, from which
        // {database} is read; the pattern is then resolved against the same data.
        ProbeIdentification probe = new ProbeIdentification(protocol.getClass().getName(), "execute");
        BlamePointTracer tracer = new MongoDBContentTracer(AGENT, new AttributeListing("Backends|MongoDB|{database}|{namespace}|{command}",
            RepositoryAccessNameFormatter.class.getName()), probe, null);
        InvocationData data = new InvocationData(probe, protocol, new Object[] {connection}, null);
        tracer.ITracer_startTrace(0, data);
        tracer.ITracer_finishTrace(0, data);
        return tracer.formatParameterizedName(data);
    }

    private static Object command(String json) throws Exception
    {
        // The newer driver's command protocol for database "shop", built with primary read
        // preference.
        return make(null, NEW + "CommandProtocolImpl", "shop", BsonDocument.parse(json), new com.mongodb.internal.validator.NoOpFieldNameValidator(),
            com.mongodb.ReadPreference.primary(), new org.bson.codecs.BsonDocumentCodec());
    }

    /** The older driver (com.mongodb.connection protocols) in a class loader of its own. */
    private static ClassLoader legacy() throws Exception
    {
        // With parent null only bootstrap classes are shared, so the jar named by the
        // legacy.driver system property supplies its own com.mongodb and org.bson classes.
        return new URLClassLoader(new URL[] {new File(System.getProperty("legacy.driver")).toURI().toURL()}, null);
    }

    /** A live server's connection: a proxy of the driver's interface answering the driver's own description. */
    private static Object connection(ClassLoader driver, String at) throws Exception
    {
        // The server identity is built from the driver's own classes.
        Object server = make(driver, "com.mongodb.connection.ServerId", make(driver, "com.mongodb.connection.ClusterId"),
            make(driver, "com.mongodb.ServerAddress", "db1.example", 27017));
        Object description = make(driver, "com.mongodb.connection.ConnectionDescription", server);
        Class<?> type = load(driver, at + "InternalConnection");
        // The interface is loaded from the driver's loader. Every method answers with the
        // description, so only calls expecting a ConnectionDescription get a usable result.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, arguments) -> description);
    }

    private static Object bson(ClassLoader driver, String json) throws Exception
    {
        // BsonDocument.parse is called through reflection so the document belongs to the given
        // loader.
        return load(driver, "org.bson.BsonDocument").getMethod("parse", String.class).invoke(null, json);
    }

    /** Driver classes of the given loader (null: the test's own), by reflection where not public. */
    private static Object make(ClassLoader driver, String name, Object... arguments) throws Exception
    {
        // getDeclaredConstructors has no fixed order, and a class may have several constructors
        // with the same arity, so each candidate is tried.
        for (Constructor<?> constructor : load(driver, name).getDeclaredConstructors())
        {
            if (constructor.getParameterTypes().length == arguments.length)
            {
                constructor.setAccessible(true);
                try
                {
                    // A mismatched argument type makes newInstance throw IllegalArgumentException,
                    // and the loop moves on. Exceptions thrown by a constructor body arrive as
                    // InvocationTargetException and propagate.
                    return constructor.newInstance(arguments);
                }
                catch (IllegalArgumentException e)
                {
                    // another constructor with as many parameters
                }
            }
        }
        // Reached when no constructor of that arity accepted the arguments.
        throw new NoSuchMethodException(name);
    }

    private static Class<?> load(ClassLoader driver, String name) throws Exception
    {
        // Class.forName here resolves through this test class's own loader.
        return driver == null ? Class.forName(name) : driver.loadClass(name);
    }
}
