// Stand-in for the agent's thread-safe counter.
package com.dorratra.util.adt;

public interface IGuaranteedCounter
{
    /** Adds one and returns the new count. */
    int next();

    /** Takes one off and returns the new count. */
    int prev();
}
