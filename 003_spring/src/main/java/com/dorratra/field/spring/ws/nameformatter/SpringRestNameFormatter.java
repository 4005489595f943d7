/*
 * Derives the namespace from the toString of invocation parameter 0 and the operation from the
 * toString of parameter 1. getNamespace strips the query string and cuts the path at the first
 * "/postcode" occurrence. It then cuts at the first path segment that starts with two digits.
 */
package com.dorratra.field.spring.ws.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

public class SpringRestNameFormatter extends AbstractNameFormatter {

	@Override
	public String getOperationName(InvocationData invocationData) {
		// A null parameter 1 yields UnknownOperationName; otherwise its toString text is the
		// operation.
		String operation = UNKNOWN_OPERATION_NAME;
		Object httpMethod = invocationData.getInvocationParameterAsObject(1);
		if (httpMethod != null) {
			operation = httpMethod.toString();
		}
	    return operation;
	}

	@Override
	public String getNamespace(InvocationData invocationData) {
		Object uri = invocationData.getInvocationParameterAsObject(0);
		String nameSpace = UNKNOWN_SERVICE;
		try {
	        nameSpace = uri.toString();
	        // remove query string
	        if (nameSpace.contains("?")) {
	        	nameSpace = nameSpace.substring(0, nameSpace.indexOf("?"));
	        }
	        nameSpace= removeCustomerFormattingSegments(nameSpace);
	        nameSpace= removeNumberSegments(nameSpace);
	        
	        // An exception is logged, and the value reached so far is returned, UnknownService if
	        // none was assigned.
	        if (nameSpace.trim().equals("")) {
	    		getAgent().IAgent_getModuleFeedback().warn("Found empty Namespace after Formatting of " + uri.toString());
	    		nameSpace = UNKNOWN_SERVICE;
	    	}
        } catch (Exception e) {
	        getAgent().IAgent_getModuleFeedback().error("Error extracting namespace from Rest WebService");
	        getAgent().IAgent_getModuleFeedback().error(e);
        }
    
	    return nameSpace;
	    
	}
	
	private String removeCustomerFormattingSegments(String nameSpace) {
		if (nameSpace.contains("/postcode")) {
			// cut off everything from the first "/postcode" segment on
			int firstPosition = nameSpace.indexOf("/postcode");
			nameSpace = nameSpace.substring(0, firstPosition);
		}
		return nameSpace;
	}
	
	// cuts the path at the first segment that starts with two digits
	private String removeNumberSegments(String nameSpace) {
		int firstPosition = 0;
		// The scan begins after the scheme's "//", so a host such as "10.20.30.40" is no segment.
		int lastPosition = nameSpace.contains("//") ? nameSpace.indexOf("//") + 2 : 0;
		
		do {
			firstPosition = nameSpace.indexOf("/", lastPosition);
			lastPosition = firstPosition + 1;
			if (checkDigit(nameSpace, firstPosition + 1) && checkDigit(nameSpace, firstPosition + 2)) {
				return nameSpace.substring(0, firstPosition);
			}
			
		} while (firstPosition > -1 && lastPosition > 0);
		return nameSpace;
	}



	private boolean checkDigit(String testString, int position) {
		// Positions past the end count as non-digits, so a one-digit final segment such as "/7" is
		// kept.
		if (testString.length() > position && Character.isDigit(testString.charAt(position))){
			return true;
		}
		return false;
	}
	
	public SpringRestNameFormatter(IAgent agent) {
		super(agent);
	}

}
