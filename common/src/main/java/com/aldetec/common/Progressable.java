package com.aldetec.common;

/**
 * A <code>Progressable</code> is designed to enable progress notification
 * for concrete implementations.  It contains a double that represents the
 * progress of the <code>Progressable</code>, and since its progress can
 * change, it is also responsible for notifying registered <code>ProgressListener</code>
 * with the progress.
 * 
 *
 */
public interface Progressable {

    /**
     * Returns the double that represents the progress of the
     * <code>Progressable</code>.  The progress should be in
     * the range of [0, 1].
     * @return the progress that represents the progress of the Progressable
     */
    public double getProgress();

    /**
     * Adds a <code>ProgressListener</code> to the <code>Progressable</code>.
     * The <code>Progressable</code> is then responsible to notify the
     * <code>ProgressListener</code> with the new progress.
     * @param listener the <code>ProgressListener</code>.
     */
    public void addProgressListener(ProgressListener listener);

    /**
     * Removes a <code>ProgressListener</code> from the <code>Progressable</code>.
     * The <code>Progressable</code> stops notifying the <code>ProgressListener</code>
     * with its new progress.
     * @param listener the <code>ProgressListener</code>.
     */
    public void removeProgressListener(ProgressListener listener);
}
