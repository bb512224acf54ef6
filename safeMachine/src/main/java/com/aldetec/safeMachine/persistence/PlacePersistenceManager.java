/*
 * Defines place storage and keeps the listener list that subclasses notify after a save or remove.
 * getDefault lazily returns one shared instance: an implementation registered in Lookup if there
 * is one, otherwise DefaultPlacePM, whose constructor may seed and persist default places.
 * setDefault replaces that instance.
 */
package com.aldetec.safeMachine.persistence;

import java.util.ArrayList;

import org.openide.util.Lookup;

public abstract class PlacePersistenceManager {

    private static PlacePersistenceManager persistenceManager;

    private ArrayList<PlaceListener> listeners;


    public PlacePersistenceManager() {
        listeners = new ArrayList<PlaceListener>();
    }
    
    public abstract ArrayList<Place> loadAll();

    public abstract void save(Place place);
    
    public abstract void remove(Place place);

    /**
     * Listeners run synchronously in the order they were added. A listener that throws stops those
     * after it, and the exception reaches the caller of save or remove after the list was already
     * persisted.
     */
    protected void firePlaceSaved(Place place) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).savePlace(place);
        }
    }

    protected void firePlaceRemoved(Place place) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).removePlace(place);
        }
    }

    public void addPlaceListener(PlaceListener listener) {
        listeners.add(listener);
    }

    public void removePlaceListener(PlaceListener listener) {
        listeners.remove(listener);
    }

    public static PlacePersistenceManager getDefault() {
        if (persistenceManager == null) {
            persistenceManager = Lookup.getDefault().lookup(PlacePersistenceManager.class);

            if (persistenceManager == null) {
                persistenceManager = new DefaultPlacePM();
            }
        }
        return persistenceManager;
    }

    public static void setDefault(PlacePersistenceManager pm) {
        persistenceManager = pm;
    }
}
