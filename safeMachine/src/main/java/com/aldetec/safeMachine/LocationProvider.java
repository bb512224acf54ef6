package com.aldetec.safeMachine;

import com.aldetec.common.Location;
import com.aldetec.safeFS.SafeFileSystemManager;

import java.awt.Component;

import javax.swing.ImageIcon;

public interface LocationProvider {

  /**
   * Lower ranks sort first in the provider list. Ranks are compared as text joined to the name, so
   * rank 10 would sort before rank 2.
   */
  public static final int RANK_HIGH = 1;
  public static final int RANK_MEDIUM = 2;
  public static final int RANK_LOW = 3;

  public static final String PROP_LOCATION = "location";

  public String getProviderName();

  public Component newComponent();

  public Location getLocation(Component component);

  /**
   * Return an message describing why the specified location is invalid, or null if the location is
   * valid.
   */
  public String getInvalidLocationMessage(Component component);

  public SafeFileSystemManager getSafeFileSystemManager(Location location);

  public int getRank();

  public ImageIcon getIcon();

}
