/*
 * Defines how key records, secret key files and passwords are stored, and holds the listener list
 * that subclasses notify through the fire methods. getDefault lazily chooses one shared instance:
 * an implementation registered in Lookup if there is one, otherwise DefaultKeyPM. setDefault
 * replaces that instance.
 */
package com.aldetec.safeMachine.persistence;

import java.util.ArrayList;

import org.openide.util.Lookup;

public abstract class KeyPersistenceManager {

    /**
     * Shared instance; setDefault(null) makes the next getDefault resolve it again.
     */
    private static KeyPersistenceManager persistenceManager;

    /**
     * Listeners are called in the order they were added. A listener added twice is called twice,
     * and removeKeyListener drops only its first occurrence.
     */
    private ArrayList<KeyListener> listeners;

    public KeyPersistenceManager() {
        listeners = new ArrayList<KeyListener>();
    }

    public abstract ArrayList<Key> loadAll();

    public abstract Key load(Object id);
    
    public abstract void save(Key key);
    
    public abstract void remove(Key key);

    public abstract boolean isValidKey(Key key);

    public abstract SafeSecretKey loadSecretKey(String path);

    public abstract void saveSecretKey(String path, SafeSecretKey secretKey);
    
    public abstract String getEncryptionPassword(Key key);

    public abstract void setEncryptionPassword(Key key, String encryptionPassword, boolean fireSet);

    public abstract void rememberEncryptionPassword(Key key);

    public abstract void resetEncryptionPassword(Key key);

    protected void fireKeySaved(Key key) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).saveKey(key);
        }
    }

    protected void fireKeyRemoved(Key key) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).removeKey(key);
        }
    }

    /**
     * Public, unlike the saved and removed notifications, so it can be fired apart from
     * setEncryptionPassword when that method's fireSet flag is false.
     */
    public void fireEncryptionPasswordSet(Key key, String encryptionPassword) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).setKeyEncryptionPassword(key, encryptionPassword);
        }
    }

    public void addKeyListener(KeyListener listener) {
        listeners.add(listener);
    }

    public void removeKeyListener(KeyListener listener) {
        listeners.remove(listener);
    }

    public static KeyPersistenceManager getDefault() {
        if (persistenceManager == null) {
            persistenceManager = Lookup.getDefault().lookup(KeyPersistenceManager.class);

            if (persistenceManager == null) {
                persistenceManager = new DefaultKeyPM();
            }
        }
        return persistenceManager;
    }

    public static void setDefault(KeyPersistenceManager pm) {
        persistenceManager = pm;
    }
}
