/*
 * Root node for a safe whose encryption uses a stored key, switching among three states each time
 * the key is re-evaluated. The node is broken when KeyPersistenceManager reports the key invalid,
 * locked when the key's secret key is password-encrypted and no password is cached, and open
 * otherwise. A locked node shows a password icon, has no children and refuses folder, copy,
 * rename, launch and versioning operations, which leaves SetPasswordAction as the default. Key
 * saves from the KeyListener callback and password entry both lead back to the private
 * setKeyEncryptionPassword(Key).
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.Key;
import com.aldetec.safeMachine.persistence.KeyListener;
import com.aldetec.safeMachine.persistence.KeyPersistenceManager;
import com.aldetec.safeMachine.persistence.Safe;

import java.util.ArrayList;

import javax.swing.Action;

import org.openide.actions.CopyAction;
import org.openide.actions.PasteAction;
import org.openide.nodes.Children;
import org.openide.windows.WindowManager;

public class SafeKeyRootNode extends SafeBaseRootNode implements KeyListener, SetPasswordCookie {

    /**
     * Created once in the constructor and reused; children are built from it only when the node
     * reaches the open state.
     */
    private SafeRootChildFactory childFactory;
    private Safe safe;
    /**
     * True only after the open branch has run; every gated can* override and getPreferredAction
     * read it.
     */
    private boolean passwordSet;
    private boolean isValidKey;

    public SafeKeyRootNode(Safe safe) {
        super(Children.LEAF, safe);
        childFactory = new SafeRootChildFactory(safe);
        setChildFactory(childFactory);
        this.safe = safe;
        // Passing null makes the private overload load the safe's own key, so the initial state is
        // decided at construction.
        setKeyEncryptionPassword(null);
    }

    public void saveKey(Key key) {
        // Ignored once children exist; only a not-yet-opened node reacts when its own key is
        // saved, and a broken one is refreshed first.
        if (!isInitialized()) {
            if (safe.getEncryption() instanceof Safe.KeyEncryption) {
                Key k = KeyPersistenceManager.getDefault().load(((Safe.KeyEncryption) safe.getEncryption()).getKeyId());
                if (k.equals(key)) {
                    if (isBroken()) {
                        refreshNode(false);
                    }
                    setKeyEncryptionPassword(k);
                }
            }
        }
    }

    public void removeKey(Key key) {
    }

    /**
     * Only the key takes part in the check: if it is the safe's key, the state is re-evaluated
     * from what KeyPersistenceManager now holds.
     */
    public void setKeyEncryptionPassword(Key key, String encryptionPassword) {
        if (safe.getEncryption() instanceof Safe.KeyEncryption) {
            Key k = KeyPersistenceManager.getDefault().load(((Safe.KeyEncryption) safe.getEncryption()).getKeyId());
            if (k.equals(key)) {
                setKeyEncryptionPassword(k);
            }
        }
    }

    /**
     * Precondition for a null key: the safe's encryption must be KeyEncryption, otherwise the cast
     * throws ClassCastException.
     */
    private void setKeyEncryptionPassword(Key key) {
        if (key == null) {
            key = KeyPersistenceManager.getDefault().load(((Safe.KeyEncryption) safe.getEncryption()).getKeyId());
        }
        isValidKey = KeyPersistenceManager.getDefault().isValidKey(key);
        if (!isValidKey) {
            setBroken(true, new SafeMachineException("Key not found."), false);
        } else if (isValidKey && KeyPersistenceManager.getDefault().loadSecretKey(key.getPath()).isPasswordEncrypted() && KeyPersistenceManager.getDefault().getEncryptionPassword(key) == null) {
            setIconBaseWithExtension("com/aldetec/safeMachine/images/PasswordSafe.png");
            setChildren(Children.LEAF);
            passwordSet = false;
        } else {
            setIconBaseWithExtension("com/aldetec/safeMachine/images/Safe.png");
            // Children are created only when isInitialized reports false, so reaching the open
            // state again does not rebuild them.
            if (!isInitialized()) {
                setChildren(Children.create(childFactory, true));
                initialize(getChildren());
            }
            passwordSet = true;
        }
    }

    @Override
    public boolean canCopy() {
        // Each of these overrides defers to the base class only while passwordSet is true;
        // otherwise it answers false, which covers the locked state and a node that has never
        // opened.
        if (passwordSet) {
            return super.canCopy();
        } else {
            return false;
        }
    }

    @Override
    public boolean canRename() {
        if (passwordSet) {
            return super.canRename();
        } else {
            return false;
        }
    }

    @Override
    public boolean canCreateFolder() {
        if (passwordSet) {
            return super.canCreateFolder();
        } else {
            return false;
        }
    }

    @Override
    public boolean canLaunchCommand(CommandLauncher launcher) {
        if (passwordSet) {
            return super.canLaunchCommand(launcher);
        } else {
            return false;
        }
    }

    @Override
    public boolean canOpenFolder() {
        if (passwordSet) {
            return super.canOpenFolder();
        } else {
            return false;
        }
    }

    @Override
    public boolean canEnableVersioning() {
        if (passwordSet) {
            return super.canEnableVersioning();
        } else {
            return false;
        }
    }

    @Override
    public boolean canShowDeletedObjects() {
        if (passwordSet) {
            return super.canShowDeletedObjects();
        } else {
            return false;
        }
    }

    public boolean canSetPassword() {
        // Offered only when the node is locked and its key is valid; a broken node cannot take a
        // password.
        if (!passwordSet && isValidKey) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Action getPreferredAction() {
        // While the node is locked, the default action prompts for the password instead of opening
        // the safe.
        if (passwordSet) {
            return super.getPreferredAction();
        } else {
            return SetPasswordAction.get(SetPasswordAction.class);
        }
    }

    @Override
    public Action[] getActions(boolean popup) {
        // Null entries become menu separators; launcher actions come first, with their own
        // separators added by addCommandLauncherActions.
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
        // A null password means the dialog was left without one, and nothing is stored or
        // scheduled.
        String password = dialog.getPassword();
        if (password != null) {
            Key key = KeyPersistenceManager.getDefault().load(((Safe.KeyEncryption) safe.getEncryption()).getKeyId());
            // The password is handed to the manager first; SetKeyPasswordTask is then queued with
            // the dialog's remember choice.
            KeyPersistenceManager.getDefault().setEncryptionPassword(key, password, false);
            SafeMachineTaskExecutor.getDefault().execute(new SetKeyPasswordTask(safe, key, dialog.getRemember()));
        }
    }

    @Override
    protected void removed() {
        // Stops key callbacks once removed() is called, so a discarded node no longer reacts to
        // key saves.
        KeyPersistenceManager.getDefault().removeKeyListener(this);
    }
}
