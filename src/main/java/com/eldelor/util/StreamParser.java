/*
 * Parser yielding objects from a stream one at a time or all together.
 */
package com.eldelor.util;

import java.util.Collection;

public interface StreamParser
{
    Object read()
        throws StreamParsingException;
        
    Collection readAll()
        throws StreamParsingException;
}
