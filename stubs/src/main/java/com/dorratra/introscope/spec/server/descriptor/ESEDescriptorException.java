// Stand-in for the hosts' (EM's and Workstation's) descriptor exception: a plain checked exception.
package com.dorratra.introscope.spec.server.descriptor;

public class ESEDescriptorException extends Exception
{
    public ESEDescriptorException(String message)
    {
        super(message);
    }
}
