/*
 * Keeps the persisted list of Safe records under "safes". It also keeps a map from each mounted
 * safe to its SafeFileSystem, which lives only in memory. Saves and effective removes rewrite the
 * whole list and then notify listeners. Removing a safe also clears its password and unmounts it.
 * Passwords go through the shared PasswordManager under the id's string form.
 */
package com.aldetec.safeMachine.persistence;

import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.SafeFileSystems;
import com.aldetec.safeFS.SafeUUID;

import java.util.ArrayList;
import java.util.HashMap;

public class DefaultSafePM extends SafePersistenceManager {

    private static final String SAFES_OBJECT_NAME = "safes";
    
    private ArrayList<Safe> safes;

    /**
     * Keyed by Safe's equals and hashCode, so mount, getFileSystem and umount must be given the
     * same or an equal safe.
     */
    private HashMap<Safe, SafeFileSystem> fileSystems;

    public DefaultSafePM() {
        safes = (ArrayList<Safe>) ObjectPersistenceManager.getDefault().loadObject(SAFES_OBJECT_NAME);
        if (safes == null) {
            safes = new ArrayList<Safe>();
        }

        fileSystems = new HashMap<Safe, SafeFileSystem>();
    }

    public ArrayList<Safe> loadAll() {
        ArrayList<Safe> ss = new ArrayList<Safe>();
        for (int i = 0; i < safes.size(); i++) {
            ss.add(safes.get(i));
        }
        return ss;
    }

    public void save(Safe safe) {
        if (safe.getId() == null) {
            safe.setId(new SafeUUID());
            safes.add(safe);
        } else {            
            int index = indexOf(safe.getId());
            if (index == -1) {
                safes.add(safe);
            } else {
                safes.set(index, safe);
            }
        }
        ObjectPersistenceManager.getDefault().saveObject(safes, SAFES_OBJECT_NAME);

        fireSafeSaved(safe);
    }

    /**
     * The password reset and the unmount both happen before the index lookup. They take effect
     * even when the safe is not in the list.
     */
    public void remove(Safe safe) {
        PasswordManager.getInstance().resetPassword(safe.getId().toString());

        umount(safe);
        int index = indexOf(safe.getId());
        if (index != -1) {
            safes.remove(index);
            ObjectPersistenceManager.getDefault().saveObject(safes, SAFES_OBJECT_NAME);

            fireSafeRemoved(safe);
        }
    }

    /**
     * Registers the file system with SafeFileSystems before recording it. Mounting again for the
     * same safe replaces the map entry.
     */
    public void mount(Safe safe, SafeFileSystem fileSystem) {
        SafeFileSystems.mount(fileSystem);
        fileSystems.put(safe, fileSystem);
    }

    public SafeFileSystem getFileSystem(Safe safe) {
        return fileSystems.get(safe);
    }

    /**
     * Does nothing for a safe that is not mounted, which lets remove call it unconditionally.
     */
    public void umount(Safe safe) {
        SafeFileSystem fileSystem = fileSystems.remove(safe);
        if (fileSystem != null) {
            SafeFileSystems.umount(fileSystem);
        }
    }

    public String getPassword(Safe safe) {
        return PasswordManager.getInstance().getPassword(safe.getId().toString());
    }

    public void setPassword(Safe safe, String password, boolean fireSet) {
        PasswordManager.getInstance().setPassword(safe.getId().toString(), password);

        if (fireSet) {
            fireSafePasswordSet(safe, password);
        }
    }

    public void rememberPassword(Safe safe) {
        PasswordManager.getInstance().rememberPassword(safe.getId().toString());
    }

    public void resetPassword(Safe safe) {
        PasswordManager.getInstance().resetPassword(safe.getId().toString());
    }

    private int indexOf(Object id) {
        for (int i = 0; i < safes.size(); i++) {
            Object oid = safes.get(i).getId();
            if (oid != null && oid.equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
