// Stand-in for the agent's map of a servlet request's values ("Normalized URL", "Application Name").
package com.dorratra.introscope.agent.trace.hc2;

import java.util.HashMap;

public class HttpServletLazyMap extends HashMap<String, Object>
{
}
