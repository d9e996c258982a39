/*
 * List of weak references with identity-based lookup. addUnique, remove and size first purge
 * collected references, then work on the live ones, all under the list's monitor. Iteration copies
 * the live elements under the lock, so the loop body runs without it and sees a fixed set, even if
 * elements are added, removed or collected meanwhile.
 */
package com.privenex.taflib.types;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A list that holds its elements weakly, so being listed never keeps an object alive. Collected
 * elements are dropped and never returned. Null is never stored.
 *
 * The iterator walks a snapshot taken when it is created, so elements may be added or removed
 * while iterating (e.g. a listener removing itself); its remove() removes the last returned
 * element from the list itself.
 */
public class WeakArrayList<T> implements Iterable<T> {

    /**
     * Entries whose referent has been collected stay here until the next purge.
     */
    private final List<WeakReference<T>> mItems = new ArrayList<>();

    /** Adds the element unless it (the same object) is already listed. Null is ignored. */
    public synchronized boolean addUnique(T item) {
        if (item == null)
            return false;
        purge();
        // The comparison is by identity, so two equal but distinct objects are both listed.
        if (indexOf(item) >= 0)
            return false;
        mItems.add(new WeakReference<>(item));
        return true;
    }

    /** Removes the element (the same object); returns whether it was listed. */
    public synchronized boolean remove(T item) {
        // After purging, a null item matches no entry, so remove(null) returns false.
        purge();
        int index = indexOf(item);
        if (index < 0)
            return false;
        mItems.remove(index);
        return true;
    }

    public synchronized void clear() {
        mItems.clear();
    }

    /** The number of elements not yet collected. */
    public synchronized int size() {
        // Purging makes the count exact at this moment, though an element may still be collected
        // just after.
        purge();
        return mItems.size();
    }

    @Override
    public Iterator<T> iterator() {
        final List<T> snapshot = new ArrayList<>();
        synchronized (this) {
            for (WeakReference<T> ref : mItems) {
                T item = ref.get();
                // Strong references in the snapshot keep these elements alive until the iteration
                // ends.
                if (item != null)
                    snapshot.add(item);
            }
        }

        return new Iterator<T>() {
            private int mNext = 0;
            private T mLast;

            @Override
            public boolean hasNext() {
                return mNext < snapshot.size();
            }

            @Override
            public T next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                mLast = snapshot.get(mNext++);
                return mLast;
            }

            @Override
            public void remove() {
                // remove() is allowed once per next(), as Iterator requires; a second call throws.
                if (mLast == null)
                    throw new IllegalStateException();
                // This removes from the list only. The snapshot and the position are unchanged, so
                // the iteration goes on normally.
                WeakArrayList.this.remove(mLast);
                mLast = null;
            }
        };
    }

    private int indexOf(T item) {
        for (int i = 0; i < mItems.size(); i++) {
            // Referents are compared with ==, and a cleared reference gives null, which matches
            // only a null item.
            if (mItems.get(i).get() == item)
                return i;
        }
        return -1;
    }

    private void purge() {
        // Drops cleared references so that indices and sizes count only live elements.
        for (Iterator<WeakReference<T>> it = mItems.iterator(); it.hasNext(); ) {
            if (it.next().get() == null)
                it.remove();
        }
    }
}
