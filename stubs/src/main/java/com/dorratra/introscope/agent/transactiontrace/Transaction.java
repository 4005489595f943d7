// Stand-in for the agent's transaction tracing: one transaction per thread, from the start of its
// frontend to its finish, with the components on its blame stack. An ended transaction is printed.
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Transaction
{
    private static final AtomicLong numbers = new AtomicLong();
    private static final ThreadLocal<Transaction> current = new ThreadLocal<Transaction>();
    private static final List<String> ended = new ArrayList<String>();

    public final String correlationId = "Agent:" + numbers.incrementAndGet();
    public final Deque<Component> stack = new ArrayDeque<Component>();
    public final Map<String, String> rootParameters = new LinkedHashMap<String, String>();
    public final List<String> incomingCorrelationIds = new ArrayList<String>();
    public final List<String> outgoingCorrelationIds = new ArrayList<String>();
    public final List<String> errorSnapshots = new ArrayList<String>();
    public int boundaryErrors;
    private final List<Component> components = new ArrayList<Component>();
    private final String thread = Thread.currentThread().getName();

    public static Transaction current()
    {
        return current.get();
    }

    public static Transaction begin()
    {
        Transaction transaction = new Transaction();
        current.set(transaction);
        return transaction;
    }

    /** A component entered on this thread: on the blame stack when a transaction runs. */
    public static Component enter(String name)
    {
        Component component = new Component(name);
        Transaction transaction = current();
        if (transaction != null)
        {
            transaction.components.add(component);
            transaction.stack.push(component);
        }
        return component;
    }

    public static void leave(Component component)
    {
        Transaction transaction = current();
        if (transaction != null)
        {
            transaction.stack.remove(component);
        }
    }

    /** Whether the component is the frontend that began this transaction. */
    public boolean began(Component component)
    {
        return !components.isEmpty() && components.get(0) == component;
    }

    public void end()
    {
        current.remove();
        StringBuilder text = new StringBuilder("Transaction ").append(correlationId).append(" on thread ")
            .append(thread).append('\n');
        for (Component component : components)
        {
            text.append("  ").append(component.name);
            if (!component.parameters.isEmpty())
            {
                text.append(' ').append(component.parameters);
            }
            text.append('\n');
        }
        line(text, "Root parameters", rootParameters.isEmpty() ? null : rootParameters);
        line(text, "Incoming correlation ids", incomingCorrelationIds.isEmpty() ? null : incomingCorrelationIds);
        line(text, "Outgoing correlation ids", outgoingCorrelationIds.isEmpty() ? null : outgoingCorrelationIds);
        line(text, "Error snapshots", errorSnapshots.isEmpty() ? null : errorSnapshots);
        line(text, "Boundary errors", boundaryErrors == 0 ? null : boundaryErrors);
        System.out.print(text);
        synchronized (ended)
        {
            ended.add(text.toString());
        }
    }

    private static void line(StringBuilder text, String title, Object value)
    {
        if (value != null)
        {
            text.append("  ").append(title).append(": ").append(value).append('\n');
        }
    }

    public static String takeEnded()
    {
        synchronized (ended)
        {
            StringBuilder text = new StringBuilder();
            for (String transaction : ended)
            {
                text.append(transaction);
            }
            ended.clear();
            return text.toString();
        }
    }

    /** A frontend, blame point or backend of a transaction, with its parameters. */
    public static class Component implements ITransactionElement
    {
        public String name;
        public final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        public final long started = System.currentTimeMillis();

        Component(String name)
        {
            this.name = name;
        }
    }
}
