/*
 * Stores elements in a fixed array of capacity slots, writing each add(E) into slot addCount
 * modulo capacity, so the oldest entry is overwritten once every slot is used. Index-based methods
 * treat the index, modulo capacity, as a raw slot rather than a position from the oldest element,
 * and none of them shift other elements. Null marks an empty slot. Iterators walk a copy starting
 * at the slot the next add would use.
 */
package com.soltefen.mobile.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 *  A fixed-capacity circular list with the {@link List} API;
 *  once full, new elements overwrite the oldest ones.
 *  This is not a full implementation.
 */
public class CircularList<E> implements List<E> {
    /**
     * Number of add(E) calls since the last clear; removals and index-based writes leave it
     * unchanged.
     */
    public int addCount = 0;
    public final int capacity;
    public final E[] elements;

    /**
     * The element class lets Array.newInstance create a real E[].
     */
    public CircularList(int capacity, Class<E> type) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("Expecting capacity larger then 0");
        }
        this.capacity = capacity;
        elements = (E[]) Array.newInstance(type, capacity);
        clear();
    }

    @Override
    public E remove(int index) {
        int i = index % capacity;
        E ret = elements[i];
        // The slot is only nulled and nothing shifts; with capacity 3, remove(4) empties slot 1.
        elements[i] = null;
        return ret;
    }

    @Override
    public E set(int index, E element) {
        int i = index % capacity;
        E ret = elements[i];
        elements[i % capacity] = element;
        return ret;
    }

    @Override
    public void add(int index, E element) {
        elements[index % capacity] = element;
    }

    @Override
    public boolean add(E element) {
        // Example with capacity 3: adding a, b, c, d leaves slots [d, b, c] and addCount 4.
        elements[addCount++ % capacity] = element;
        return true;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        throw new UnsupportedOperationException("addAll(int index, Collection<? extends E> c)");
    }

    @Override
    public boolean addAll(Collection<? extends E> elementsToAdd) {
        for (E newElement : elementsToAdd) {
            add(newElement);
        }
        return true;
    }

    @Override
    public void clear() {
        for (int i = 0; i < capacity; i++) {
            elements[i] = null;
        }
        addCount = 0;
    }

    @Override
    public boolean contains(Object o) {
        return indexOf(o) > -1;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object element : c) {
            if (indexOf(element) == -1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public E get(int index) {
        // After adding a, b, c, d to capacity 3, get(0) returns d, the newest element, not b.
        return elements[index % capacity];
    }

    @Override
    public int indexOf(Object o) {
        for (int i = 0; i < capacity; i++) {
            // Calls equals on o, so o must be non-null; the result is a slot number, found by
            // searching in slot order.
            if (o.equals(elements[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Iterator<E> iterator() {
        return listIterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        for (int i = capacity - 1; i >= 0; i--) {
            if (o.equals(elements[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ListIterator<E> listIterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        // The iterator gets a copy, so its add, set and remove never reach this list. Reading
        // starts at slot (addCount + index) modulo capacity: after a, b, c, d with capacity 3 it
        // yields b, c, d, and with only a added it yields null, null, a.
        return new CircularListIterator<E>(index, Arrays.copyOfRange(elements, 0, capacity), capacity, addCount);
    }

    @Override
    public boolean remove(Object elementToRemove) {
        // Only the first matching slot is emptied.
        int i = indexOf(elementToRemove);
        if (i > -1) {
            elements[i] = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean ret = true;
        for (Object element : c) {
            // remove comes before the &&, so every element is still removed after a miss; the
            // result is true only if none was missing.
            ret = remove(element) && ret;
        }
        return ret;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        boolean ret = false;
        for (int i = 0; i < capacity; i++) {
            // An empty slot counts as a change whenever c does not contain null.
            if (!c.contains(elements[i])) {
                elements[i] = null;
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public int size() {
        int count = 0;
        for (E element : elements) {
            if (element != null) {
                ++count;
            }
        }
        return count;
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        // Returns a fixed-size copy of raw slots, not a view; toIndex is taken modulo capacity +
        // 1, so a toIndex equal to capacity reaches the last slot.
        return Arrays.asList(Arrays.copyOfRange(elements, fromIndex % capacity, toIndex % (capacity + 1)));
    }

    @Override
    public Object[] toArray() {
        Object[] ret = new Object[size()];
        int tempIndex = 0;
        for (Object element : elements) {
            if (element != null) {
                ret[tempIndex++] = element;
            }
        }
        return ret;
    }

    @Override
    public <T> T[] toArray(T[] a) {
        Object[] items = toArray();
        if (a.length < items.length) {
            // A too-small array is replaced by a new one of its runtime type; a larger one gets a
            // null after the last element.
            return (T[]) Arrays.copyOf(items, items.length, a.getClass());
        }
        System.arraycopy(items, 0, a, 0, items.length);
        if (a.length > items.length) {
            a[items.length] = null;
        }
        return a;
    }

    public static class CircularListIterator<T> implements ListIterator<T> {
        public int cursor;
        public final T[] items;
        public final int capacity;
        public int startOffset = 0;

        public CircularListIterator(int index, Object[] items, int capacity, int localOffset) {
            this.cursor = index;
            this.items = (T[]) items;
            this.capacity = capacity;
            this.startOffset = localOffset;
        }

        @Override
        public void add(T e) {
            // The cursor advances before the write, so the element lands one slot after the one
            // next() would have read.
            items[(startOffset + ++cursor) % capacity] = e;
        }

        @Override
        public boolean hasNext() {
            // A pass always covers capacity slots, empty ones included, counted from the starting
            // index.
            return cursor < capacity;
        }

        @Override
        public boolean hasPrevious() {
            return cursor > 0;
        }

        @Override
        public T next() {
            T ret = items[(startOffset + cursor++) % capacity];
            return ret;
        }

        @Override
        public int nextIndex() {
            return cursor;
        }

        @Override
        public T previous() {
            T ret = items[(startOffset + (--cursor)) % capacity];
            return ret;
        }

        @Override
        public int previousIndex() {
            return cursor - 1;
        }

        @Override
        public void remove() {
            // Like set below, this acts on the slot next() would return, not the one last
            // returned.
            items[(startOffset + cursor) % capacity] = null;
        }

        @Override
        public void set(T e) {
            items[(startOffset + cursor) % capacity] = e;
        }
    }
}
