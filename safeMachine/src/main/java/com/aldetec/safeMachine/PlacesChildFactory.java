/*
 * Supplies the children of the Places tree, creating one PlaceRootNode for each place loaded from
 * PlacePersistenceManager. It registers itself as a place listener when constructed. Every save or
 * removal then triggers an asynchronous rebuild of the keys, so the tree follows the stored
 * places.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.Place;
import com.aldetec.safeMachine.persistence.PlaceListener;
import com.aldetec.safeMachine.persistence.PlacePersistenceManager;

import java.util.ArrayList;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

public class PlacesChildFactory extends ChildFactory<Place> implements PlaceListener
{
	public PlacesChildFactory()
	{
		PlacePersistenceManager.getDefault().addPlaceListener(this);
	}

	public void savePlace(Place place)
	{
		refresh(false);
	}

	public void removePlace(Place place)
	{
		refresh(false);
	}

	protected boolean createKeys(List<Place> list)
	{
		// Keys are copied one by one, and returning true marks the list as complete.
		ArrayList<Place> places = PlacePersistenceManager.getDefault().loadAll();
		for (int i = 0; i < places.size(); i++)
			list.add(places.get(i));

		return true;
	}

	protected Node createNodeForKey(Place place)
	{
		return new PlaceRootNode(place);
	}

}
