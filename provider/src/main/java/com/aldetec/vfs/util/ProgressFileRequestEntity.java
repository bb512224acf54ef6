package com.aldetec.vfs.util;

import com.aldetec.common.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * A request entity that sends a file and tells its listeners how much of it was sent; it can be
 * cancelled while it is being sent.
 */
public class ProgressFileRequestEntity implements RequestEntity {
    private final File file;
    private final String contentType;
    private final ArrayList<ProgressListener> listeners = new ArrayList<ProgressListener>();
    /**
     * This is volatile so a cancel from another thread is seen by the thread doing the writing.
     */
    private volatile boolean canceled;
    
    /**
     * Class constructor.
     * 
     * @param file the file to send.
     * @param contentType the content type, or null for none.
     */
    public ProgressFileRequestEntity(final File file, final String contentType) {
        this.file = file;
        this.contentType = contentType;
    }
    
    /**
     * Adds a listener told the sent part of the file, in the range of [0, 1].
     */
    public void addProgressListener(final ProgressListener listener) {
        this.listeners.add(listener);
    }
    
    /**
     * Stops the sending: the next write fails.
     */
    public void cancel() {
        this.canceled = true;
    }
    
    @Override
    public boolean isRepeatable() {
        // Each call to writeRequest reopens the file, so a retry resends it from the start.
        return true;
    }
    
    @Override
    public long getContentLength() {
        return this.file.length();
    }
    
    @Override
    public String getContentType() {
        return this.contentType;
    }
    
    @Override
    public void writeRequest(final OutputStream out) throws IOException {
        // For an empty file the first read ends the loop, so the progress division never runs with
        // a zero length.
        final long length = this.file.length();
        final byte[] buffer = new byte[4096];
        long sent = 0;
        
        final InputStream in = new FileInputStream(this.file);
        try {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                // The check comes before each write, so a cancel takes effect at the next chunk.
                // Bytes already written stay sent.
                if (this.canceled) {
                    throw new IOException("Cancelled");
                }
                out.write(buffer, 0, n);
                sent += n;
                for (int i = 0; i < this.listeners.size(); i++) {
                    // Progress is the fraction of the file sent so far. For a 10000-byte file read
                    // in full 4096-byte chunks, listeners get 0.4096, 0.8192 and 1.0.
                    this.listeners.get(i).setProgress((double) sent / length);
                }
            }
        } finally {
            // The file is closed on every path, including a cancel or a failed write.
            in.close();
        }
    }
}
