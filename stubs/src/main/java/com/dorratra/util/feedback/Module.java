// Stand-in for the host's feedback module: the name a message is logged under.
package com.dorratra.util.feedback;

public class Module
{
    private final String name;

    public Module(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
