/*
 * Keeps Key records in a list loaded once from the object store under the name "keys". The whole
 * list is written back to the store after each save or effective remove, and listeners are
 * notified after that. Keys are matched by id with equals, and a key with no id gets a fresh
 * SafeUUID when saved. Per-key passwords go to the shared PasswordManager under the id's string
 * form, so a key needs an id before any password call. Secret key files are read and written
 * separately, at a path the caller gives, through SafeSerializer.
 */
package com.aldetec.safeMachine.persistence;

import com.aldetec.safeFS.SafeSerializer;
import com.aldetec.safeFS.SafeUUID;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.openide.filesystems.FileUtil;

public class DefaultKeyPM extends KeyPersistenceManager {

    private static final String KEYS_OBJECT_NAME = "keys";
    
    private ArrayList<Key> keys;

    public DefaultKeyPM() {
        // A null result, which DefaultObjectPM gives for an empty store file, becomes an empty
        // list. The unchecked cast assumes the stored object is a list of keys.
        keys = (ArrayList<Key>) ObjectPersistenceManager.getDefault().loadObject(KEYS_OBJECT_NAME);
        if (keys == null) {
            keys = new ArrayList<Key>();
        }
    }

    /**
     * Returns a shallow copy: callers can add or drop entries without touching the cache, but the
     * Key objects themselves are shared.
     */
    public ArrayList<Key> loadAll() {
        ArrayList<Key> ks = new ArrayList<Key>();
        for (int i = 0; i < keys.size(); i++) {
            ks.add(keys.get(i));
        }
        return ks;
    }

    public Key load(Object id) {
        int index = indexOf(id);
        if (index == -1) {
            return null;
        } else {
            return keys.get(index);
        }
    }

    /**
     * Inserts or replaces by id. A null id gets a new SafeUUID and the key is appended. A known id
     * replaces the entry at its index, so order is kept. An unknown non-null id is appended. The
     * full list is persisted before listeners hear of it.
     */
    public void save(Key key) {
        if (key.getId() == null) {
            key.setId(new SafeUUID());
            keys.add(key);
        } else {
            int index = indexOf(key.getId());
            if (index == -1) {
                keys.add(key);
            } else {
                keys.set(index, key);
            }
        }
        ObjectPersistenceManager.getDefault().saveObject(keys, KEYS_OBJECT_NAME);

        fireKeySaved(key);
    }

    /**
     * The password is cleared before the lookup, so it is dropped even for a key that is not in
     * the list. The list is rewritten and listeners are notified only when an entry was really
     * removed.
     */
    public void remove(Key key) {
        PasswordManager.getInstance().resetPassword(key.getId().toString());
        int index = indexOf(key.getId());
        if (index != -1) {
            keys.remove(index);
            ObjectPersistenceManager.getDefault().saveObject(keys, KEYS_OBJECT_NAME);

            fireKeyRemoved(key);
        }
    }

    public String getEncryptionPassword(Key key) {
        return PasswordManager.getInstance().getPassword(key.getId().toString());
    }

    public void setEncryptionPassword(Key key, String encryptionPassword, boolean fireSet) {
        PasswordManager.getInstance().setPassword(key.getId().toString(), encryptionPassword);

        if (fireSet) {
            fireEncryptionPasswordSet(key, encryptionPassword);
        }
    }

    public void rememberEncryptionPassword(Key key) {
        PasswordManager.getInstance().rememberPassword(key.getId().toString());
    }

    public void resetEncryptionPassword(Key key) {
        PasswordManager.getInstance().resetPassword(key.getId().toString());
    }

    /**
     * A key is valid only when its file exists and deserializes to a non-null secret key. Any
     * exception while loading counts as invalid instead of being passed on.
     */
    public boolean isValidKey(Key key) {
        File file = new File(key.getPath());
        if (file.exists()) {
            try {
                if (loadSecretKey(key.getPath()) != null) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Linear search using equals on ids. Entries with a null id never match, and -1 means not
     * found.
     */
    private int indexOf(Object id) {
        for (int i = 0; i < keys.size(); i++) {
            Object oid = keys.get(i).getId();
            if (oid != null && oid.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public SafeSecretKey loadSecretKey(String path) {
        try {
            File file = new File(path);
            // A missing file is reported with the same unchecked PersistenceException that wraps
            // IO failures below.
            if (!file.exists()) {
                throw new PersistenceException("Secret key not found.");
            }
            return (SafeSecretKey) SafeSerializer.loadObject(FileUtil.toFileObject(FileUtil.normalizeFile(file)).getInputStream(), false);
        } catch (IOException ie) {
            throw new PersistenceException(ie);
        }
    }

    @Override
    public void saveSecretKey(String path, SafeSecretKey secretKey) {
        try {
            File file = new File(path);
            // The parent directories and an empty file are created first so that
            // FileUtil.toFileObject finds an existing file to open a stream on.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            SafeSerializer.saveObject(secretKey, FileUtil.toFileObject(FileUtil.normalizeFile(file)).getOutputStream(), false);
        } catch (IOException ie) {
            throw new PersistenceException(ie);
        }
    }
}
