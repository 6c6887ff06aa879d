/*
 * Source of objects, returning the collection a given Selector matches.
 */
package com.eldelor.util;

import java.util.Collection;

public interface  Store
{
    Collection getMatches(Selector selector) throws StoreException;
}
