/*
 * Raw native memory helpers over sun.misc.Unsafe, obtained reflectively at class load; baseAddress
 * reads a ByteBuffer's hidden address field.
 */
package com.pelmeria.natrender;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/** Stand-in for natrender's native memory helpers, on sun.misc.Unsafe. */
public class Unmanaged {
    private static final Unsafe unsafe;
    private static final long address;

    static {
        try {
            final Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            unsafe = (Unsafe) field.get(null);
            address = unsafe.objectFieldOffset(Buffer.class.getDeclaredField("address"));
        } catch (ReflectiveOperationException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public static long malloc (long size) {
        return unsafe.allocateMemory(size);
    }

    public static void free (long pointer) {
        unsafe.freeMemory(pointer);
    }

    public static long memcpy (long dst, long src, long size) {
        unsafe.copyMemory(src, dst, size);
        return dst;
    }

    public static long baseAddress (ByteBuffer buffer) {
        return unsafe.getLong(buffer, address);
    }
}
