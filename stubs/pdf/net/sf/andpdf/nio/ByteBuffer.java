// Stand-in for the Android PDF library's ByteBuffer (the library is not served): the bytes of a
// PDF file, handed to PDFFile through the JDK's Supplier (see PDFFile for why).
package net.sf.andpdf.nio;

import java.util.function.Supplier;

public class ByteBuffer implements Supplier<java.nio.ByteBuffer> {

    private final java.nio.ByteBuffer mBuffer;

    private ByteBuffer(java.nio.ByteBuffer buffer) {
        mBuffer = buffer;
    }

    public static ByteBuffer NEW(java.nio.ByteBuffer buffer) {
        return new ByteBuffer(buffer);
    }

    public static ByteBuffer wrap(byte[] bytes) {
        return new ByteBuffer(java.nio.ByteBuffer.wrap(bytes));
    }

    /**
     * A view of the whole buffer with its own position.
     */
    @Override
    public java.nio.ByteBuffer get() {
        java.nio.ByteBuffer buffer = mBuffer.duplicate();
        buffer.rewind();
        return buffer;
    }
}
