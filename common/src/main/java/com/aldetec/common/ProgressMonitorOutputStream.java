package com.aldetec.common;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.vfs2.util.MonitorOutputStream;

/**
 * A <code>ProgressMonitorOutputStream</code> is designed to be used to monitor the
 * uploading of a file.  A <code>ProgressMonitorOutputStream</code> extends a
 * <code>MonitorOutputStream</code> and implements <code>Progressable</code>.
 *
 */
public class ProgressMonitorOutputStream extends MonitorOutputStream implements Progressable {

    private ProgressMonitorOutputStream innerStream;
    private ArrayList<ProgressListener> listeners;
    private double progress;
    private long streamSize;
    private long bytesWritten;
    private int numberOfSteps;

    /**
     * Constructs a <code>ProgressMonitorOutputStream</code> with the specified
     * <code>OutputStream</code>.
     * @param os the <code>OutputStream</code>
     */
    public ProgressMonitorOutputStream(OutputStream os) {
        this(os, 1);
    }

    /**
     * Constructs a <code>ProgressMonitorOutputStream</code> with the specified
     * <code>OutputStream</code> and number of steps.  The number of steps is
     * used to give a percentage based on the number of transfers.
     * @param os the <code>OutputStream</code>
     * @param numberOfSteps the number of steps
     */
    protected ProgressMonitorOutputStream(OutputStream os, int numberOfSteps) {
        super(os);
        this.numberOfSteps = numberOfSteps;
        listeners = new ArrayList<ProgressListener>();
        // When this stream wraps another progress stream, whether directly or through
        // MonitorOutputStream layers, that innermost stream does the counting and notification.
        innerStream = getInnerProgressMonitorOutputStream(out);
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
        // The size is forwarded to the inner stream so that its progress calculation receives the
        // real total.
        if (innerStream != null)
            innerStream.setStreamSize(streamSize);
    }

    /**
     * Cancels the <code>ProgressMonitorOutputStream</code>.
     */
    public void cancel() {
        if (innerStream != null)
            innerStream.cancel();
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
        if (n > 0 && n <= 1 && progress < n) {
            progress = n;
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).setProgress(progress);
            }
        }
    }

    @Override
    public void addProgressListener(ProgressListener listener) {
        // Listeners are kept on whichever stream actually computes progress, so adding them here
        // has no effect when an inner stream exists.
        if (innerStream == null)
            listeners.add(listener);
        else
            innerStream.addProgressListener(listener);
    }

    @Override
    public void removeProgressListener(ProgressListener listener) {
        if (innerStream == null)
            listeners.remove(listener);
        else
            innerStream.removeProgressListener(listener);
    }

    @Override
    public synchronized void write(int b) throws IOException {
        super.write(b);
        // With an inner progress stream present, this outer layer does no counting, so bytes are
        // not counted twice.
        if (innerStream == null && streamSize > 0) {
            bytesWritten++;
            // The ratio is divided by the step count, e.g. 1000 of 1000 bytes with 4 steps gives
            // 0.25.
            setProgress((double) bytesWritten/streamSize/numberOfSteps);
        }
    }

    @Override
    public synchronized void write(byte b[], int off, int len) throws IOException {
        super.write(b, off, len);
        if (innerStream == null && streamSize > 0) {
            // Counts len rather than the bytes actually delivered to the sink, so a failing write
            // throws before the count changes.
            bytesWritten += len;
            setProgress((double) bytesWritten/streamSize/numberOfSteps);
        }
    }

    private ProgressMonitorOutputStream getInnerProgressMonitorOutputStream(OutputStream os) {
        // Unwraps MonitorOutputStream layers recursively until a progress stream or a plain stream
        // is found.
        if (os instanceof ProgressMonitorOutputStream) {
            return (ProgressMonitorOutputStream)os;
        } else if (os instanceof MonitorOutputStream) {
            OutputStream inner = getInnerOutputStream((MonitorOutputStream)os);
            if (inner instanceof ProgressMonitorOutputStream) {
                return (ProgressMonitorOutputStream)inner;
            } else {
                return getInnerProgressMonitorOutputStream(inner);
            }
        } else {
            return null;
        }
    }

    // Commons VFS has no accessor for the stream a MonitorOutputStream wraps: it is read from the
    // protected FilterOutputStream field (needs --add-opens java.base/java.io), else none is found.
    private static OutputStream getInnerOutputStream(MonitorOutputStream mos) {
        try {
            java.lang.reflect.Field field = java.io.FilterOutputStream.class.getDeclaredField("out");
            field.setAccessible(true);
            return (OutputStream)field.get(mos);
        } catch (Exception e) {
            return null;
        }
    }
}
