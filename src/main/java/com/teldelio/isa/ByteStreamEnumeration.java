package com.teldelio.isa;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Enumeration for enumerating over byte arrays.
 * <p>
 * Class used to iterate over a list of byte arrays and generate a sequence
 * of ByteArrayInputStream objects. Used to generate the required sequence
 * for SequenceInputStream.
 */
final class ByteStreamEnumeration implements Enumeration {
    /**
     * Null entries in the source list are skipped, so this may hold fewer streams than the list
     * had entries.
     */
    private LinkedList streams = new LinkedList();

    public ByteStreamEnumeration(List buffers) {
        for (Iterator iter = buffers.iterator(); iter.hasNext();) {
            byte[] next = (byte[]) iter.next();
            if (next == null)
                continue;

            ByteArrayInputStream nextStream = new ByteArrayInputStream(next);
            streams.add(nextStream);
        }
    }

    /**
     * Hands out streams in list order and removes each one, so every stream is returned only once.
     */
    public ByteArrayInputStream nextStream() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }

        ByteArrayInputStream next = (ByteArrayInputStream) streams.getFirst();
        streams.removeFirst();
        return next;
    }

    @Override
    public boolean hasMoreElements() {
        return !streams.isEmpty();
    }

    @Override
    public Object nextElement() {
        return nextStream();
    }
}
