// Stand-in for the support library's android.support.v4.util.ArraySet: a set kept in an array list.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
    private final ArrayList<E> items = new ArrayList<>();

    @Override
    public boolean add(E item) {
        return !items.contains(item) && items.add(item);
    }

    @Override
    public Iterator<E> iterator() {
        // Insertion order, not hash order.
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
