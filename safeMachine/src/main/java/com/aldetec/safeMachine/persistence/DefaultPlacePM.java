/*
 * Keeps Place records in a list loaded from the object store under "places". The whole list is
 * rewritten after each save or effective remove, before listeners are notified. On first run, when
 * nothing is stored, the list is seeded with the platform's default places from PlaceFactory.
 * Places are matched by id, and a place with no id gets a new SafeUUID.
 */
package com.aldetec.safeMachine.persistence;

import com.aldetec.safeFS.SafeUUID;

import java.util.ArrayList;

public class DefaultPlacePM extends PlacePersistenceManager {

    private static final String PLACES_OBJECT_NAME = "places";

    private ArrayList<Place> places;

    public DefaultPlacePM() {
        places = (ArrayList<Place>) ObjectPersistenceManager.getDefault().loadObject(PLACES_OBJECT_NAME);
        if (places == null) {
            places = new ArrayList<Place>();
            // Nothing stored yet: seed with the platform's default places.
            ArrayList<Place> defaultPlaces = PlaceFactory.newInstance().getDefaultPlaces();
            for (int i = 0; i < defaultPlaces.size(); i++) {
                // Each seeded place goes through save, so it gets an id, the list is persisted
                // once per place, and listeners fire. save is final, so this call from the
                // constructor cannot reach a subclass override.
                save(defaultPlaces.get(i));
            }
        }
    }

    public ArrayList<Place> loadAll() {
        ArrayList<Place> ps = new ArrayList<Place>();
        for (int i = 0; i < places.size(); i++) {
            ps.add(places.get(i));
        }
        return ps;
    }

    /**
     * A null id gets a SafeUUID and the place is appended. A known id replaces its entry in place,
     * and an unknown id is appended. The list is persisted before the listeners run.
     */
    public final void save(Place place) {
        if (place.getId() == null) {
            place.setId(new SafeUUID());
            places.add(place);
        } else {
            int index = indexOf(place.getId());
            if (index == -1) {
                places.add(place);
            } else {
                places.set(index, place);
            }
        }
        ObjectPersistenceManager.getDefault().saveObject(places, PLACES_OBJECT_NAME);

        firePlaceSaved(place);
    }

    /**
     * Nothing is written and no listener fires when the place's id is not in the list.
     */
    public void remove(Place place) {
        int index = indexOf(place.getId());
        if (index != -1) {
            places.remove(index);
            ObjectPersistenceManager.getDefault().saveObject(places, PLACES_OBJECT_NAME);

            firePlaceRemoved(place);
        }
    }

    private int indexOf(Object id) {
        for (int i = 0; i < places.size(); i++) {
            Object oid = places.get(i).getId();
            if (oid != null && oid.equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
