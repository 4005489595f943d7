/*
 * Checks the metric names the tracers give by driving MongoDBContentTracer by hand, with no
 * database. operation() nests a MongoTemplate hit in a frontend transaction and returns the
 * transactions ended since its previous call. name() traces one driver protocol with a proxy
 * connection and returns the formatted name. All tests share one Agent, its clamp hot property and
 * MongoOperationsFormatter.metricPaths. So the clamp test restores its setting in finally, and the
 * counter checks expect exactly one response for names that only one call makes. Protocol objects
 * come from make(), by reflection.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoNamespace;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.bulk.DeleteRequest;
import com.mongodb.bulk.InsertRequest;
import com.mongodb.bulk.UpdateRequest;
import com.mongodb.bulk.WriteRequest;
import com.mongodb.connection.ClusterId;
import com.mongodb.connection.ConnectionDescription;
import com.mongodb.connection.ServerId;
import com.mongodb.internal.validator.NoOpFieldNameValidator;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.codecs.BsonDocumentCodec;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MongoNamesTest
{
    /**
     * Shared by every test, so metrics and paths made by one test stay visible to the others.
     */
    private static final Agent AGENT = Agent.getInstance();
    /**
     * Never queried: it is only the probed object, and the 50 ms server selection keeps server
     * selection short.
     */
    private static final MongoTemplate TEMPLATE = new MongoTemplate(new MongoClient(new ServerAddress("localhost"),
        MongoClientOptions.builder().serverSelectionTimeout(50).build()), "shop");
    /**
     * Expected prefix of protocol names: {database} comes from the proxy connection's server
     * address, db1.example:27017.
     */
    private static final String AT = "Backends|MongoDB|MongoDB on db1.example at 27017|";
    private static final MongoNamespace PEOPLE = new MongoNamespace("shop.people");
    /**
     * The _class value is what the write names show after insert - or update -.
     */
    private static final BsonDocument PERSON = BsonDocument.parse("{_class: 'com.acme.shop.Person'}");
    private static final WriteConcern OK = WriteConcern.ACKNOWLEDGED;

    @Test
    public void operationNamesOfTemplateCalls()
    {
        Query query = new Query(Criteria.where("name").is("Ann")).addCriteria(Criteria.where("age").gt(30));
        // operation() always uses the probe method find, so the name template alone decides the
        // path; {database} is expected to become Mongo DB.
        operation("{database}|find|{query-zero}|{class-1}", query, Document.class);
        // Checked in the metrics rather than the transaction: the counter for the full name shows
        // exactly this one hit.
        assertTrue(AGENT.metricsReport().contains("Backends|Spring Mongo|Mongo DB|find|Criteria-name age|org.bson.Document:Responses Per Interval = 1"));
        assertTrue(operation("insert|{object-class-zero}", new Document()).contains("|insert|org.bson.Document\n"));
        // {0} prints the Class with toString, giving class org.bson.Document, while {class-zero}
        // gives its name. The | in people|old becomes _, so a value cannot add a path segment.
        assertTrue(operation("findAll|{class-zero}|{0}|{1}", Document.class, "people|old")
            .contains("|findAll|org.bson.Document|class org.bson.Document|people_old\n"));
        // An empty Query, and on the next line a parameter 0 that is no Query at all, both render
        // as No Criteria.
        assertTrue(operation("find|{query-zero}", new Query()).contains("|find|No Criteria\n"));
        assertTrue(operation("count|{query-zero}", "people").contains("|count|No Criteria\n"));
    }

    @Test
    public void clampFoldsNewPathsOnceReached()
    {
        String key = MongoClampConfiguration.kSpringMongoClampHotPropertyKey;
        // Made before the clamp is raised, so it counts among the known paths.
        operation("clamp|known");
        // The clamp is set to the current path count plus 2, so exactly two new paths fit: a and b
        // keep their names and c folds into default.
        AGENT.changeHotProperty(key, String.valueOf(MongoOperationsFormatter.metricPaths.size() + 2));
        try
        {
            assertTrue(operation("clamp|a").contains("|clamp|a\n"));
            assertTrue(operation("clamp|b").contains("|clamp|b\n"));
            assertTrue(operation("clamp|c").contains("  Backends|Spring Mongo|default\n"));
            // A path made before the clamp filled keeps its name.
            assertTrue(operation("clamp|known").contains("|clamp|known\n"));
            // Called on the formatter directly with a pattern not seen before and no parameters,
            // the full clamp gives default.
            assertEquals("default", new MongoOperationsFormatter(AGENT).INameFormatter_format("Spring Mongo",
                new InvocationData(null, TEMPLATE, new Object[0], null)));
            // A negative clamp is expected to fold a new path as well.
            AGENT.changeHotProperty(key, "-1");
            assertTrue(operation("clamp|d").contains("  Backends|Spring Mongo|default\n"));
        }
        finally
        {
            // Restored whatever happens, because the hot property is process-wide and would
            // otherwise clamp the names in later tests.
            AGENT.changeHotProperty(key, "20");
        }
    }

    @Test
    public void protocolNamesOfEveryKnownClass() throws Exception
    {
        BsonDocumentCodec codec = new BsonDocumentCodec();
        InsertRequest insert = new InsertRequest(PERSON);
        Object update = Arrays.asList(new UpdateRequest(new BsonDocument(), PERSON, WriteRequest.Type.REPLACE));
        Object delete = Arrays.asList(new DeleteRequest(new BsonDocument()));
        Object orders = new MongoNamespace("shop.orders");
        // The write's name takes the collection from the protocol's namespace and the type from
        // the document's _class field.
        assertEquals(AT + "shop.orders|insert - com.acme.shop.Person", name(make("InsertCommandProtocol", orders, true, OK, null, Arrays.asList(insert))));
        // Only this call makes that name, so its counter must be exactly 1.
        assertTrue(AGENT.metricsReport().contains(AT + "shop.orders|insert - com.acme.shop.Person:Responses Per Interval = 1"));
        // A command is named against the database's $cmd namespace, with its first field and
        // value: count - people.
        assertEquals(AT + "shop.$cmd|count - people",
            name(make("CommandProtocol", "shop", BsonDocument.parse("{count: 'people'}"), new NoOpFieldNameValidator(), codec)));
        assertEquals(AT + "shop.people|GetMore", name(make("GetMoreProtocol", PEOPLE, 1L, 1, codec)));
        assertEquals(AT + "shop.people|Kill Cursor", name(make("KillCursorProtocol", PEOPLE, Arrays.asList(1L))));
        assertEquals(AT + "shop.people|Query", name(make("QueryProtocol", PEOPLE, 0, 1, new BsonDocument(), null, codec)));
        assertEquals(AT + "shop.people|update - com.acme.shop.Person", name(make("UpdateCommandProtocol", PEOPLE, true, OK, null, update)));
        // Deletes are named by the operation alone, without a document class.
        assertEquals(AT + "shop.people|delete", name(make("DeleteCommandProtocol", PEOPLE, true, OK, delete)));
        assertEquals(AT + "shop.people|insert - com.acme.shop.Person", name(make("InsertProtocol", PEOPLE, true, OK, Arrays.asList(insert))));
        assertEquals(AT + "shop.people|update - com.acme.shop.Person", name(make("UpdateProtocol", PEOPLE, true, OK, update)));
        assertEquals(AT + "shop.people|delete", name(make("DeleteProtocol", PEOPLE, true, OK, delete)));
        // An object that is not a known protocol class gives Unknown Namespace and its simple
        // class name.
        assertEquals(AT + "Unknown Namespace|MongoNamespace", name(PEOPLE));
    }

    @Test
    public void missingCommandFieldsAndValues() throws Exception
    {
        Object ping = make("CommandProtocol", "shop", BsonDocument.parse("{ping: 1}"), new NoOpFieldNameValidator(), new BsonDocumentCodec());
        // With ping: 1 the command placeholder stays as {command} in the name, unlike with count:
        // 'people'.
        assertEquals(AT + "shop.$cmd|{command}", name(ping));
        // When parameter 0 is not a connection, here a String, the formatter returns the pattern
        // unchanged, every placeholder included.
        assertEquals("Backends|{database}|{command}", new RepositoryAccessNameFormatter(AGENT)
            .INameFormatter_format("Backends|{database}|{command}", new InvocationData(null, ping, new Object[] {"no connection"}, null)));
    }

    private static String operation(String name, Object... parameters)
    {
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
        // Returns only the transactions ended since the previous call, so each assertion sees just
        // this request.
        return AGENT.takeEndedTransactions();
    }

    private static String name(Object protocol) throws Exception
    {
        ProbeIdentification probe = new ProbeIdentification(protocol.getClass().getName(), "execute");
        BlamePointTracer tracer = new MongoDBContentTracer(AGENT, new AttributeListing("Backends|MongoDB|{database}|{namespace}|{command}",
            RepositoryAccessNameFormatter.class.getName()), probe, null);
        InvocationData data = new InvocationData(probe, protocol, new Object[] {connection()}, null);
        tracer.ITracer_startTrace(0, data);
        tracer.ITracer_finishTrace(0, data);
        // Formatted again from the same invocation data after the trace; the first protocol
        // assertion shows this same name in the metrics.
        return tracer.formatParameterizedName(data);
    }

    /** A live server's connection: a proxy of the driver's interface answering the driver's own description. */
    private static Object connection() throws Exception
    {
        Object description = new ConnectionDescription(new ServerId(new ClusterId(), new ServerAddress("db1.example", 27017)));
        Class<?> type = Class.forName("com.mongodb.connection.InternalConnection");
        // Answers the description to every method, toString and equals included, unlike
        // MongoExample's proxy, which throws for every method but getDescription.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, arguments) -> description);
    }

    /** The driver's protocol classes are not public: made by reflection. */
    private static Object make(String name, Object... arguments) throws Exception
    {
        // Takes the first constructor with as many parameters, in unspecified order. A type
        // mismatch throws IllegalArgumentException out of the test instead of trying another
        // constructor.
        for (Constructor<?> constructor : Class.forName("com.mongodb.connection." + name).getDeclaredConstructors())
        {
            if (constructor.getParameterTypes().length == arguments.length)
            {
                constructor.setAccessible(true);
                return constructor.newInstance(arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
