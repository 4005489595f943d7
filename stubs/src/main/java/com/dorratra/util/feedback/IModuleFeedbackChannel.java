// Stand-in for the host's (agent's and EM's) feedback channel: the messages the hosts log.
package com.dorratra.util.feedback;

public interface IModuleFeedbackChannel
{
    void error(String message);

    void error(Throwable t);

    void error(Module module, String message);

    void warn(String message);

    void info(String message);

    void verbose(String message);

    void verbose(Throwable t);

    void debug(String message);

    void debug(Throwable t);

    void debug(Module module, String message);

    void debug(Module module, String message, Throwable t);

    void trace(Module module, String message);

    boolean isDebugEnabled();

    boolean isDebugEnabled(Module module);

    boolean isTraceEnabled();

    boolean isTraceEnabled(Module module);
}
