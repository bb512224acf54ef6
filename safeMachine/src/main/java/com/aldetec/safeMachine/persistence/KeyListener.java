/*
 * Callbacks that KeyPersistenceManager invokes on key save, removal or password set.
 */
package com.aldetec.safeMachine.persistence;

public interface KeyListener {

    public void saveKey(Key key);

    public void removeKey(Key key);

    public void setKeyEncryptionPassword(Key key, String encryptionPassword);

}
