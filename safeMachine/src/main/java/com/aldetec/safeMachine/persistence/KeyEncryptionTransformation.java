/*
 * Key-file transformation: supported key sizes, generating a SafeSecretKey that may itself be
 * PBE-encrypted, and encryption factories from such a key.
 */
package com.aldetec.safeMachine.persistence;

import com.aldetec.safeFS.SafeEncryptionFactory;

public interface KeyEncryptionTransformation extends EncryptionTransformation {

    public int[] getKeySizes();

    public SafeSecretKey generateSecretKey(Key key, int size, boolean passwordEncrypted, String pbeTransformation, String pbeProvider, String pbePassword);

    public SafeEncryptionFactory getEncryptionFactory(SafeSecretKey secretKey);
    
    public SafeEncryptionFactory getEncryptionFactory(SafeSecretKey secretKey, String password);
    
}
