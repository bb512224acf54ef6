/*
 * Root node of the Places tree. Its children are built synchronously by PlacesChildFactory, and
 * its only menu action is the add-place wizard.
 */
package com.aldetec.safeMachine;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;

public class PlacesNode extends AbstractNode
{
	public PlacesNode()
	{
		super(Children.create(new PlacesChildFactory(), false));
		setDisplayName("Places");
	}

	public Action[] getActions(boolean context)
	{
		return new Action[]{new AddPlaceWizardAction()};
	}
	
}
