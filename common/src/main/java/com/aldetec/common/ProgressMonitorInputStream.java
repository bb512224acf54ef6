package com.aldetec.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.vfs2.util.MonitorInputStream;

/**
 * A <code>ProgressMonitorInputStream</code> extends a <code>MonitorInputStream</code>
 * and implements <code>Progressable</code>.  It is designed to be used to monitor the
 * downloading of a file.
 * 
 *
 */
public class ProgressMonitorInputStream extends MonitorInputStream implements Progressable {

    private ArrayList<ProgressListener> listeners;
    private double progress;
    private long streamSize;

    /**
     * Constructs a <code>ProgressMonitorInputStream</code> with the specified
     * <code>InputStream</code>.
     * @param is the <code>InputStream</code>
     */
    public ProgressMonitorInputStream(InputStream is) {
        // The superclass keeps the byte count that getCount() returns, and the read methods use it
        // to compute progress.
        super(is);
        listeners = new ArrayList<ProgressListener>();
    }

    /**
     * Returns the size in bytes of the stream.
     * @return the size in bytes of the stream
     */
    public long getStreamSize() {
        return streamSize;
    }

    /**
     * Sets the size in bytes of the stream.
     * @param streamSize the size in bytes of the stream
     */
    public void setStreamSize(long streamSize) {
        this.streamSize = streamSize;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // Progress is only reported once a positive size has been set; otherwise reads proceed
        // without notifying listeners.
        if (b != -1 && streamSize > 0) {
            // For example, 512 bytes read of a 2048-byte stream gives a progress of 0.25.
            setProgress((double) getCount()/streamSize);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Returns the number of bytes read, or -1 at the end of the stream, which leaves progress
        // unchanged.
        int nread = super.read(buffer, offset, length);
        if (nread != -1 && streamSize > 0) {
            setProgress((double) getCount()/streamSize);
        }
        return nread;
    }

    @Override
    public double getProgress() {
        return progress;
    }

    /**
     * Sets the progress.  The progress is a double
     * in the range of [0, 1].  The new progress is the green light to
     * set the new progress and notify the <code>ProgressListener</code>'s only if
     * it is a valid progress and one that allows the progress to only move
     * forward.
     * @param n the new progress
     */
    protected void setProgress(double n) {
        // Values outside (0, 1] and any value not above the current one are ignored, so listeners
        // only ever see increasing progress.
        if (n > 0 && n <= 1 && progress < n) {
            progress = n;
            // Listeners are called on the reading thread, synchronously, once for each accepted
            // progress increase.
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).setProgress(progress);
            }
        }
    }

    @Override
    public void addProgressListener(ProgressListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeProgressListener(ProgressListener listener) {
        listeners.remove(listener);
    }
}
