/*
 * Produces one key per stored safe and builds a root node for each one according to its encryption
 * type. It registers itself with the persistence manager and re-reads the full list whenever a
 * safe is saved or removed. It also registers the password and key root nodes it creates with
 * their matching listeners.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.KeyPersistenceManager;
import com.aldetec.safeMachine.persistence.Safe;
import com.aldetec.safeMachine.persistence.SafeListener;
import com.aldetec.safeMachine.persistence.SafePersistenceManager;

import java.util.ArrayList;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

/**
 * Creates the Safes child nodes.
 */
public class SafesChildFactory extends ChildFactory<Safe> implements SafeListener {

  public SafesChildFactory() {
    // Registering in the constructor means every instance receives safe events from creation on.
    SafePersistenceManager.getDefault().addSafeListener(this);
  }

  public void saveSafe(Safe safe) {
    // refresh(false) re-runs createKeys without waiting, so the node list is rebuilt from
    // loadAll().
    refresh(false);
  }

  public void removeSafe(Safe safe) {
    refresh(false);
  }

  public void setSafePassword(Safe safe, String password) {
  }

  protected boolean createKeys(List<Safe> toPopulate) {
    // Keys follow the order returned by loadAll(); an empty result leaves the node without
    // children.
    ArrayList<Safe> safes = SafePersistenceManager.getDefault().loadAll();
    for (int i = 0; i < safes.size(); i++) {
      toPopulate.add(safes.get(i));
    }
    
    return true;
  }

  protected Node createNodeForKey(Safe key) {
    // Password-based safes get a node that listens for password changes. Key-encrypted safes get a
    // node that listens for key changes. Every other safe gets a node with no listener.
    if (key.getEncryption() instanceof Safe.PasswordBasedEncryption) {
      SafePasswordRootNode node = new SafePasswordRootNode(key);
      SafePersistenceManager.getDefault().addSafeListener(node);
      return node;
    }
    else if (key.getEncryption() instanceof Safe.KeyEncryption) {
      SafeKeyRootNode node = new SafeKeyRootNode(key);
      KeyPersistenceManager.getDefault().addKeyListener(node);
      return node;
    }
    else {
      return new SafeNoEncryptionRootNode(key);
    }
  }
}
