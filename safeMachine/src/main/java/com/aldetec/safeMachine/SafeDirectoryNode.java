/*
 * Node for a safe directory and base class for root nodes; it shows children produced by a
 * SafeDirectoryChildFactory and can switch into a broken state. The node and its factory refer to
 * each other: setNode lets the factory read the node's Safe and report failures through setBroken.
 * While broken, the children are replaced by a leaf and the short description holds the error;
 * clearing it restores the stored children and refreshes the factory. Refresh, repair and folder
 * creation run as tasks on SafeMachineTaskExecutor, while refreshNode walks the child nodes
 * recursively.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeMachine.persistence.Safe;

import java.util.ArrayList;

import javax.swing.Action;

import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

/**
 * The SafeDirectoryNode is the base class for directories and root
 * nodes.
 */
public class SafeDirectoryNode extends SafeNode
        implements LaunchCommandCookie, CreateFolderCookie, OpenFolderCookie,
        ShowDeletedObjectsCookie, RepairCookie, RefreshCookie, RefreshableNode {

    private SafeDirectoryChildFactory childFactory;
    /**
     * Holds the factory-backed children so they can be restored after the broken state swapped
     * them for Children.LEAF.
     */
    private Children directoryChildren;
    private SFSDirectory directory;
    private boolean broken;
    /**
     * Set by the first initialize call; until then there are no stored children to restore and
     * repair is disabled.
     */
    private boolean initialized;

    /**
     * Creates the node for an SFSDirectory.
     * 
     * @param directory the SFSDirectory for this node, can be null.
     * @param safe the safe this directory belongs to
     */
    public SafeDirectoryNode(SFSDirectory directory, Safe safe) {
        this(new SafeDirectoryChildFactory(directory), directory, safe);
    }
    
	private SafeDirectoryNode(SafeDirectoryChildFactory childFactory, SFSDirectory directory, Safe safe) {
        // Children.create with true builds the keys asynchronously, off the calling thread.
        super(Children.create(childFactory, true), directory, safe);
		this.directory = directory;
		this.childFactory = childFactory;
		// The back reference must be set before keys are created, since createKeys reads the node.
		this.childFactory.setNode(this);
        initialize(getChildren());
        setIcon();
	}

    /**
     * Creates a node without an SFSDirectory, the children are taken
     * from the given child factory.
     *
     * @param safe the safe that this directory belongs to
     */
    protected SafeDirectoryNode(SafeDirectoryChildFactory childFactory, Safe safe) {
        super(Children.create(childFactory, true), safe);
        this.childFactory = childFactory;
        this.childFactory.setNode(this);
        initialize(getChildren());
    }
    
    protected SafeDirectoryNode(Children children, Safe safe) {
        // This constructor leaves the factory unset and the node uninitialized; subclasses must
        // call setChildFactory and initialize before using the factory-based methods.
        super(children, safe);
    }
    
    protected void setChildFactory(SafeDirectoryChildFactory childFactory) {
        this.childFactory = childFactory;
        this.childFactory.setNode(this);
    }

    /**
     * Needed by child classes that need to know if the children
     * have been initialized.
     */
    protected boolean isInitialized() {
        return initialized;
    }

    /**
     * Stores the children shown while the node is not broken and marks
     * the node as initialized. Only the first call has an effect.
     */
    protected final void initialize(Children directoryChildren) {
        if (!initialized) {
            this.directoryChildren = directoryChildren;
            initialized = true;
        }
    }
    
    @Override
    public boolean canRefresh() {
        return true;
    }

	@Override
	public void refresh() {
        // When broken, refresh only tries to leave that state; if restoring the children throws
        // and nothing marked the node broken again meanwhile, the node is marked broken with that
        // error.
        if (broken) {
            try {
                setBroken(false, null);
            } catch (Throwable t) {
                if (!broken) {
                    setBroken(true, t);
                }
            }
        } else {
            // The non-broken refresh runs as a task with the flag set to true rather than on the
            // calling thread.
            SafeMachineTaskExecutor.getDefault().execute(new RefreshTask(this, true));
        }
	}

    @Override
    public boolean canRepair() {
        // Repair needs stored children, so only initialized nodes offer it.
        if (initialized) {
            return true;
        } else {
            return false;
        }
    }
        
    @Override
    public void repair() {
        SafeMachineTaskExecutor.getDefault().execute(new RepairTask(this));
    }

    protected boolean isBroken() {
        return broken;
    }

    /**
     * Synchronized so that concurrent broken and recovered transitions from refresh and key
     * creation do not interleave their icon and children changes.
     */
    protected synchronized void setBroken(boolean broken, Throwable throwable) {
        this.broken = broken;
        setIcon();
        String description;
        if (this.broken) {
            setChildren(Children.LEAF);
            // A null throwable, or a message helper that returns null, produces "Unknown error."
            // as the description.
            if (throwable == null) {
                description = null;
            } else {
                description = getThrowableMessage(throwable);
            }
            if (description == null) {
                setShortDescription("Unknown error.");
            } else {
                setShortDescription(description);
            }
        } else {
            // Only initialized nodes have stored children; the others keep their current children
            // and only lose the error description.
            if (initialized) {
                setChildren(directoryChildren);
                childFactory.refreshChildren();
            }
            setShortDescription(null);
        }
    }

	@Override
	public void refreshNode() {
        refreshNode(false);
	}
    
	@Override
	public void refreshNode(boolean refreshContent) {
        // Recovery works as in refresh; when the node is not broken, an unbuilt factory is left
        // untouched so that no key creation is forced.
        if (broken) {
            try {
                setBroken(false, null);
            } catch (Throwable t) {
                if (!broken) {
                    setBroken(true, t);
                }
            }
        } else {
            if (childFactory.areKeysCreated()) {
                childFactory.refreshChildren(refreshContent);
                // Child nodes are refreshed after the keys, with refreshNode() and therefore
                // without reloading content; this recurses down the expanded tree.
                Node[] nodes = getChildren().getNodes();
                for (int i = 0; i < nodes.length; i++) {
                    if (nodes[i] instanceof RefreshableNode) {
                        ((RefreshableNode)nodes[i]).refreshNode();
                    }
                }
            }
            // Goes through refreshIcon so subclasses can switch the icon update off;
            // SafeBaseRootNode does so.
            refreshIcon();
        }
    }

    protected void refreshIcon() {
        setIcon();
    }

	@Override
	public Object getObject(boolean initialize) {
		// The initialize flag is ignored; nodes built without a directory return null.
		return directory;
	}

    @Override
    public Action getPreferredAction() {
        return OpenFolderAction.get(OpenFolderAction.class);
    }

	@Override
	public Action[] getActions(boolean popup) {
        ArrayList<Action> actions = new ArrayList<Action>();

        addCommandLauncherActions(actions);
        actions.add(OpenFolderAction.get(OpenFolderAction.class));
        actions.add(RefreshAction.get(RefreshAction.class));
        actions.add(RepairAction.get(RepairAction.class));
        // Null entries mark separators between the action groups in the popup menu.
        actions.add(null);
        actions.add(CreateFolderAction.get(CreateFolderAction.class));
        actions.add(null);
        actions.add(CutAction.get(CutAction.class));
        actions.add(CopyAction.get(CopyAction.class));
        actions.add(PasteAction.get(PasteAction.class));
        actions.add(DeleteAction.get(DeleteAction.class));
        actions.add(null);
        actions.add(EnableVersioningAction.get(EnableVersioningAction.class));
        actions.add(RestoreAction.get(RestoreAction.class));
        actions.add(null);
        actions.add(ShowDeletedObjectsAction.get(ShowDeletedObjectsAction.class));
        return actions.toArray(new Action[actions.size()]);
	}

    @Override
    public boolean canLaunchCommand(CommandLauncher launcher) {
        // Whether a command applies is left entirely to the launcher.
        return launcher.canLaunch(this);
    }

    @Override
    public void launchCommand(CommandLauncher launcher) {
        launcher.launch(this);
    }

    @Override
    public boolean canCut() {
        if (broken) {
            return false;
        } else {
            return super.canCut();
        }
    }
    
    @Override
    public boolean canCopy() {
        if (broken) {
            return false;
        } else {
            return super.canCopy();
        }
    }

	@Override
	public boolean canCreateFolder() {
        if (broken) {
            return false;
        } else {
            return true;
        }
	}

    @Override
    public boolean canOpenFolder() {
        return true;
    }

    @Override
    public void openFolder() {
        // Each call opens a new details window for this node.
        DetailsTopComponent details = new DetailsTopComponent();
        details.setNode(this);
        details.open();
        details.requestActive();
    }

    @Override
    public void createFolder() {
        SafeMachineTaskExecutor.getDefault().execute(new CreateSafeFolderTask(this));
    }

    @Override
    public boolean canShowDeletedObjects() {
        // Deleted objects can only be shown on a non-broken node whose versioning is enabled.
        if (!broken && isVersioningEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean areDeletedObjectsShown() {
        return childFactory.areDeletedObjectsShown();
    }

    @Override
    public void showDeletedObjects(boolean showDeleted) {
        childFactory.showDeletedObjects(showDeleted);
    }
    
    /**
     * Sets the icon for the broken, deleted or normal state.
     */
    protected void setIcon() {
        // Nodes without a directory, such as root nodes, leave the icon unchanged here. Broken
        // takes precedence over deleted.
        if (directory != null) {
            if (broken) {
                setIconBaseWithExtension("com/aldetec/safeMachine/images/BrokenDirectory.png");
            } else if (directory.isDeleted()){   
                setIconBaseWithExtension("com/aldetec/safeMachine/images/DeletedDirectory.png");
            } else {
                setIconBaseWithExtension("com/aldetec/safeMachine/images/Directory.png");
            }
        }
    }


}
