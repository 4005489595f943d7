// Stand-in for the host's feedback channel: one line per message on standard output, with level
// and module. Debug, trace and verbose lines appear only when the system properties
// feedback.debug, feedback.trace and feedback.verbose are "true".
package com.dorratra.util.feedback;

public class ModuleFeedbackChannel implements IModuleFeedbackChannel
{
    private final Module module;

    public ModuleFeedbackChannel(String moduleName)
    {
        this.module = new Module(moduleName);
    }

    private static boolean on(String level)
    {
        return Boolean.getBoolean("feedback." + level);
    }

    private void print(String level, Module m, String message, Throwable t)
    {
        StringBuilder line = new StringBuilder("[").append(level).append("] [").append(m).append("] ");
        if (message != null)
        {
            line.append(message);
        }
        if (t != null)
        {
            line.append(message == null ? "" : " ").append(t);
        }
        System.out.println(line);
    }

    public void error(String message) { print("ERROR", module, message, null); }

    public void error(Throwable t) { print("ERROR", module, null, t); }

    public void error(Module m, String message) { print("ERROR", m, message, null); }

    public void warn(String message) { print("WARN", module, message, null); }

    public void info(String message) { print("INFO", module, message, null); }

    public void verbose(String message) { if (on("verbose")) print("VERBOSE", module, message, null); }

    public void verbose(Throwable t) { if (on("verbose")) print("VERBOSE", module, null, t); }

    public void debug(String message) { if (on("debug")) print("DEBUG", module, message, null); }

    public void debug(Throwable t) { if (on("debug")) print("DEBUG", module, null, t); }

    public void debug(Module m, String message) { if (on("debug")) print("DEBUG", m, message, null); }

    public void debug(Module m, String message, Throwable t) { if (on("debug")) print("DEBUG", m, message, t); }

    public void trace(Module m, String message) { if (on("trace")) print("TRACE", m, message, null); }

    public boolean isDebugEnabled() { return on("debug"); }

    public boolean isDebugEnabled(Module m) { return on("debug"); }

    public boolean isTraceEnabled() { return on("trace"); }

    public boolean isTraceEnabled(Module m) { return on("trace"); }
}
