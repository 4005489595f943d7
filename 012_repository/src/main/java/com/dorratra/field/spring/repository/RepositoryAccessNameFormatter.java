/*
 * Names a MongoDB wire-protocol call by filling {database}, {namespace} and {command} in the
 * metric template. The invoked object is the command protocol, and the first argument is the
 * connection. The server host and port come from the connection's description by reflection.
 * Namespace and command come from the CommandAnalyzer that CommandFactory returns for the
 * protocol's class.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.field.spring.repository.protocol.CommandAnalyzer;
import com.dorratra.field.spring.repository.protocol.CommandFactory;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;

public class RepositoryAccessNameFormatter implements INameFormatter {

	private IAgent  agent;
	
	public RepositoryAccessNameFormatter(IAgent agent) {
		this.agent = agent;
	}

	@Override
	public String INameFormatter_format(String name, InvocationData data) {
		Module module  = new Module("SpringMongo");
		Object commandProtocol = data.getInvocationObject();	
		
		// Any exception is logged, and the name is returned with whatever placeholders were filled
		// before it, so a failure in {command} still leaves {database} filled.
		try { 
			Object connection = data.getInvocationParameterAsObject(0);				
			
			if (name.contains("{database}")) {
				Object connectionDescription = ReflectionUtils.invokeMethodOnObject(connection, "getDescription", true, agent.IAgent_getModuleFeedback());
				Object serverAddress = ReflectionUtils.invokeMethodOnObject(connectionDescription, "getServerAddress", true, agent.IAgent_getModuleFeedback());
				
				String dbHost = (String)  ReflectionUtils.invokeMethodOnObject(serverAddress, "getHost", true, agent.IAgent_getModuleFeedback());
				Integer dbPort = (Integer) ReflectionUtils.invokeMethodOnObject(serverAddress, "getPort", true, agent.IAgent_getModuleFeedback());
				StringBuilder dbName = new StringBuilder();
				dbName.append("Mongo DB on ");
				dbName.append(dbHost);
				dbName.append(" at ");
				// Host db1 and port 27017 yield "Mongo DB on db1 at 27017" before it is made
				// resource-safe.
				dbName.append(dbPort.toString());
				
				String databaseName = dbName.toString();
				
				name = name.replace("{database}", ReflectionUtils.formatToBeResourceSafe(databaseName.toString()));
			}
			
			if (name.contains("{namespace}")) {
				
				CommandAnalyzer commandAnalyzer = CommandFactory.getCommandAnalyzer(commandProtocol.getClass());
				
				String namespace = commandAnalyzer.getNamespace(commandProtocol);
				
				name = name.replace("{namespace}", ReflectionUtils.formatToBeResourceSafe(namespace.toString()));
			}
			
			if (name.contains("{command}")) {
				
				CommandAnalyzer commandAnalyzer = CommandFactory.getCommandAnalyzer(commandProtocol.getClass());
				
				String command = commandAnalyzer.getCommand(commandProtocol, agent);
				
				name = name.replace("{command}", ReflectionUtils.formatToBeResourceSafe(command));
			}
			
		} catch(Exception e) {
			agent.IAgent_getModuleFeedback().error(module, "Error analyzing MongoDB: " + e.getMessage());
			agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
		}
		
		return name;
	}

}
