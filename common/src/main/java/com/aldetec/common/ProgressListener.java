package com.aldetec.common;

/**
 * A <code>ProgressListener</code> is designed to contain a <code>setProgress</code>
 * method that is called when a concrete <code>Progressable</code> that the <code>ProgressListener</code>
 * was added to notifies about its new progress.
 *
 */
public interface ProgressListener {

    /**
     * SetProgress method that is called when the concrete <code>Progressable</code> the
     * <code>ProgressListener</code> was added to notifies about its progress.  The progress is
     * a double in the range of [0, 1].
     * @param progress the new progress
     */
    public abstract void setProgress(double progress);
}
