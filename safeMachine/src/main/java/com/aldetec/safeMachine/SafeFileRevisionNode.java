/*
 * Presents one stored file revision as a leaf node named after its timestamp, with a property
 * sheet showing that name and the revision's size. Delete and restore do not run on the calling
 * thread; each is handed as a task to the shared SafeMachineTaskExecutor. Restore is offered only
 * for revisions that are not the file's current one.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.SFSFileRevision;

import java.util.Date;

import javax.swing.Action;

import org.openide.actions.DeleteAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

public class SafeFileRevisionNode extends AbstractNode implements RestoreCookie {

    /**
     * This is an inner, non-static class so that getSize can reach the enclosing node's revision.
     * PropertySupport.Reflection finds getSize by name, so renaming the method makes createSheet
     * throw.
     */
    public class RevisionDelegate {
        public long getSize() {
            return (Long) revision.getProperty("SafeFS:Size").getValue();
        }
    }

    private SFSFileRevision revision;

    public SafeFileRevisionNode(SFSFileRevision revision) {
        super(Children.LEAF);
        this.revision = revision;
        // The node name is the timestamp, read as epoch milliseconds and rendered by Date.toString
        // in the local time zone.
        setName(new Date(revision.getTimestamp()).toString());
        setIconBaseWithExtension("com/aldetec/safeMachine/images/File.png");
    }

    public SFSFileRevision getRevision() {
        return revision;
    }

    @Override
    public Action[] getActions(boolean popup) {
        // The null entry is drawn as a separator between delete and restore.
        return new Action[]{
            DeleteAction.get(DeleteAction.class),
            null,
            RestoreAction.get(RestoreAction.class)
        };
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();
        set.setName("default");
        try {
            // Both properties are read-only because the setter name is null; a missing getter
            // surfaces as NoSuchMethodException, which is rethrown unchecked.
            Node.Property property = new PropertySupport.Reflection(this, String.class, "getDisplayName", null);
            property.setName("Name");
            set.put(property);
            property = new PropertySupport.Reflection(new RevisionDelegate(), Long.class, "getSize", null);
            property.setName("Size");
            set.put(property);
        } catch (NoSuchMethodException e) {
            throw new SafeMachineException(e);
        }
        sheet.put(set);
        return sheet;
    }

    @Override
    public boolean canRename() {
        return false;
    }

    @Override
    public boolean canCut() {
        return false;
    }

    @Override
    public boolean canCopy() {
        return false;
    }

    @Override
    public boolean canDestroy() {
        return true;
    }

    @Override
    public void destroy() {
        SafeMachineTaskExecutor.getDefault().execute(new DeleteSafeFileRevisionTask(this));
    }

    @Override
    public boolean canRestore() {
        // Restoring the current revision is refused; the match is decided by
        // SFSFileRevision.equals.
        if (revision.equals(revision.getFile().getCurrentRevision())) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void restore() {
        SafeMachineTaskExecutor.getDefault().execute(new RestoreSafeFileRevisionTask(this));
    }
}
