/*
 * Fills {database}, {namespace} and {command} placeholders in a metric name for a Mongo command
 * protocol call. The host and port come through reflection on the first argument's connection
 * description. Namespace and command come from a CommandAnalyzer that CommandFactory chooses by
 * the protocol object's class. All steps share one try block, so the first exception stops further
 * substitution. Placeholders already replaced keep their values, and later placeholders stay as
 * literal text.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;

/**
 * This class formats the metric naming for the Spring Mongo probes
 */
public class RepositoryAccessNameFormatter implements INameFormatter {

    private IAgent agent;

    public RepositoryAccessNameFormatter(IAgent agent){
        this.agent = agent;
    }

    public String INameFormatter_format(String name, InvocationData data) {

        // A new module is created on every call and is used only to tag error and debug output.
        Module module = new Module("SpringMongo");

        Object commandProtocol = data.getInvocationObject();

        try {
            // Argument 0 is read even when the name has no {database} placeholder. An exception
            // here skips all substitution.
            Object connection = data.getInvocationParameterAsObject(0);

            if (name.contains("{database}")) {
                // connection.getDescription().getServerAddress().getHost()
                // connection.getDescription().getServerAddress().getPort()
                Object connectionDescription = ReflectionUtils.invokeMethodOnObject(connection,
                        "getDescription", true, agent.IAgent_getModuleFeedback());
                Object serverAddress = ReflectionUtils.invokeMethodOnObject(connectionDescription,
                        "getServerAddress",
                        true, agent.IAgent_getModuleFeedback());
                String dbHost = (String) ReflectionUtils.invokeMethodOnObject(serverAddress,
                        "getHost", true, agent.IAgent_getModuleFeedback());
                Integer dbPort = (Integer) ReflectionUtils.invokeMethodOnObject(serverAddress,
                        "getPort", true, agent.IAgent_getModuleFeedback());
                // For host h and port 27017, this builds "MongoDB on h at 27017". A null port
                // throws NullPointerException, which is caught below and leaves later placeholders
                // unreplaced.
                StringBuilder dbName = new StringBuilder();
                dbName.append("MongoDB on ");
                dbName.append(dbHost);
                dbName.append(" at ");
                dbName.append(dbPort.toString());
                name = name.replace("{database}",
                        ReflectionUtils.formatToBeResourceSafe(dbName.toString()));
            }

            if (name.contains("{namespace}")) {

                // The analyzer is looked up separately for {namespace} and for {command}. Each
                // lookup uses the class of the invocation target.
                CommandAnalyzer commandAnalyzer = CommandFactory
                        .getCommandAnalyzer(commandProtocol.getClass());
                String namespace = commandAnalyzer
                        .getNamespace(commandProtocol);

                name = name.replace("{namespace}",
                        ReflectionUtils.formatToBeResourceSafe(namespace.toString()));

            }

            if (name.contains("{command}")) {
                CommandAnalyzer commandAnalyzer = CommandFactory
                        .getCommandAnalyzer(commandProtocol.getClass());
                String command = commandAnalyzer.getCommand(commandProtocol, agent);

                name = name.replace("{command}",
                        ReflectionUtils.formatToBeResourceSafe(command));
            }
        } catch (Exception e) {
            // The error is logged at error level with the message, and the full stack trace is
            // logged only at debug level.
            agent.IAgent_getModuleFeedback().error(module,
                    "Error analyzing MongoDB: " + e.getMessage());
            agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
        }

        // On failure, this returns the name as far as substitution got, not the original template.
        return name;
    }
}
