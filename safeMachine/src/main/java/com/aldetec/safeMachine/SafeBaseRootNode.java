/*
 * Root node for a Safe: it wraps the persisted Safe record and reaches the Safe's SFSRoot through
 * a SafeRootChildFactory. Most capability checks first ask the factory for the root with
 * initialize false, return false when there is none, and otherwise defer to SafeDirectoryNode.
 * Renames and object-filter changes are applied to the root or Safe and then saved through
 * SafePersistenceManager. A failure to obtain the root puts the node into the broken state, which
 * changes the icon and by default shows an error dialog.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.SFSRoot;
import com.aldetec.safeMachine.persistence.Safe;
import com.aldetec.safeMachine.persistence.SafePersistenceManager;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Children;
import org.openide.windows.WindowManager;

/**
 * The SafeBaseRootNode is a node in the context of an SFSRoot. It is
 * the base for the root nodes of a Safe.
 */
public abstract class SafeBaseRootNode extends SafeDirectoryNode 
        implements RemoveCookie, SetObjectFilterCookie {
    /**
     * Set only by the factory constructor or setChildFactory, so after the Children constructor
     * every method that reads it needs setChildFactory to have been called first.
     */
    private SafeRootChildFactory childFactory;
    private Safe safe;
    /**
     * True while this class itself calls setName or is inside renameTo, so that renameTo does
     * nothing when it is entered during such a call.
     */
    private boolean updatingName;
    
    public SafeBaseRootNode(Children children, Safe safe) {
        super(children, safe);
        init(safe);
    }
    
    public SafeBaseRootNode(SafeRootChildFactory childFactory, Safe safe) {
        super(childFactory, safe);
        this.childFactory = childFactory;
        init(safe);
    }
    
    private void init(Safe safe) {
        this.safe = safe;
        // The flag keeps the initial name copied from the Safe from being treated as a user rename
        // and written back to the root and persistence.
        updatingName = true;
        setName(safe.getName());
        updatingName = false;
        setIconBaseWithExtension("com/aldetec/safeMachine/images/Safe.png");
    }
    
    @Override
    protected void setChildFactory(SafeDirectoryChildFactory childFactory) {
        super.setChildFactory(childFactory);
        // The cast requires a SafeRootChildFactory; any other factory type fails here with a
        // ClassCastException.
        this.childFactory = (SafeRootChildFactory)childFactory;
    }
    
    @Override
    public Object getObject(boolean initialize) {
        // Any exception from the factory yields null; only the first failure marks the node
        // broken, so the error dialog appears once per broken state.
        try {
            return childFactory.getRoot(initialize);
        } catch (Exception e) {
            if (!isBroken()) {
                setBroken(true, e);
            }
            return null;
        }
    }


    @Override
    protected void setBroken(boolean broken, Throwable throwable) {
        // The two-argument form used by the base class and the child factory always shows the
        // error dialog.
        setBroken(broken, throwable, true);
    }
    
    /**
     * @param throwable the cause of the broken state, can be null
     * @param displayException if true a dialog box displaying the error
     *  message will be displayed
     */
    protected void setBroken(boolean broken, Throwable throwable, boolean displayException) {
        super.setBroken(broken, throwable);
        // The dialog is shown only when entering the broken state, never when it is cleared.
        if (broken && displayException) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("The safe can not be opened.", NotifyDescriptor.ERROR_MESSAGE));
        }
    }


    /**
     * Overridden only to disable the base implementation.
     */
    @Override
    public void refreshIcon() {
    }

    @Override
    public boolean canDestroy() {
        return false;
    }
    
    @Override
    public boolean canCut() {
        return false;
    }
    
    @Override
    public boolean canRefresh() {
        // With initialize false the factory is asked for a root without opening it, so refresh
        // stays disabled until the safe has been opened.
        SFSRoot root = childFactory.getRoot(false);
        if (root == null) {
            return false;
        } else {
            return super.canRefresh();
        }
    }
    
    @Override
    public boolean canLaunchCommand(CommandLauncher launcher) {
        SFSRoot root = childFactory.getRoot(false);
        if (root == null) {
            return false;
        } else {
            return super.canLaunchCommand(launcher);
        }
    }
    
    @Override
    public boolean canEnableVersioning() {
        SFSRoot root = childFactory.getRoot(false);
        if (root == null) {
            return false;
        } else {
            return super.canEnableVersioning();
        }
    }
    
    @Override
    public boolean canShowDeletedObjects() {
        SFSRoot root = childFactory.getRoot(false);
        if (root == null) {
            return false;
        } else {
            return super.canShowDeletedObjects();
        }
    }
    
    @Override
    public boolean canRestore() {
        return false;
    }
    
    @Override
    public boolean canRename() {
        // A broken safe cannot be renamed, because renameTo would have no root to rename.
        if (isBroken()) {
            return false;
        } else {
            return super.canRename();
        }
    }
    
    @Override
    public boolean canSetObjectFilter() {
        // Unlike the other checks this does not defer to the base class; an available root is
        // enough to allow filtering.
        SFSRoot root = childFactory.getRoot(false);
        if (root == null) {
            return false;
        } else {
            return true;
        }
    }

    
    @Override
    public void setObjectFilter() {
        // The dialog starts from the Safe's current filter, and its result is read only after
        // setVisible returns.
        SetObjectFilterDialog dialog = new SetObjectFilterDialog(
                WindowManager.getDefault().getMainWindow(), 
                getSafe().getObjectFilter());
        dialog.setVisible(true);
        if (dialog.setObjectFilter()) {
            getSafe().setObjectFilter(dialog.getObjectFilter());
            // The filter is saved with the Safe, then refreshNode recreates the child keys so
            // createKeys applies the new filter.
            SafePersistenceManager.getDefault().save(getSafe());
            refreshNode(false);
        }
    }
    
    @Override
    protected void renameTo(String name) {
        // Without a root the displayed name is reset to the Safe's stored name. Otherwise the
        // trimmed name goes to the root, the Safe and persistence in that order; for example "
        // Docs " becomes "Docs", the lengths 7 and 4 differ, and setName shows the trimmed form.
        if (!updatingName) {
            updatingName = true;
            try {
                SFSRoot root = (SFSRoot)getObject();
                if (root == null) {
                    setName(safe.getName());
                } else {
                    name = name.trim();
                    root.renameTo(name);
                    safe.setName(name);
                    SafePersistenceManager.getDefault().save(safe);
                    if (getName().length() != name.length()) {
                        // Show the trimmed name.
                        setName(name);
                    }
                }
            } finally {
                // Cleared in finally so a failing rename does not leave later renames ignored.
                updatingName = false;
            }
        }
    }
    
    @Override
    public void remove() {
        // The Safe is only removed after the user picks OK; cancelling or closing the dialog
        // leaves everything unchanged.
        NotifyDescriptor d = new NotifyDescriptor.Confirmation(
               "Are you sure you want to remove this Safe?", "Remove Safe",
               NotifyDescriptor.OK_CANCEL_OPTION);
        if (DialogDisplayer.getDefault().notify(d) == NotifyDescriptor.OK_OPTION) {
            // Persistence is removed first, then the node leaves the index, its windows are
            // closed, and only then does the subclass hook run.
            SafePersistenceManager.getDefault().remove(safe);
            NodeIndexer.getInstance().removeNode(this);
            closeOpenedWindows();
            removed();
        }
    }
    
    
    /**
     * Hook for subclasses to take action when their Safe is removed.
     */
    protected void removed() {
    }
    
    /**
     * Overridden to support broken icon representation.
     */
    @Override
    protected void setIcon() {
        // Root nodes choose between the broken and normal safe icons only; the deleted state used
        // for directories does not apply.
        if (isBroken()) {
            setIconBaseWithExtension("com/aldetec/safeMachine/images/BrokenSafe.png");
        } else {
            setIconBaseWithExtension("com/aldetec/safeMachine/images/Safe.png");
        }
    }
}
