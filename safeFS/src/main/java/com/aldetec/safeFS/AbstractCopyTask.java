/*
 * Shares progress accounting among copy tasks. The work is split into equal units, one per
 * directory and one per counted file revision, and subclasses fill in nbDirectories and nbFiles
 * before copying; copyFileContentListener feeds each content task's progress into the current
 * unit.
 */
package com.aldetec.safeFS;

import com.aldetec.common.ProgressListener;

public abstract class AbstractCopyTask extends AbstractProgressableTask
{
	protected long nbDirectories;
	protected long nbFiles;

	private double fileContentProgress;

	protected void setCreateDirectoryProgress()
	{
		setProgress(getProgress()
				+ (1. / (nbDirectories + nbFiles)));
	}

	private void setCopyFileContentProgress(double progress)
	{
		double copyProgress = getProgress() - fileContentProgress;
		// With 4 units each unit is worth 0.25, so a content report of 0.5 adds 0.125, and that
		// amount replaces the earlier partial amount instead of adding to it.
		fileContentProgress = (1. / (nbDirectories + nbFiles))
				* progress;
		setProgress(copyProgress + fileContentProgress);
		// Only a report of exactly 1 fills the unit; resetting keeps the full share in the total,
		// so the next file starts from zero.
		if (fileContentProgress == (1. / (nbDirectories + nbFiles)))
		{
			fileContentProgress = 0;
		}
	}

	protected ProgressListener copyFileContentListener = new ProgressListener()
	{
		public void setProgress(double progress)
		{
			setCopyFileContentProgress(progress);
		}
	};
}
