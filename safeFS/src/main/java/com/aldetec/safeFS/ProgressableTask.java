package com.aldetec.safeFS;

import com.aldetec.common.ProgressListener;
import com.aldetec.common.Progressable;

/**
 * A <code>ProgressableTask</code> representing a task which can communicate
 * its progress to any <code>ProgressListener</code>
 */
public interface ProgressableTask extends SafeTask, Progressable
{
	/**
	 * @return the progress
	 */
	double getProgress();

	/**
	 * Registers a listener that receives each progress update.
	 */
	void addProgressListener(ProgressListener l);

	void removeProgressListener(ProgressListener l);
}
