/*
 * Callbacks that PlacePersistenceManager invokes on each place save or removal.
 */
package com.aldetec.safeMachine.persistence;

public interface PlaceListener {
    
    public void savePlace(Place place);

    public void removePlace(Place place);

}
