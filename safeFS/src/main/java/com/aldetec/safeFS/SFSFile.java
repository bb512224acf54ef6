/*
 * A file node whose content lives in revisions; CopyTask reads its history through getRevisions
 * and getCurrentRevision.
 */
package com.aldetec.safeFS;

public interface SFSFile extends SFSObject
{
	String PROP_CHECKSUM = "SafeFS:Checksum";

	SFSFileRevision createRevision();

	/**
	 * Lets a copy recreate a revision under its source revision's timestamp.
	 */
	SFSFileRevision createRevision(long timestamp);

	SFSFileRevision getCurrentRevision();

	SFSFileRevision[] getRevisions();

	void restoreRevision(SFSFileRevision revision);

	void removeRevision(SFSFileRevision revision);

	void clearRevisionHistory();
}
