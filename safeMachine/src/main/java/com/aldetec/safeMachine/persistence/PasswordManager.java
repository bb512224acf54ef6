/*
 * Holds passwords by string key, either in the NetBeans Keyring or in a process-local map where
 * they are kept Base64-encoded until remembered. Each operation first checks whether the Keyring
 * has an entry for the key and then acts on that one store. rememberPassword moves a password from
 * the map into the Keyring.
 */
package com.aldetec.safeMachine.persistence;

import com.aldetec.util.Base64;

import java.io.IOException;
import java.util.HashMap;

import org.netbeans.api.keyring.Keyring;

public class PasswordManager {

    private static final String KEYRING_DESCRIPTION = "Safe Machine Password";

    private static PasswordManager passwordManager;
    
    private HashMap<String, String> passwords;
    
    public PasswordManager() {
        passwords = new HashMap<String, String>();
    }

    public String getPassword(String key) {
        // The Keyring wins: its entry is returned even if the map also holds one. The result is
        // null when neither store has the key.
        if (Keyring.read(key) == null) {
            if (passwords.containsKey(key)) {
                return decodePassword(passwords.get(key));
            } else {
                return null;
            }
        } else {
            return new String(Keyring.read(key));
        }
    }

    public void setPassword(String key, String password) {
        // A password already in the Keyring is overwritten there. Otherwise it is kept only in
        // memory and is gone when the process ends, unless rememberPassword is called.
        if (Keyring.read(key) == null) {
            passwords.put(key, encodePassword(password));
        } else {
            Keyring.save(key, password.toCharArray(), KEYRING_DESCRIPTION + " (" + key + ")");
        }
    }

    public void resetPassword(String key) {
        if (Keyring.read(key) == null) {
            passwords.remove(key);
        } else {
            Keyring.delete(key);
        }
    }

    public void rememberPassword(String key) {
        // Throws when the map has no password for the key, which includes the case where the
        // password is already in the Keyring.
        if (passwords.containsKey(key)) {
            Keyring.save(key, decodePassword(passwords.get(key)).toCharArray(), KEYRING_DESCRIPTION + " (" + key + ")");
            passwords.remove(key);
        } else {
            throw new PersistenceException("No password to remember.");
        }
    }

    /**
     * getBytes here and new String in decodePassword both use the platform default charset, so
     * encoding round-trips within one process.
     */
    private String encodePassword(String password) {
        try {
            return Base64.encodeBytes(password.getBytes());
        } catch (IOException ie) {
            throw new PersistenceException(ie);
        }
    }

    private String decodePassword(String encodedPassword) {
        try {
            return new String(Base64.decode(encodedPassword));
        } catch (IOException ie) {
            throw new PersistenceException(ie);
        }
    }
    
    public static PasswordManager getInstance() {
        if (passwordManager == null) {
            passwordManager = new PasswordManager();
        }
        return passwordManager;
    }
}
