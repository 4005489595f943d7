// Stand-in for the EM's stream copier: copies an input stream to an output stream until its end.
package com.dorratra.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier
{
    private StreamCopier()
    {
    }

    /**
     * Copies until the input stream ends, then flushes the output stream.
     *
     * @return the number of bytes copied
     */
    public static long copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[4096];
        long total = 0;
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
            total += count;
        }
        out.flush();
        return total;
    }
}
