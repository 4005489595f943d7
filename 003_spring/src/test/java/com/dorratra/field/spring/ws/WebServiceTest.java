/*
 * Checks the name formatters for Spring Web Services, HTTP invoker remoting and REST calls, and
 * the error, fault and blame-point tracers that use them. SOAP requests carrying a placeOrder
 * element in namespace urn:example:orders are built with both the SAAJ and Axiom factories. The
 * formatters resolve {servicename}, {namespace} and {operationname} from a MessageContext or
 * SoapMessage at the parameter index each expects. Tracers run inside a frontend transaction on
 * the shared agent, and the ended transaction text and metrics report are compared; the last test
 * checks that found names are stored on the InvocationData and reused.
 */
package com.dorratra.field.spring.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.URI;
import java.util.Locale;

import javax.xml.transform.TransformerFactory;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.remoting.httpinvoker.HttpInvokerClientInterceptor;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.ws.context.DefaultMessageContext;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.SoapMessageFactory;
import org.springframework.ws.soap.axiom.AxiomSoapMessageFactory;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.springframework.xml.transform.StringSource;

import com.dorratra.field.spring.ws.nameformatter.SpringClientFormatter;
import com.dorratra.field.spring.ws.nameformatter.SpringRestNameFormatter;
import com.dorratra.field.spring.ws.nameformatter.SpringWSErrorNameFormatter;
import com.dorratra.field.spring.ws.nameformatter.SpringWsClientNameFormatter;
import com.dorratra.field.spring.ws.nameformatter.SpringWsFaultNameFormatter;
import com.dorratra.field.spring.ws.nameformatter.SpringWsServerNameFormatter;
import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;

public class WebServiceTest
{
    /**
     * Template with all three placeholders; the service name comes out as UnknownService for every
     * message built here.
     */
    private static final String ALL = "{servicename}|{namespace}|{operationname}";
    private static final String NAMES = "{namespace}|{operationname}";
    private static final String SERVER = SpringWsServerNameFormatter.class.getName();
    private final Agent agent = Agent.getInstance();
    /**
     * Starts and ends the transaction in which the tracers of the error and blame-point tests
     * record.
     */
    private final FrontendTracer frontend = new FrontendTracer(agent, new AttributeListing("Frontends|Apps|Shop", null), null, null);
    private final InvocationData shop = data("checkout", null);

    /**
     * Builds an empty message from the factory and copies the payload into its body through an
     * identity transform.
     */
    private static SoapMessage request(SoapMessageFactory factory) throws Exception
    {
        SoapMessage message = (SoapMessage) factory.createWebServiceMessage();
        TransformerFactory.newInstance().newTransformer().transform(
            new StringSource("<o:placeOrder xmlns:o=\"urn:example:orders\"><o:item>pen</o:item></o:placeOrder>"), message.getPayloadResult());
        return message;
    }

    /**
     * The SAAJ factory creates its message factory in afterPropertiesSet, so that is called before
     * use; the Axiom factory is used without it.
     */
    private static SaajSoapMessageFactory saaj() throws Exception
    {
        SaajSoapMessageFactory saaj = new SaajSoapMessageFactory();
        saaj.afterPropertiesSet();
        return saaj;
    }

    private static InvocationData data(String method, Throwable thrown, Object... parameters)
    {
        // Probe data with no probed object; parameters keep their positions, so null entries hold
        // the following ones at the index a formatter reads.
        return new InvocationData(new ProbeIdentification("org.springframework.ws.Probed", method), null, parameters, thrown);
    }

    private static String format(INameFormatter formatter, String template, Object... parameters)
    {
        return formatter.INameFormatter_format(template, data("call", null, parameters));
    }

    private void fire(ASingleInstanceTracerFactoryHC tracer, InvocationData data)
    {
        // Slot 1, since the frontend tracer uses slot 0 in the same transaction.
        tracer.ITracer_startTrace(1, data);
        tracer.ITracer_finishTrace(1, data);
    }

    private AttributeListing listing(String template, Class<?> formatter, String... parameters)
    {
        // The formatter class is passed by name; the extra strings are passed on unchanged, as
        // with the summary TRUE pair below.
        return new AttributeListing(template, formatter.getName(), parameters);
    }

    @Test
    public void formattersNameSoapRemotingAndRestCalls() throws Exception
    {
        // Namespace urn:example:orders becomes urn_example_orders, the operation is the payload
        // element's local name, and no service name is found.
        String name = "UnknownService|urn_example_orders|placeOrder";
        SaajSoapMessageFactory saaj = saaj();
        for (SoapMessageFactory factory : new SoapMessageFactory[] { saaj, new AxiomSoapMessageFactory() })
        {
            SoapMessage message = request(factory);
            MessageContext context = new DefaultMessageContext(message, factory);
            // The server formatter reads the context at parameter 0; the client and error
            // formatters read the message at parameter 1, and the fault formatter reads the
            // context at parameter 1.
            assertEquals(name, format(new SpringWsServerNameFormatter(agent), ALL, context));
            assertEquals(name, format(new SpringWsClientNameFormatter(agent), ALL, null, message));
            assertEquals(name, format(new SpringWSErrorNameFormatter(agent), ALL, null, message));
            assertEquals(name, format(new SpringWsFaultNameFormatter(agent), ALL, null, context));
        }
        // An indented request as read from the wire: the first child of its body is white space.
        String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>\n  "
            + "<o:placeOrder xmlns:o=\"urn:example:orders\"/>\n</s:Body></s:Envelope>";
        // Parsed from bytes, so white space text precedes the element, yet the same names are
        // found.
        assertEquals(name, format(new SpringWsClientNameFormatter(agent), ALL, null,
            saaj.createWebServiceMessage(new ByteArrayInputStream(envelope.getBytes("UTF-8")))));
        // A parameter that is no message gives UnknownService for both service and namespace and
        // UnknownOperationName.
        assertEquals("UnknownService|UnknownService|UnknownOperationName", format(new SpringWsClientNameFormatter(agent), ALL, null, "text"));

        HttpInvokerClientInterceptor remote = new HttpInvokerClientInterceptor();
        // Surrounding spaces are trimmed and colons become underscores; the operation is the
        // remote invocation's method name.
        remote.setServiceUrl(" http://billing:8080/remoting/InvoiceService ");
        RemoteInvocation invocation = new RemoteInvocation("sendInvoice", new Class<?>[] { String.class }, new Object[] { "42" });
        assertEquals("http_//billing_8080/remoting/InvoiceService|sendInvoice", format(new SpringClientFormatter(agent), NAMES, remote, invocation));
        // Without a RemoteInvocation parameter both parts fall back to default.
        assertEquals("default|default", format(new SpringClientFormatter(agent), NAMES, remote));

        SpringRestNameFormatter rest = new SpringRestNameFormatter(agent);
        // The expected REST names keep scheme, host and port with colons as underscores, at most
        // the first two path segments and no query, with the HTTP method as operation:
        // /api/stock/4711/reservations?full=true gives /api/stock.
        assertEquals("http_//stock_8080/api/stock|GET",
            format(rest, NAMES, URI.create("http://stock:8080/api/stock/4711/reservations?full=true"), HttpMethod.GET));
        assertEquals("http_//10.20.30.40_8080/api/orders|GET",
            format(rest, NAMES, URI.create("http://10.20.30.40:8080/api/orders/77"), HttpMethod.GET));
        // A relative URI also keeps only its first two segments: /api/stores/postcode/10115 gives
        // /api/stores.
        assertEquals("/api/stores|POST", format(rest, NAMES, URI.create("/api/stores/postcode/10115"), HttpMethod.POST));
        // A null HTTP method gives UnknownOperationName.
        assertEquals("/v2/5|UnknownOperationName", format(rest, NAMES, URI.create("/v2/5"), null));
        // A path of one numeric segment gives no service name.
        assertEquals("UnknownService|DELETE", format(rest, NAMES, URI.create("/12"), HttpMethod.DELETE));
    }

    @Test
    public void errorTracersRecordSnapshotsBoundaryErrorsAndCounts() throws Exception
    {
        SaajSoapMessageFactory saaj = saaj();
        SoapMessage request = request(saaj);
        MessageContext context = new DefaultMessageContext(request, saaj);
        // Same kind of request, but its response body now carries a server fault with the string
        // Out of stock.
        MessageContext faulted = new DefaultMessageContext(request(saaj), saaj);
        ((SoapMessage) faulted.getResponse()).getSoapBody().addServerOrReceiverFault("Out of stock", Locale.ENGLISH);
        Exception refused = new ConnectException("Connection refused");
        frontend.ITracer_startTrace(0, shop);
        AttributeListing errors = listing("WS|{operationname}:Errors", SpringWSErrorNameFormatter.class);
        // Client tracer on a sendRequest that threw: records a snapshot with the exception message
        // and counts an error.
        fire(new SpringWSCliExcErrorTracer(agent, errors, null, null), data("sendRequest", refused, null, request));
        // Second tracer with the summary TRUE parameters on the same failed call; its effect shows
        // only in the counts checked below.
        fire(new SpringWSCliExcErrorTracer(agent, listing("WS|{operationname}:Errors", SpringWSErrorNameFormatter.class, "summary", "TRUE"), null, null),
            data("sendRequest", refused, null, request));
        // No throwable, so nothing is recorded and the error count stays at 2.
        fire(new SpringWSCliExcErrorTracer(agent, errors, null, null), data("sendRequest", null, null, request));
        fire(new SpringWsFaultTracer(agent, listing("WS|{operationname}:Faults", SpringWsFaultNameFormatter.class), null, null),
            data("handleFault", null, null, context));
        SpringWsServerExceptionTracer exceptions = new SpringWsServerExceptionTracer(agent, listing("WS|{operationname}:Exceptions", SpringWsServerNameFormatter.class), null, null);
        // The resolved exception is parameter 2; with null at that index, as in the next call,
        // nothing is recorded.
        fire(exceptions, data("resolveException", null, context, null, new IllegalStateException("Out of stock")));
        fire(exceptions, data("resolveException", null, context, null, null));
        SpringWsServerFaultTracer faults = new SpringWsServerFaultTracer(agent, listing("WS|{operationname}:Server Faults", SpringWsServerNameFormatter.class), null, null);
        // Only the context whose response holds a fault produces a snapshot; the plain context
        // below does not.
        fire(faults, data("receive", null, faulted));
        fire(faults, data("receive", null, context));
        frontend.ITracer_finishTrace(0, shop);
        String transaction = agent.takeEndedTransactions();
        // Four snapshots but five boundary errors: the summary call counts as an error and a
        // boundary error, yet adds no snapshot.
        assertTrue(transaction, transaction.endsWith("  Error snapshots: [Web Service Exception at WS|placeOrder:Connection refused, "
            + "SOAP Fault: On WS|placeOrder, SOAP Fault: ON WS|placeOrder:Out of stock, SOAP Fault: ON WS|placeOrder:Out of stock]\n"
            + "  Boundary errors: 5\n"));
        String metrics = agent.metricsReport();
        for (String count : new String[] { "Errors = 2", "Faults = 1", "Exceptions = 1", "Server Faults = 1" })
        {
            // Each count sits under the metric name from its tracer's template, every one
            // resolving to placeOrder.
            assertTrue(metrics, metrics.contains("WS|placeOrder:" + count + "\n"));
        }
    }

    @Test
    public void blamePointAddsServiceNamespaceAndOperation() throws Exception
    {
        AxiomSoapMessageFactory axiom = new AxiomSoapMessageFactory();
        MessageContext context = new DefaultMessageContext(request(axiom), axiom);
        frontend.ITracer_startTrace(0, shop);
        // Receive blame point: the formatted name, with the service, namespace and operation
        // recorded as attributes.
        fire(new SpringWebServiceBlamePointTracer(agent, listing("WS|" + ALL, SpringWsServerNameFormatter.class), null, null), data("receive", null, context));
        // For the dispatch blame point the expected attributes hold the probe method name dispatch
        // as operationname, not the payload's placeOrder.
        fire(new SpringWebServiceBlamePointTracer(agent, listing("WS|{namespace}", SpringWsServerNameFormatter.class), null, null), data("dispatch", null, context));
        frontend.ITracer_finishTrace(0, shop);
        String transaction = agent.takeEndedTransactions();
        assertTrue(transaction, transaction.contains("\n  WS|UnknownService|urn_example_orders|placeOrder "
            + "{service=UnknownService, namespace=urn_example_orders, operationname=placeOrder}\n"
            + "  WS|urn_example_orders {namespace=urn_example_orders, operationname=dispatch}\n"));
    }

    @Test
    public void namesAreCachedOnTheInvocationAndUnknownOnesLookedUpAgain() throws Exception
    {
        SaajSoapMessageFactory saaj = saaj();
        SoapMessage message = request(saaj);
        // Found by the server formatter (parameter 0), then reused where parameter 1 is no message.
        InvocationData data = data("call", null, new DefaultMessageContext(message, saaj), "text");
        assertEquals("urn_example_orders|placeOrder", new SpringWsServerNameFormatter(agent).INameFormatter_format(NAMES, data));
        // The found namespace is stored on the invocation under this key.
        assertEquals("urn_example_orders", data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey"));
        assertEquals("urn_example_orders|placeOrder", new SpringWsClientNameFormatter(agent).INameFormatter_format(NAMES, data));
        // Unknown names are cached too, but the next formatter looks them up again.
        data = data("call", null, "text", message);
        // Nothing usable at parameter 0, so the server formatter yields the unknown names.
        assertEquals("UnknownService|UnknownOperationName", new SpringWsServerNameFormatter(agent).INameFormatter_format(NAMES, data));
        // The message at parameter 1 gives the real names.
        assertEquals("urn_example_orders|placeOrder", new SpringWsClientNameFormatter(agent).INameFormatter_format(NAMES, data));
    }
}
