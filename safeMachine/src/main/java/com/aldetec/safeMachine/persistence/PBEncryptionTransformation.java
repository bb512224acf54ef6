/*
 * Password-based transformation: creates default or fresh parameters and builds a factory from
 * parameters plus password.
 */
package com.aldetec.safeMachine.persistence;

import com.aldetec.safeFS.SafeEncryptionFactory;

public interface PBEncryptionTransformation extends EncryptionTransformation {

    public SafeEncryptionParameters generateParameters(boolean useDefault);

    public SafeEncryptionFactory getEncryptionFactory(SafeEncryptionParameters parameters, String password);

}
