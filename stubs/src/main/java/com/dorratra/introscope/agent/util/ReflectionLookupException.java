// Stand-in for the agent's exception for a failed reflective lookup.
package com.dorratra.introscope.agent.util;

public class ReflectionLookupException extends Exception
{
    public ReflectionLookupException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
