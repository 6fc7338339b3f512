/*
 * Turns each write into a byte array put on a blocking queue, so a consumer thread taking from the
 * queue gets the written bytes in chunks, in order. An empty array marks the end of the stream;
 * close or a zero-length write puts one. An interrupted put restores the thread's interrupt flag
 * and surfaces as an InterruptedIOException.
 */
package com.brinetec.aspect;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An OutputStream that writes all its bytes to a queue
 */
class QueueOutputStream extends OutputStream {
    private LinkedBlockingQueue<byte[]> queue;

    /**
     * A positive capacity bounds the queue, so writers block in put once it holds that many
     * arrays; zero or less leaves it unbounded.
     */
    QueueOutputStream(int capacity) {
        if(capacity>0)
            queue = new LinkedBlockingQueue<byte[]>(capacity);
        else
            queue = new LinkedBlockingQueue<byte[]>();
    }

    /**
     * Consumers take chunks from this queue until they receive an empty array.
     */
    LinkedBlockingQueue<byte[]> getQueue() {
        return queue;
    }

    private FileOutputStream fileStream=null;

    @Override
    public void close() throws IOException {
        if(fileStream!=null)
            fileStream.flush();
        else
        if(queue!=null)
        try
        {
            // The empty array wakes a consumer blocked in take so it can stop reading.
            queue.put(new byte[0]);
        }
        catch(InterruptedException e) {
            // Restoring the flag keeps the interruption visible to callers that only catch
            // IOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    @Override
    public void flush() throws IOException {
        if(fileStream!=null)
            fileStream.flush();
    }

    @Override
    public void write(int oneByte) throws IOException
    {
        if(fileStream!=null)
            fileStream.write(oneByte);
        else
            write(new byte[]{(byte) oneByte});
    }

    @Override
    public void write(byte[] b) throws IOException {
        // Whole-array writes go through the three-argument write with offset 0, so they queue the
        // caller's array itself.
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int offset, int length) throws IOException {
        if(fileStream!=null)
        {
            fileStream.write(b,offset,length);
        }
        else
        if(queue!=null)
        {
            try
            {
                // A write of the whole array queues the caller's array itself, so the writer must
                // not reuse it; a zero-length write also enqueues the end marker.
                if (length > 0 && (offset>0 || length<b.length)) {
                    // A slice is copied, e.g. offset 2 and length 3 of a 10-byte array queue a new
                    // 3-byte array.
                    byte[] out = new byte[length];
                    System.arraycopy(b, offset, out, 0, length);
                    queue.put(out);
                } else if(length>0) {
                    queue.put(b);
                }
                else //empty array signals end of stream
                    queue.put(new byte[0]);
            } catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
    }
}
