/*
 * Stand-in for the support library's android.support.v4.util.ArraySet (no support-library artifact is served
 * here): a set kept in one array list, small and cheap for the few keys it holds.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A Set held in an array; lookups are linear, which suits small sets.
 */
public final class ArraySet<E> extends AbstractSet<E>
{
    private final ArrayList<E> elements = new ArrayList<>();

    @Override
    public boolean add(E element)
    {
        if (elements.contains(element))
            return false;
        return elements.add(element);
    }

    @Override
    public Iterator<E> iterator()
    {
        return elements.iterator();
    }

    @Override
    public int size()
    {
        return elements.size();
    }
}
