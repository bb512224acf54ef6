/*
 * Builds a safe's root node whose children come straight from a SafeRootChildFactory. It provides
 * the context menu of root actions, without any password handling.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.Safe;

import java.util.ArrayList;

import javax.swing.Action;

import org.openide.actions.CopyAction;
import org.openide.actions.PasteAction;

/**
 * Root Node of a Safe.
 */
public class SafeNoEncryptionRootNode extends SafeBaseRootNode {

	public SafeNoEncryptionRootNode(Safe safe) {
        // Unlike the password-protected root, the child factory is attached at construction, so
        // the children are available at once.
        super(new SafeRootChildFactory(safe), safe);
    }

    public Action[] getActions(boolean popup) {
        ArrayList<Action> actions = new ArrayList<Action>();

        addCommandLauncherActions(actions);
        actions.add(OpenFolderAction.get(OpenFolderAction.class));
        actions.add(RefreshAction.get(RefreshAction.class));
        actions.add(RepairAction.get(RepairAction.class));
        actions.add(new RemoveAction(this));
        // Null entries in the action array are shown as separators in the NetBeans popup menu.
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

}
