/*
 * Fills {database}, {namespace} and {command} in metric names for calls on driver protocol
 * objects. The invoked object is the protocol and argument 0 is the connection. Namespace and
 * command come from the analyzer CommandFactory picks for the protocol's class, and the three
 * steps run in that order inside one try.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;

public class RepositoryAccessNameFormatter implements INameFormatter {

    private IAgent agent;

    public RepositoryAccessNameFormatter(final IAgent agent) {
        this.agent = agent;
    }

    /**
     * Fills the placeholders of the given metric name format
     */
    @Override
    public String INameFormatter_format(String name, InvocationData invocationData) {
        // A new module is made per call; it only tags the error and debug output below.
        final Module module = new Module("SpringMongo");
        Object commandProtocol = invocationData.getInvocationObject();
        try {
            Object connection = invocationData.getInvocationParameterAsObject(0);

            if (name.contains("{database}")) {
                // Host and port come from the connection's description, so db1 and 27017 give
                // Mongo DB on db1 at 27017, made resource safe before insertion.
                Object connectionDescription = ReflectionUtils.invokeMethodOnObject(connection, "getDescription", true, agent.IAgent_getModuleFeedback());
                Object serverAddress = ReflectionUtils.invokeMethodOnObject(connectionDescription, "getServerAddress", true, agent.IAgent_getModuleFeedback());
                String dbHost = (String) ReflectionUtils.invokeMethodOnObject(serverAddress, "getHost", true, agent.IAgent_getModuleFeedback());
                Integer dbPort = (Integer) ReflectionUtils.invokeMethodOnObject(serverAddress, "getPort", true, agent.IAgent_getModuleFeedback());
                StringBuilder dbName = new StringBuilder();
                dbName.append("Mongo DB on ");
                dbName.append(dbHost);
                dbName.append(" at ");
                dbName.append(dbPort.toString());
                name = name.replace("{database}", ReflectionUtils.formatToBeResourceSafe(dbName.toString()));
            }

            if (name.contains("{namespace}")) {
                // Resolved separately for each placeholder, but the factory returns the same
                // shared instance both times.
                CommandAnalyzer commandAnalyzer = CommandFactory.getCommandAnalyzer(commandProtocol.getClass());
                String namespace = commandAnalyzer.getNamespace(commandProtocol);
                name = name.replace("{namespace}", ReflectionUtils.formatToBeResourceSafe(namespace.toString()));

            }
            if (name.contains("{command}")) {
                CommandAnalyzer commandAnalyzer = CommandFactory.getCommandAnalyzer(commandProtocol.getClass());
                String command = commandAnalyzer.getCommand(commandProtocol, agent);
                name = name.replace("{command}", ReflectionUtils.formatToBeResourceSafe(command));

            }
        } catch (Exception e) {
            // Any failure stops the remaining steps and returns the name as built so far. If the
            // namespace lookup throws on {database}|{namespace}|{command}, the host is filled but
            // {namespace} and {command} stay literal.
            agent.IAgent_getModuleFeedback().error(module, "Error analyzing MongoDB: " + e.getMessage());
            agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
         }
        return name;
    }
}
