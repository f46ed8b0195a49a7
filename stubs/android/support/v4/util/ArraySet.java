// Stand-in for the Android support library's android.support.v4.util.ArraySet (outside code, not
// part of this app): a Set whose storage and lookups are delegated to the framework
// android.util.ArraySet (a final class, so it is wrapped rather than extended).
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {
    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    @Override
    public boolean add(E value) {
        return set.add(value);
    }

    @Override
    public boolean contains(Object value) {
        return set.contains(value);
    }

    @Override
    public boolean remove(Object value) {
        return set.remove(value);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
