// Stand-in for the agent's instrumentation result as reported outside the agent.
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

public class InstrumentationInfoResult extends DynamicInstrumentationResult
{
    public InstrumentationInfoResult()
    {
        super(0);
    }

    public InstrumentationInfoResult(int code)
    {
        super(code);
    }

    public void importAll(DynamicInstrumentationResult result)
    {
        code = result.code;
        exception = result.exception;
        verboseCause = result.verboseCause;
    }

    public String getErrorStatus()
    {
        if (!isError())
        {
            return "Instrumentation succeeded";
        }
        return "Instrumentation error " + code + (verboseCause == null ? "" : ": " + verboseCause)
            + (exception == null ? "" : " (" + exception + ")");
    }
}
