// Stand-in for the EM's base of persisted server objects: only the marker that server classes call.
package com.dorratra.introscope.spec.server.descriptor;

public class AESEUniqueExternalizableObject
{
    /**
     * Declares the calling class a server object; the stand-in EM needs nothing from it.
     */
    public static void markServerObject()
    {
    }
}
