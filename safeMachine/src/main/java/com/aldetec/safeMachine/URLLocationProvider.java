package com.aldetec.safeMachine;

import com.aldetec.common.Location;
import com.aldetec.safeFS.SafeFileSystemManager;
import com.aldetec.safeFS.generic.GenericFileSystemManager;

import java.awt.Component;

import javax.swing.ImageIcon;

/**
 * Places and safes on a server, reached through one of the registered URLProtocolProviders.
 */
public class URLLocationProvider implements TypableLocationProvider {

  /**
   * One manager is shared by every URL location this provider hands out, so they all go through
   * the same file system manager.
   */
  private SafeFileSystemManager safeFileSystemManager = new GenericFileSystemManager();

  public String getProviderName() {
    return "Server";
  }

  public int getProviderType() {
    return TYPE_ALL;
  }

  public Component newComponent() {
    return new URLLocationComponent();
  }

  /**
   * The component must be one made by newComponent; any other component type fails the cast with a
   * ClassCastException.
   */
  public Location getLocation(Component component) {
    return ((URLLocationComponent) component).getProvidedLocation();
  }

  /**
   * Same rule as getLocation: only components made by newComponent are accepted.
   */
  public String getInvalidLocationMessage(Component component) {
    return ((URLLocationComponent) component).getInvalidLocationMessage();
  }

  /**
   * Returns null for any location that is not a URLLocation, letting other providers claim it.
   */
  public SafeFileSystemManager getSafeFileSystemManager(Location location) {
    if (location instanceof URLLocation) {
      return safeFileSystemManager;
    } else {
      return null;
    }
  }

  public int getRank() {
    return RANK_MEDIUM;
  }

  public ImageIcon getIcon() {
    return null;
  }

  @Override
  public String toString() {
    return getProviderName();
  }
}
