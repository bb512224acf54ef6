/*
 * Node for a file in a safe: it starts as a leaf and keeps a separate revision Children, backed by
 * a SafeFileChildFactory, that is attached only while revisions are shown. Size and last-modified
 * time are read from the current revision's properties and exposed as read-only sheet properties
 * through reflection. Refreshing rebuilds the revision keys once they exist, hides revisions when
 * the file is no longer versioned, and updates the icon from the deleted and versioned state.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeMachine.persistence.Safe;

import java.util.ArrayList;

import javax.swing.Action;

import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

/**
 * The SafeFileNode represents a file in an SFSDirectory.
 */
public class SafeFileNode extends SafeNode implements ShowRevisionsCookie, RefreshCookie, RefreshableNode {
    private SFSFile file;
    /**
     * Created once in the constructor and attached again each time revisions are shown, so the
     * revision keys are reused.
     */
    private Children fileChildren;
    private SafeFileChildFactory childFactory;
    private boolean showRevisions;
    
    public SafeFileNode(SFSFile file, Safe safe) {
        super(Children.LEAF, file, safe);
        childFactory = new SafeFileChildFactory(file, this);
        // Revision keys are built asynchronously and only once these children are attached and
        // their nodes requested.
        fileChildren = Children.create(childFactory, true);
        this.file = file;
        setIcon();
    }
    
    @Override
    public Object  getObject(boolean initialize) {
        return file;
    }
    
    /**
     * Used by the properties but can also be used by anything else.
     */
    public long getFileSize() {
        // Returns 0 when there is no current revision or when reading the property fails for any
        // reason, such as a missing property or a value that is not a Long.
        if (file.getCurrentRevision() == null) {
            return 0;
        } else {
            try {
                return (Long) file.getCurrentRevision().getProperty("SafeFS:Size").getValue();
            } catch (Exception e) {
                return 0;
            }
        }
    }
    
    /**
     * Used by the properties but can also be used by anything else.
     */
    public long getLastModified() {
        // Same fallback as the size: 0 means no current revision or an unreadable value.
        if (file.getCurrentRevision() == null) {
            return 0;
        } else {
            try {
                return (Long) file.getCurrentRevision().getProperty("SafeFS:LastModified").getValue();
            } catch (Exception e) {
                return 0;
            }
        }
    }
    
    @Override
    public Action[] getActions(boolean popup) {
        ArrayList<Action> actions = new ArrayList<Action>();

        addCommandLauncherActions(actions);
        actions.add(RefreshAction.get(RefreshAction.class));
        actions.add(null);
        actions.add(CutAction.get(CutAction.class));
        actions.add(CopyAction.get(CopyAction.class));
        actions.add(PasteAction.get(PasteAction.class));
        actions.add(DeleteAction.get(DeleteAction.class));
        actions.add(null);
        actions.add(EnableVersioningAction.get(EnableVersioningAction.class));
        actions.add(RestoreAction.get(RestoreAction.class));
        actions.add(null);
        actions.add(ShowRevisionsAction.get(ShowRevisionsAction.class));
        return actions.toArray( new Action[actions.size()] );
    }

    @Override
    public boolean canRefresh() {
        // Refresh is offered only while revisions are shown, since it reloads the revision list.
        if (showRevisions) {
            return true;
        } else {
            return false;
        }
    }
    
	@Override
	public void refresh() {
        SafeMachineTaskExecutor.getDefault().execute(new RefreshTask(this, true));
    }
    
    
    /**
     * Refreshes the revision child nodes once their keys have been
     * created and updates the icon.
     */
	@Override
	public void refreshNode() {
        refreshNode(false);
	}

	@Override
	public void refreshNode(boolean refreshContent) {
        // Unbuilt revision keys are not forced into existence by a refresh.
        if (childFactory.areKeysCreated()) {
            childFactory.refreshChildren(refreshContent);
        }
        // Hide the revisions when the file is no longer versioned, before
        // the icon is updated.
        if (!file.isVersioned()) {
            showRevisions(false);
        }
        setIcon();
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = super.createSheet();
        Sheet.Set set = sheet.get("default");
        try {
            Node.Property property;
	    // The null setter makes the property read-only; the getter is looked up by name, so
	    // renaming getFileSize or getLastModified throws NoSuchMethodException, wrapped below.
	    property = new PropertySupport.Reflection(this, Long.class, "getFileSize", null);
	    property.setName("Size");
	    set.put(property);
            property = new PropertySupport.Reflection(this, Long.class, "getLastModified", null);
            property.setName("LastModified");
            set.put(property);
	} catch (NoSuchMethodException e) {
            throw new SafeMachineException(e);
	}
        sheet.put(set);
        return sheet;
    }

    @Override
    public void enableVersioning(boolean enable) {
        super.enableVersioning(enable);
        // Turning versioning off also detaches the revision children if they were shown.
        if (!enable && showRevisions) {
            showRevisions(false);
        }
    }

    
    @Override
    public boolean canShowRevisions() {
        // Revisions can only be shown for versioned files.
        if (file.isVersioned()) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public boolean areRevisionsShown() {
        return showRevisions;
    }
    
    @Override
    public void showRevisions(boolean showRevisions) {
        // Showing swaps in the stored revision children, and hiding replaces them with a leaf so
        // the node cannot be expanded.
        this.showRevisions = showRevisions;
        if (showRevisions) {
            setChildren(fileChildren);
        } else {
            setChildren(Children.LEAF);
        }
    }
    
    private void setIcon() {
        // Deleted takes precedence over versioned, so a deleted versioned file shows the deleted
        // icon.
        if (file.isDeleted()) {   
            setIconBaseWithExtension("com/aldetec/safeMachine/images/DeletedFile.png");
        } else if (file.isVersioned()) {
            setIconBaseWithExtension("com/aldetec/safeMachine/images/VersionedFile.png");
        } else {
            setIconBaseWithExtension("com/aldetec/safeMachine/images/File.png");
        }
    }
}
