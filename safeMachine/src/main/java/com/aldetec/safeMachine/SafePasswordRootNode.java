/*
 * Root node for a safe whose contents stay hidden until a password is available. It starts with
 * leaf children and an alternate icon. setSafePassword() checks the persistence manager and, once
 * a password exists, attaches children from its SafeRootChildFactory. The passwordSet flag then
 * gates the capability checks and the preferred action. The node reacts to password events for its
 * own safe; SafesChildFactory registers it as a listener, and removed() unregisters it.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.Safe;
import com.aldetec.safeMachine.persistence.SafeListener;
import com.aldetec.safeMachine.persistence.SafePersistenceManager;

import java.util.ArrayList;

import javax.swing.Action;

import org.openide.actions.CopyAction;
import org.openide.actions.PasteAction;
import org.openide.nodes.Children;
import org.openide.windows.WindowManager;

/**
 * Root Node of a SFSRoot. This is the root of the Node tree
 * for the object to be visualized as a SFSRoot object. This
 * Node uses the SafeRootChildFactory to provide the file Node
 * children objects.
 */
public class SafePasswordRootNode extends SafeBaseRootNode implements SafeListener, SetPasswordCookie {

  private SafeRootChildFactory childFactory;

  private Safe safe;

  private boolean passwordSet;

  public SafePasswordRootNode(Safe safe) {
    // Starts as a leaf; setSafePassword() below decides whether the real children are attached.
    super(Children.LEAF, safe);
    childFactory = new SafeRootChildFactory(safe);
    setChildFactory(childFactory);

    this.safe = safe;
    // Must run after safe is assigned, because setSafePassword() reads this.safe to check
    // encryption and look up the password.
    setSafePassword();
  }

  /**
   * Saved and removed safes are ignored here; SafesChildFactory refreshes the whole list for those
   * events.
   */
  public void saveSafe(Safe safe) {
  }

  public void removeSafe(Safe safe) {
  }

  public void setSafePassword(Safe safe, String password) {
    // Events for other safes are ignored. The password argument is not used; the state is read
    // again from the persistence manager.
    if (this.safe.equals(safe)) {
      setSafePassword();
    }
  }

  private void setSafePassword() {
    // The node is locked only when the safe uses password-based encryption and no password is
    // stored. Every other encryption type counts as unlocked.
    if (safe.getEncryption() instanceof Safe.PasswordBasedEncryption &&
        SafePersistenceManager.getDefault().getPassword(safe) == null) {
      setIconBaseWithExtension("com/aldetec/safeMachine/images/PasswordSafe.png");
      setChildren(Children.LEAF);
      passwordSet = false;
    }
    else {
      setIconBaseWithExtension("com/aldetec/safeMachine/images/Safe.png");
      // The guard keeps the children from being created twice when a password is set again.
      // Passing true to Children.create builds the keys asynchronously, off the calling thread.
      if (!isInitialized()) {
        setChildren(Children.create(childFactory, true));
        initialize(getChildren());
      }
      passwordSet = true;
    }
  }

  /**
   * This and the following capability checks defer to the superclass only while unlocked; they
   * report false while the safe is locked.
   */
  public boolean canCopy() {
    if (passwordSet) {
      return super.canCopy();
    }
    return false;
  }

  public boolean canRename() {
    if (passwordSet) {
      return super.canRename();
    }
    return false;
  }

  public boolean canCreateFolder() {
    if (passwordSet) {
      return super.canCreateFolder();
    }
    return false;
  }

  public boolean canLaunchCommand(CommandLauncher launcher) {
    if (passwordSet) {
      return super.canLaunchCommand(launcher);
    }
    return false;
  }

  public boolean canOpenFolder() {
    if (passwordSet) {
      return super.canOpenFolder();
    }
    return false;
  }

  public boolean canEnableVersioning() {
    if (passwordSet) {
      return super.canEnableVersioning();
    }
    return false;
  }

  public boolean canShowDeletedObjects() {
    if (passwordSet) {
      return super.canShowDeletedObjects();
    }
    return false;
  }

  /**
   * Setting a password is offered only while the safe is locked.
   */
  public boolean canSetPassword() {
    if (passwordSet) {
      return false;
    }
    return true;
  }

  public Action getPreferredAction() {
    if (passwordSet) {
      return super.getPreferredAction();
    }
    // While locked, the default action (for example, a double-click) opens the password action
    // instead of the usual one.
    return SetPasswordAction.get(SetPasswordAction.class);
  }

  public Action[] getActions(boolean popup) {
    ArrayList<Action> actions = new ArrayList<Action>();

    addCommandLauncherActions(actions);
    actions.add(OpenFolderAction.get(OpenFolderAction.class));
    actions.add(RefreshAction.get(RefreshAction.class));
    actions.add(RepairAction.get(RepairAction.class));
    actions.add(new RemoveAction(this));
    actions.add(null);
    actions.add(SetPasswordAction.get(SetPasswordAction.class));
    actions.add(null);
    actions.add(CreateFolderAction.get(CreateFolderAction.class));
    actions.add(null);
    actions.add(SetObjectFilterAction.get(SetObjectFilterAction.class));
    actions.add(null);
    actions.add(CopyAction.get(CopyAction.class));
    actions.add(PasteAction.get(PasteAction.class));
    actions.add(null);
    actions.add(EnableVersioningAction.get(EnableVersioningAction.class));
    actions.add(null);
    actions.add(ShowDeletedObjectsAction.get(ShowDeletedObjectsAction.class));

    return actions.toArray(new Action[actions.size()]);
  }

  public void setPassword() {
    PasswordDialog dialog = new PasswordDialog(WindowManager.getDefault().getMainWindow());
    dialog.setVisible(true);
    String password = dialog.getPassword();
    // When getPassword() returns null, nothing is stored and no task runs.
    if (password != null) {
      // The password is stored in the manager first. SetSafePasswordTask is then queued on the
      // executor's background thread, so this method returns before the task completes.
      SafePersistenceManager.getDefault().setPassword(safe, password, false);

      SafeMachineTaskExecutor.getDefault().execute(new SetSafePasswordTask(safe, dialog.getRemember()));
    }
  }

  protected void removed() {
    // Undoes the listener registration that SafesChildFactory made when it created this node.
    SafePersistenceManager.getDefault().removeSafeListener(this);
  }

}
