package com.aldetec.amazonS3;

import com.aldetec.common.Location;
import com.aldetec.safeFS.SafeFileSystemManager;
import com.aldetec.safeFS.amazonS3.AmazonS3FileSystemManager;
import com.aldetec.safeMachine.TypableLocationProvider;

import java.awt.Component;

import javax.swing.ImageIcon;

/**
 * Offers safes kept in a bucket of Amazon S3 (or of the server named by
 * AmazonS3ClientFactory.ENDPOINT_PROPERTY).
 */
public class AmazonS3LocationProvider implements TypableLocationProvider
{
	/**
	 * One manager instance serves every AmazonS3Location this provider accepts.
	 */
	private SafeFileSystemManager safeFileSystemManager = new AmazonS3FileSystemManager();

	public String getProviderName() { return "Amazon S3"; }
	public int getProviderType() { return TYPE_SAFE; }

	public Component newComponent()
	{
		return new AmazonS3LocationComponent();
	}

	public Location getLocation(Component component)
	{
		// The cast assumes the component came from newComponent(). Any other component type throws
		// ClassCastException.
		return ((AmazonS3LocationComponent) component).getProvidedLocation();
	}

	public String getInvalidLocationMessage(Component component)
	{
		// Null means every field is filled. The same cast rule applies here.
		return ((AmazonS3LocationComponent) component).getInvalidLocationMessage();
	}

	/**
	 * Returns null for any location that is not an AmazonS3Location, letting other providers
	 * claim it.
	 */
	public SafeFileSystemManager getSafeFileSystemManager(Location location)
	{
		if (location instanceof AmazonS3Location) {
			return safeFileSystemManager;
		}
		else {
			return null;
		}
	}

	public int getRank() { return RANK_MEDIUM; }
	public ImageIcon getIcon() { return null; }

	public String toString()
	{
		return getProviderName();
	}
}
