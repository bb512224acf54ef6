/*
 * Abstract store for named objects with a lazily chosen shared instance: a Lookup-registered
 * implementation if any, otherwise DefaultObjectPM. The other default managers load their lists
 * through it when they are constructed, so setDefault should come first.
 */
package com.aldetec.safeMachine.persistence;

import org.openide.util.Lookup;

public abstract class ObjectPersistenceManager {

    private static ObjectPersistenceManager persistenceManager;
    
    public abstract Object loadObject(String name);
    
    public abstract void saveObject(Object object, String name);

    public static ObjectPersistenceManager getDefault() {
        if (persistenceManager == null) {
            persistenceManager = Lookup.getDefault().lookup(ObjectPersistenceManager.class);

            if (persistenceManager == null) {
                persistenceManager = new DefaultObjectPM();
            }
        }

        return persistenceManager;
    }

    public static void setDefault(ObjectPersistenceManager pm) {
        persistenceManager = pm;
    }
}
