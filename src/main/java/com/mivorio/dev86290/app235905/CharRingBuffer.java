/*
 * A fixed-capacity circular char buffer whose capacity is rounded up to a power of two, so index
 * wrapping is a bitwise AND with mask. head marks the first char and size counts stored chars.
 * When full, an add overwrites the char at the opposite end instead of growing the array. endsWith
 * compares the newest chars with a pattern, and toString copies the contents out in order.
 */
package com.mivorio.dev86290.app235905;

import java.util.NoSuchElementException;

public final class CharRingBuffer {
    final char[] buffer;
    int head = 0;
    int mask;
    int size = 0;

    public CharRingBuffer(int minCapacity) {
        // The capacity is a power of two of at least 4: a request of 5 gives 8 and a request of 3
        // gives 4.
        this.buffer = new char[findNextPositivePowerOfTwo(minCapacity)];
        this.mask = this.buffer.length - 1;
    }

    /**
     * Returns the smallest power of two that is not less than the argument,
     * but at least 4.
     *
     * @param requestedCapacity the requested capacity
     * @return the capacity to allocate
     */
    private int findNextPositivePowerOfTwo(final int requestedCapacity) {
        final int minSize = 4;

        if (requestedCapacity < minSize) {
            return minSize;
        }
        // Subtracting one first keeps exact powers as they are (8 becomes 7, then 8 again), and
        // the shifts set every bit below the highest: 5 becomes 4 (100), then 111, then 8.
        // Requests above 2^30 overflow to a negative size, and the array allocation throws.
        int roundIt = requestedCapacity - 1;
        roundIt |= (roundIt >>> 1);
        roundIt |= (roundIt >>> 2);
        roundIt |= (roundIt >>> 4);
        roundIt |= (roundIt >>> 8);
        roundIt |= (roundIt >>> 16);
        return (roundIt + 1);
    }

    public final int length() {
        return this.size;
    }

    public final void addFirst(char value) {
        // head steps back one with wrap, so 0 becomes length-1; when full, the slot overwritten
        // holds the last char and size stays at capacity.
        buffer[head = (head - 1) & mask] = value;
        if (size != buffer.length) {
            size++;
        }
    }

    public final boolean endsWith(CharSequence seq) {
        boolean result = false;
        if (size >= seq.length()) {
            int count = seq.length();
            // start indexes the first of the last seq.length chars and may exceed the array, so
            // each access is masked; an empty seq yields true.
            int start = head + (size - seq.length());
            int q;
            for (q = 0; q < count; q++) {
                char temp = buffer[(start + q) & mask];
                if (temp != seq.charAt(q)) {
                    break;
                }
            }
            if (q == count) {
                result = true;
            }
        }
        return result;
    }

    public final boolean endsWith(char[] seq) {
        boolean result = false;
        if (size >= seq.length) {
            int count = seq.length;
            int start = head + (size - seq.length);
            int q;
            for (q = 0; q < count; q++) {
                char temp = buffer[(start + q) & mask];
                if (temp != seq[q]) {
                    break;
                }
            }
            if (q == count) {
                result = true;
            }
        }
        return result;
    }

    public final char removeFirst() {
        if (size == 0) {
            throw new NoSuchElementException();
        }
        char result = buffer[head];
        head = (head + 1) & mask;
        size--;
        return result;
    }

    public final boolean addLast(char value) {
        // When full, the slot after the last char is head, so the oldest char is dropped and head
        // advances; the method always returns true.
        buffer[(head + size) & mask] = value;
        if (size == buffer.length) {
            head = (head + 1) & mask;
        } else {
            size++;
        }
        return true;
    }

    public final char peekFirst() {
        // An empty buffer yields char 0 rather than throwing, unlike removeFirst.
        return size == 0 ? 0 : buffer[head];
    }

    public final char peekLast() {
        return size == 0 ? 0 : buffer[(head + size - 1) & mask];
    }

    public final String toString() {
        char[] bufferCurrent = new char[size];
        if (size > 0) {
            int tail = (head + size) & mask;
            // head < tail means the contents do not wrap, and head == 0 covers a full buffer in
            // order. Otherwise two pieces are copied: with capacity 4, head 3 and size 3, tail is
            // 2, so buffer[3] is copied and then buffer[0..1].
            if (head < tail) {
                System.arraycopy(buffer, head, bufferCurrent, 0, size);
            } else if (head == 0) {
                System.arraycopy(buffer, 0, bufferCurrent, 0, size);
            } else {
                int copiedLength = buffer.length - head;
                System.arraycopy(buffer, head, bufferCurrent, 0, copiedLength);
                System.arraycopy(buffer, 0, bufferCurrent, copiedLength, tail);
            }
        }
        return new String(bufferCurrent);
    }
}
