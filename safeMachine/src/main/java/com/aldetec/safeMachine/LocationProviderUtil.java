/*
 * Finds a SafeFileSystemManager for a Location by asking each LocationProvider in the default
 * Lookup, in lookup order, and returning the first non-null answer, so earlier providers win when
 * several match.
 */
package com.aldetec.safeMachine;

import com.aldetec.common.Location;
import com.aldetec.safeFS.SafeFileSystemManager;

import java.util.ArrayList;

import org.openide.util.Lookup;

public class LocationProviderUtil {

  public static SafeFileSystemManager getSafeFileSystemManager(Location location) {

    ArrayList<LocationProvider> providers = new ArrayList<LocationProvider>(
        Lookup.getDefault().lookupAll(LocationProvider.class));

    for (LocationProvider provider : providers) {

      SafeFileSystemManager fileSystemManager = provider.getSafeFileSystemManager(location);
      if (fileSystemManager != null) {
        return fileSystemManager;
      }
    }
    // Null when the lookup holds no providers or every provider returned null for this location.
    return null;
  }

}
