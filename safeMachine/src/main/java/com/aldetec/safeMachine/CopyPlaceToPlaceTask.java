/*
 * Copies the file object behind one PlaceNode into the folder behind another, as a task with
 * progress and cancellation. execute unwraps both nodes, and copyObject checks the target and
 * resolves name clashes. transferObject then runs a CopyFileObjectTask whose progress is relayed
 * as this task's own. executed records whether a copy took place. Whenever both objects are
 * present, a NodeUpdatedEvent for the destination is published on the EventBus, even when the copy
 * is refused or throws.
 */
package com.aldetec.safeMachine;

import com.aldetec.common.ProgressListener;
import com.aldetec.safeFS.AbstractProgressableTask;
import com.aldetec.safeFS.ProgressableTask;
import com.aldetec.safeFS.SafeTask;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.bushe.swing.event.EventBus;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

public class CopyPlaceToPlaceTask extends AbstractProgressableTask implements  SafeMachineTask {

    /**
     * The running CopyFileObjectTask, held while it runs so cancel can forward to it.
     */
    private ProgressableTask subTask;
    private PlaceNode sourceNode;
    private PlaceNode destinationNode;
    private boolean executed;

    public CopyPlaceToPlaceTask(PlaceNode sourceNode, PlaceNode destinationNode) {
        this.sourceNode = sourceNode;
        this.destinationNode = destinationNode;
    }

    public String getDisplayName() {
        return "Copying " + sourceNode.getDisplayName();
    }

    protected ProgressableTask getSubTask() {
        return subTask;
    }

    protected void setSubTask(ProgressableTask subTask) {
        this.subTask = subTask;
    }

    protected PlaceNode getSourceNode() {
        return sourceNode;
    }

    protected PlaceNode getDestinationNode() {
        return destinationNode;
    }

    public boolean isExecuted() {
        return executed;
    }

    protected void setExecuted(boolean executed) {
        this.executed = executed;
    }

    @Override
    public void cancel() {
        super.cancel();
        // subTask is copied to a local, so a concurrent reset of subTask to null cannot slip
        // between the check and the call.
        SafeTask task = subTask;
        if (task != null) {
            task.cancel();
        }
    }

    public void execute() {
        FileObject sourceObject = (FileObject) sourceNode.getObject();
        FileObject destinationObject = (FileObject) destinationNode.getObject();

        // A node without a backing object makes the task a no-op that reports not executed.
        if ((sourceObject == null) || (destinationObject == null)) {
            executed = false;
            return;
        }
        try {
            executed = copyObject(sourceObject, destinationObject);
        } finally {
            EventBus.publish(new NodeUpdatedEvent(destinationNode));
        }

    }

    /**
     * Returns false without copying when source equals destination, when
     * FileObjectUtil.isParent(destination, source) holds, or when destination is not a folder.
     */
    private boolean copyObject(FileObject source, FileObject destination) {
        try {
            if (source.equals(destination) || FileObjectUtil.isParent(destination, source)) {
                return false;
            }
            if (destination.getType() != FileType.FOLDER) {
                return false;
            }

            FileObject fileObject = destination.resolveFile(source.getName().getBaseName());
            // A name clash has three outcomes. If the existing entry relates to the source through
            // FileObjectUtil.isParent, the copy is refused. If the source already sits in the
            // destination folder, the copy gets a new name. Otherwise the user is asked whether to
            // replace the entry.
            if (fileObject.exists()) {
                if (FileObjectUtil.isParent(source, fileObject)) {
                    return false;
                } else if (source.getParent().equals(destination)) {
                    // Copying a.txt within its own folder gives "Copy of a.txt", or a numbered
                    // variant if that name is taken.
                    fileObject = destination.resolveFile(getCopyName("Copy of " + source.getName().getBaseName(),
                              destination));
                } else {
                    NotifyDescriptor d = new NotifyDescriptor.Confirmation(
                            "An object already exists with the same name in the destination folder. "
                            + "Do you want to replace it?", "Replace object",
                            NotifyDescriptor.OK_CANCEL_OPTION);
                    if (DialogDisplayer.getDefault().notify(d) != NotifyDescriptor.OK_OPTION) {
                        return false;
                    }
                    // The old object and everything under it is removed first. The name is then
                    // resolved again, so the copy targets a fresh file object.
                    fileObject.delete(new AllFileSelector());
                    fileObject = destination.resolveFile(source.getName().getBaseName());
                }
            }

            transferObject(source, fileObject);
            return true;
        } catch (FileSystemException e) {
            throw new SafeMachineException(e);
        }
    }

    /**
     * Progress from the sub-task is forwarded unchanged, so this task's progress tracks the copy's
     * progress.
     */
    protected void transferObject(FileObject source, FileObject destination) throws FileSystemException {
        subTask = new CopyFileObjectTask(source, destination);
        subTask.addProgressListener(new ProgressListener() {

            public void setProgress(double progress) {
                CopyPlaceToPlaceTask.this.setProgress(progress);
            }
        });
        subTask.execute();
        subTask = null;
    }

    // Returns the pattern, or the pattern followed by the first free number, as a free child name
    private String getCopyName(String pattern, FileObject directory) {
        try {
            if (directory.getChild(pattern) == null) {
                return pattern;
            }
            // Numbering starts at 1 and counts up. With "Copy of a.txt" and "Copy of a.txt 1" both
            // taken, the result is "Copy of a.txt 2".
            int i = 1;
            while (true) {
                String name = pattern + " " + i;
                if (directory.getChild(name) == null) {
                    return name;
                }
                i++;
            }
        } catch (FileSystemException e) {
            throw new SafeMachineException(e);
        }
    }
}
