/*
 * Supplies the SafeEncryption that CopyFileContentTask initializes for each stream it decrypts or
 * encrypts.
 */
package com.aldetec.safeFS;

public interface SafeEncryptionFactory
{
	SafeEncryption newInstance();
}
