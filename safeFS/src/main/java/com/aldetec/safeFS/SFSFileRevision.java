/*
 * One stored version of a file: its content as streams, plus id-value properties such as size,
 * last-modified time and checksum.
 */
package com.aldetec.safeFS;

import java.io.InputStream;
import java.io.OutputStream;

public interface SFSFileRevision
{
	String PROP_ENCRYPTION_PARAMETERS = "SafeFSEncryptionParameters";
	String PROP_CREATION_DATE = "SafeFS:CreationDate";
	String PROP_LAST_MODIFIED = "SafeFS:LastModified";
	String PROP_SIZE = "SafeFS:Size";
	String PROP_CHECKSUM = "SafeFS:Checksum";

	SFSFile getFile();

	long getTimestamp();

	InputStream getInputStream();

	OutputStream getOutputStream();

	SFSProperty getProperty(Object id);

	SFSProperty[] getProperties();

	/**
	 * CopyTask and CopyFileContentTask turn this on before a run of setProperty calls and off
	 * again in a finally block.
	 */
	void setPropertyBulkEnabled(boolean enabled);

	void setProperty(Object id, Object value);

	void removeProperty(Object id);
}
