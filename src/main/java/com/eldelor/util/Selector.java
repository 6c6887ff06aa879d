/*
 * Cloneable predicate deciding whether a given object matches some criterion.
 */
package com.eldelor.util;

public interface Selector
    extends Cloneable
{
    boolean match(Object obj);
    Object clone();
}
