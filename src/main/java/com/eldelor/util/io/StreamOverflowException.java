/*
 * IOException subclass whose only addition is a constructor taking a message.
 */
package com.eldelor.util.io;

import java.io.IOException;

public class StreamOverflowException
    extends IOException
{
    public StreamOverflowException(String msg)
    {
        super(msg);
    }
}
