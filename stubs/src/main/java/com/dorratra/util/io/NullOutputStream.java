// Stand-in for the EM's null stream: an OutputStream that discards every byte written to it.
package com.dorratra.util.io;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream
{
    public void write(int b)
    {
    }

    public void write(byte[] b, int off, int len)
    {
    }

    /**
     * Nothing is kept, so the text of what was written is empty (a ByteArrayOutputStream in its
     * place gives the bytes written).
     */
    public String toString()
    {
        return "";
    }
}
