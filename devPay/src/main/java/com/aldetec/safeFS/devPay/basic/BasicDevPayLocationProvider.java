/*
 * Offers the basic devPay storage option as a typable location provider. It builds a
 * BasicDevPayLocationComponent for input and reads the chosen location and validation message back
 * from it. For BasicDevPayLocation instances alone, it hands out one shared
 * DevPayFileSystemManager.
 */
package com.aldetec.safeFS.devPay.basic;

import com.aldetec.common.ImageUtil;
import com.aldetec.common.Location;
import com.aldetec.safeFS.SafeFileSystemManager;
import com.aldetec.safeFS.devPay.DevPayFileSystemManager;
import com.aldetec.safeFS.devPay.DevPayLocationComponent;
import com.aldetec.safeMachine.TypableLocationProvider;

import java.awt.Component;

import javax.swing.ImageIcon;

public class BasicDevPayLocationProvider implements TypableLocationProvider
{
	private static final ImageIcon icon = ImageUtil.createImageIcon(BasicDevPayLocationProvider.class,
		"images/SafeMachineOnline.png");

	/**
	 * Created once per provider and returned for every matching location, rather than built per
	 * call.
	 */
	private SafeFileSystemManager safeFileSystemManager = new DevPayFileSystemManager();

	public String getProviderName() { return "Safe Machine Storage"; }
	public int getProviderType() { return TYPE_SAFE; }

	public Component newComponent()
	{
		return new BasicDevPayLocationComponent();
	}

	public Location getLocation(Component component)
	{
		// The cast assumes the component came from newComponent; any other Component type raises
		// ClassCastException.
		return ((DevPayLocationComponent) component).getProvidedLocation();
	}

	public String getInvalidLocationMessage(Component component)
	{
		return ((DevPayLocationComponent) component).getInvalidLocationMessage();
	}

	public SafeFileSystemManager getSafeFileSystemManager(Location location)
	{
		if (location instanceof BasicDevPayLocation) {
			return safeFileSystemManager;
		}
		else {
			// Null tells callers that this provider does not handle other location types.
			return null;
		}
	}

	public int getRank() { return RANK_HIGH; }
	public ImageIcon getIcon() { return icon; }

	public String toString()
	{
		return getProviderName();
	}
}
