/*
 * Node for a directory in a place, whose children come from a PlaceDirectoryChildFactory that it
 * links to itself at construction. It keeps a broken flag: when listing fails the node swaps its
 * children for a leaf, shows a broken icon and the error as its short description, and disables
 * cut, copy and folder creation; once listing works again the saved children are restored and
 * re-listed. Create-folder requests and refreshes of a healthy node are handed to tasks on the
 * default SafeMachineTaskExecutor.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.Place;

import java.util.ArrayList;

import javax.swing.Action;

import org.apache.commons.vfs2.FileObject;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

public class PlaceDirectoryNode extends PlaceNode implements LaunchCommandCookie, CreateFolderCookie, OpenFolderCookie, RefreshCookie, RefreshableNode {

    private PlaceDirectoryChildFactory childFactory;
    /**
     * The factory-backed children, saved so they can be put back after a broken spell replaced
     * them with Children.LEAF.
     */
    private Children directoryChildren;
    private FileObject directory;
    private boolean broken;
    
    public PlaceDirectoryNode(FileObject directory, Place place) {
        this(directory, new PlaceDirectoryChildFactory(directory), place);
    }
    
    // Because the super constructor needs the Children object,
    // the child factory can't be created inside this constructor
    // before calling the super constructor.  So the public
    // constructor creates the child factory first and passes it
    // to this private constructor.
    private PlaceDirectoryNode(FileObject directory, PlaceDirectoryChildFactory childFactory, Place place) {
        // Children.create with true builds the children asynchronously, so createKeys runs off the
        // calling thread.
        super(Children.create(childFactory, true), directory, place);
        this.directory = directory;
        this.childFactory = childFactory;
        this.childFactory.setNode(this);
        this.directoryChildren = getChildren();
        setIcon();
    }
    
    /**
     * Leaves directory unset, so getObject returns null, and sets no icon until setBroken is
     * called.
     */
    protected PlaceDirectoryNode(PlaceDirectoryChildFactory childFactory, Place place) {
        super(Children.create(childFactory, true), place);
        this.childFactory = childFactory;
        this.childFactory.setNode(this);
        this.directoryChildren = getChildren();
    }
    
    protected boolean isBroken() {
        return broken;
    }
    
    /**
     * Synchronized so calls from the listing thread and from refresh don't interleave their icon,
     * children and description updates.
     */
    protected synchronized void setBroken(boolean broken, Throwable t) {
        
        this.broken = broken;
        
        // Update the icon.
        setIcon();
        
        // Update the children -- remove them if the node is broken, or
        // restore them and force a refresh of the children if not.
        if (this.broken) {
            setChildren(Children.LEAF);
            String description;
            if (t == null) {
                description = null;
            } else {
                // getThrowableMessage may yield null, which falls through to the generic text
                // below.
                description = getThrowableMessage(t);
            }
            if (description == null) {
                setShortDescription("Unknown error.");
            } else {
                setShortDescription(description);
            }
        } else {
            setChildren(directoryChildren);
            // Restoring the children triggers a new listing; if that listing fails, createKeys
            // marks the node broken again.
            childFactory.refreshChildren();
            setShortDescription(null);
        }
        
    }
    
    @Override
    public void refreshNode() {
        refreshNode(false);
    }
    
    @Override
    public void refreshNode(boolean refreshContent) {
        
        // Does nothing until the children have been listed once, so a refresh never forces the
        // first listing of a directory.
        if (childFactory.areKeysCreated()) {

            childFactory.refreshChildren(refreshContent);

            // Refresh all children nodes that are marked as RefreshableNode.
            Node[] nodes = getChildren().getNodes();
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] instanceof RefreshableNode) {
                    ((RefreshableNode)nodes[i]).refreshNode();
                }
            }
        
        }
        
    }
    
    public boolean areChildrenKeysCreated() {
        return childFactory.areKeysCreated();
    }
    
    @Override
    public Object getObject(boolean initialize) {
        return directory;
    }
    
    public Action getPreferredAction() {
        return OpenFolderAction.get(OpenFolderAction.class);
    }
    
    public Action[] getActions(boolean popup) {
        ArrayList<Action> actions = new ArrayList<Action>();
        addCommandLauncherActions(actions);
        actions.add(OpenFolderAction.get(OpenFolderAction.class));
        actions.add(RefreshAction.get(RefreshAction.class));
        // A null entry becomes a separator in the popup menu.
        actions.add(null);
        actions.add(CreateFolderAction.get(CreateFolderAction.class));
        actions.add(null);
        actions.add(CutAction.get(CutAction.class));
        actions.add(CopyAction.get(CopyAction.class));
        actions.add(PasteAction.get(PasteAction.class));
        actions.add(DeleteAction.get(DeleteAction.class));
        return actions.toArray(new Action[actions.size()]);
    }
    
    @Override
    public boolean canLaunchCommand(CommandLauncher launcher) {
        return launcher.canLaunch(this);
    }

    @Override
    public void launchCommand(CommandLauncher launcher) {
        launcher.launch(this);
    }
    
    @Override
    public boolean canRefresh() {
        return true;
    }
    
    @Override
    public void refresh() {
        
        // For a broken node the retry is done inline: setBroken(false) restores the children and
        // re-lists them, and an exception thrown here re-marks it broken with that error.
        if (isBroken()) {
            try {
            
                // It might be fixed now.
                setBroken(false, null);
        
            } catch (Throwable t) {

                // No, it's still broken.
                if (!isBroken()) {
                    setBroken(true, t);
                }
            
            }
        } else {
            // A healthy node is refreshed by a RefreshTask on the shared executor instead of here.
            SafeMachineTaskExecutor.getDefault().execute(new RefreshTask(this, true));
        }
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
        // Each call opens a new DetailsTopComponent showing this node and brings it to the front.
        DetailsTopComponent details = new DetailsTopComponent();
        details.setNode(this);
        details.open();
        details.requestActive();
    }
    
    @Override
    public void createFolder() {
        SafeMachineTaskExecutor.getDefault().execute(new CreatePlaceFolderTask(this));
    }
    
    private void setIcon() {
        // Icon choice follows the broken flag, which is why setBroken calls this after every
        // change.
        if (broken) {
            setIconBaseWithExtension("com/aldetec/safeMachine/images/BrokenDirectory.png");
        } else {
            setIconBaseWithExtension("com/aldetec/safeMachine/images/Directory.png");
        }
    }
    
}
