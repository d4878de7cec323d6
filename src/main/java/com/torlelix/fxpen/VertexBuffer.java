/*
 * Wraps a direct float buffer in native byte order for vertex data, sized at four bytes per float
 * by each constructor. getBuffer rewinds to position 0 before returning it, and release drops it
 * so getBuffer then returns null.
 */
package com.torlelix.fxpen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VertexBuffer {
    private final String label = "FXBuffer";
    private FloatBuffer buffer;

    public VertexBuffer(int length) {
        // length counts floats, so 256 floats allocate 1024 bytes.
        buffer = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public VertexBuffer(float[] obj) {
        int len = obj.length;
        if (obj != null) {
            buffer = ByteBuffer.allocateDirect(len * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(obj).position(0);
        }
    }

    public VertexBuffer(float[] obj, int len) {
        if (obj != null && obj.length >= len) {
            buffer = ByteBuffer.allocateDirect(len * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // The position is left at len after this put, so rewind or getBuffer must run before
            // reading; if obj is shorter than len, buffer stays null.
            buffer.put(obj, 0, len);
        }
    }

    public void release() {
        if (buffer != null) {
            buffer.clear();
            buffer = null;
        }
    }

    public int getCapacity() {
        return buffer.capacity();
    }

    public FloatBuffer getBuffer() {
        if (buffer == null) {
            return null;
        } else {
            buffer.position(0);
            return buffer;
        }
    }

    public void putData(FloatBuffer fb) {
        // put copies fb's remaining floats at the current position and advances both buffers'
        // positions.
        buffer.put(fb);
    }

    public void rewind() {
        buffer.position(0);
    }

}
