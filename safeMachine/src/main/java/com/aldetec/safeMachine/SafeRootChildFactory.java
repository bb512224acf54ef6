package com.aldetec.safeMachine;

import com.aldetec.safeFS.SFSRoot;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.SafeFileSystems;
import com.aldetec.safeMachine.persistence.Safe;
import com.aldetec.safeMachine.persistence.SafePersistenceManager;

import java.util.List;

/**
 * Provides the children of a Safe's root directory. The root is
 * resolved and mounted the first time it is needed.
 */
public class SafeRootChildFactory extends SafeDirectoryChildFactory {

  private Safe safe;

  /**
   * Set only at the end of initRoot, so a failed resolve is tried again next time.
   */
  private boolean initialized;

	public SafeRootChildFactory(Safe safe) {
    this.safe = safe;
	}
  
  /**
   * Gets the root directory of the Safe.
   * @param initialize whether to resolve the root if it is not yet resolved.
   * @return the root directory, or null if it has not been resolved.
   */
  public SFSRoot getRoot(boolean initialize) {
    if (!initialized && initialize) {
      initRoot();
    }

    if (initialized) {
      return (SFSRoot) getDirectory();
    }

    return null;
  }

  protected boolean createKeys(List<SafeMachineNodeKey> toPopulate) {
    if (!initialized) {
      try {
        initRoot();
      }
      catch (Throwable t) {
        // Marks the node broken once, keeping the first cause, then rethrows.
        if (!getNode().isBroken()) {
          getNode().setBroken(true, t);
        }
        throw new SafeMachineException(t);
      }
    }

    // Let the superclass create the keys of the root's children.
    super.createKeys(toPopulate);
    return true;
  }

  private void initRoot() {
    // A file system already mounted for the safe is reused; otherwise it is resolved and mounted.
    SafeFileSystem fileSystem = SafePersistenceManager.getDefault().getFileSystem(safe);
    if (fileSystem == null) {
      fileSystem = LocationProviderUtil.getSafeFileSystemManager(safe.getLocation()).resolveFileSystem(safe.getLocation(), new Safe.SafeEncryptionFactoryAdapter().adapt(safe));
      SafePersistenceManager.getDefault().mount(safe, fileSystem);
    }
    SFSRoot root = fileSystem.getRoot();

    // Set the file system name to the Safe name
    if (!root.getName().equals(safe.getName())) {
      root.renameTo(safe.getName());
    }

    // The directory must be set before keys are created from it.
    setDirectory(root);

    SafeFileSystems.mount(fileSystem);

    initialized = true;
  }

}
