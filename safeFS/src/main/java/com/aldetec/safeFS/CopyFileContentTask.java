/*
 * Streams one file body from an input to an output. When the two file systems differ, it decrypts
 * with the source's cipher and encrypts with the destination's, counting plain bytes and building
 * an MD5 digest as it goes. Both streams are closed whether the copy succeeds, fails or is
 * canceled. When the copy is not canceled, the destination revision receives its last-modified
 * time, its size and a hex checksum.
 */
package com.aldetec.safeFS;

import com.aldetec.common.ProgressListener;
import com.aldetec.common.ProgressMonitorOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Calendar;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public class CopyFileContentTask extends AbstractProgressableTask
{
	private InputStream is;
	private ProgressMonitorOutputStream os;
	private SafeFileSystem sourceFileSystem;
	private SafeFileSystem destinationFileSystem;
	private SFSFileRevision destinationRevision;

	public CopyFileContentTask(InputStream is, OutputStream os,
			SafeFileSystem sourceFileSystem,
			SafeFileSystem destinationFileSystem,
			SFSFileRevision destinationRevision)
	{
		this(is, os, sourceFileSystem, destinationFileSystem, 0,
				destinationRevision);
	}

	public CopyFileContentTask(InputStream is, OutputStream os,
			SafeFileSystem sourceFileSystem,
			SafeFileSystem destinationFileSystem, long streamSize,
			SFSFileRevision destinationRevision)
	{
		this.is = is;
		this.os = new ProgressMonitorOutputStream(os);
		this.sourceFileSystem = sourceFileSystem;
		this.destinationFileSystem = destinationFileSystem;
		this.destinationRevision = destinationRevision;

		// Byte progress is forwarded only when the expected size is positive, so the constructor
		// that passes size 0 reports only 0 and 1.
		if (streamSize > 0)
		{
			this.os.setStreamSize(streamSize);
			this.os.addProgressListener(new ProgressListener()
			{
				public void setProgress(double progress)
				{
					CopyFileContentTask.this.setProgress(progress);
				}
			});
		}
	}

	public void cancel()
	{
		super.cancel();
		os.cancel();
	}

	public void execute()
	{
		setProgress(0);
		InputStream eis = is;
		OutputStream eos = os;
		byte[] buffer = new byte[4096];
		MessageDigest md;
		long size;
		try
		{
			// Encryption
			if (sourceFileSystem == destinationFileSystem)
			{
				// This is an identity comparison: within one and the same file system the stored
				// bytes are copied unchanged, with no decrypt or re-encrypt step.
				eis = is;
				eos = os;
			}
			else
			{
				if (sourceFileSystem != null
						&& sourceFileSystem.getEncryptionFactory() != null)
				{
					SafeEncryption sourceEncryption = sourceFileSystem
							.getEncryptionFactory().newInstance();
					// Each direction gets its own SafeEncryption from its factory, so the two
					// directions never share a cipher.
					sourceEncryption.initDecryption();
					eis = new CipherInputStream(is, sourceEncryption
							.getCipher());
				}
				else
				{
					eis = is;
				}
				if (destinationFileSystem != null
						&& destinationFileSystem.getEncryptionFactory() != null)
				{
					SafeEncryption destinationEncryption = destinationFileSystem
							.getEncryptionFactory().newInstance();
					destinationEncryption.initEncryption();
					eos = new CipherOutputStream(os, destinationEncryption
							.getCipher());
				}
				else
				{
					eos = os;
				}
			}

			int br;
			// The digest only serves the checksum property, so it is skipped when there is no
			// revision to update.
			if (destinationRevision == null)
			{
				md = null;
			}
			else
			{
				md = MessageDigest.getInstance("MD5");
			}

			size = 0;
			// The read comes before the cancel check, so after a cancel one more buffer may be
			// read, but it is not written.
			while ((br = eis.read(buffer)) != -1 && !isCanceled())
			{
				eos.write(buffer, 0, br);
				if (md != null && br > 0)
				{
					md.update(buffer, 0, br);
				}
				// size and the digest cover the bytes after decryption, not the encrypted bytes
				// that reach os.
				size += br;
			}
		}
		catch (Exception e)
		{
			throw new SafeException(e);
		}
		finally
		{
			Exception exception = null;
			if (eis != null)
			{
				try
				{
					eis.close();
				}
				catch (Exception e)
				{
					exception = e;
				}
			}
			if (eos != null)
			{
				try
				{
					// Closing a CipherOutputStream finishes the cipher and writes its final block.
					// If both closes fail, the second exception is the one reported, and a throw
					// here replaces any exception raised by the copy itself.
					eos.close();
				}
				catch (Exception e)
				{
					exception = e;
				}
			}
			if (exception != null)
			{
				throw new SafeException(exception);
			}
		}

		if (!isCanceled())
		{
			if (destinationRevision != null)
			{
				// The finally block always turns bulk mode off again, even when a setProperty call
				// throws.
				destinationRevision.setPropertyBulkEnabled(true);
				try
				{
					destinationRevision.setProperty(
							SFSFileRevision.PROP_LAST_MODIFIED, Calendar
									.getInstance().getTimeInMillis());
					destinationRevision.setProperty(SFSFileRevision.PROP_SIZE,
							size);
					destinationRevision.setProperty(
							SFSFileRevision.PROP_CHECKSUM, convertChecksum(md
									.digest()));
				}
				finally
				{
					destinationRevision.setPropertyBulkEnabled(false);
				}
			}
			setProgress(1);
		}
	}

	/**
	 * Turns each byte into two lowercase hex digits. For 0x0a: 10 + 256 = 266, which is hex "10a",
	 * and substring(1) leaves "0a". For byte -1: 255 + 256 = 511, which is "1ff", leaving "ff". A
	 * 16-byte MD5 digest therefore gives 32 characters.
	 */
	private String convertChecksum(byte[] checksum)
	{
		String cs = "";
		for (int i = 0; i < checksum.length; i++)
		{
			cs += Integer.toString((checksum[i] & 0xff) + 0x100, 16)
					.substring(1);
		}
		return cs;
	}
}
