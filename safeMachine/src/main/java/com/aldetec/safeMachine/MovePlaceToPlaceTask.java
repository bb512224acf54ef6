/*
 * Turns the place-to-place copy into a move by replacing each per-object transfer with a
 * MoveFileObjectTask. Once the run has executed, it publishes a NodeUpdatedEvent for the source's
 * parent node.
 */
package com.aldetec.safeMachine;

import com.aldetec.common.ProgressListener;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.bushe.swing.event.EventBus;

public class MovePlaceToPlaceTask extends CopyPlaceToPlaceTask {

    public MovePlaceToPlaceTask(PlaceNode sourceNode, PlaceNode destinationNode) {
        super(sourceNode, destinationNode);
    }

    @Override
    public String getDisplayName() {
        return "Moving " + getSourceNode().getDisplayName();
    }

    @Override
    public void execute() {
        try {
            super.execute();
        } finally {
            // Published in finally, so the parent is refreshed even when the move throws part-way
            // through, provided isExecuted reports true.
            if (isExecuted() && getSourceNode().getParentNode() instanceof SafeMachineNode) {
                EventBus.publish(new NodeUpdatedEvent((SafeMachineNode)getSourceNode().getParentNode()));
            }
        }
    }

    @Override
    protected void transferObject(FileObject source, FileObject destination) throws FileSystemException {
        // The sub-task is registered through setSubTask while it runs, and its progress becomes
        // this task's progress.
        setSubTask(new MoveFileObjectTask(source, destination));
        getSubTask().addProgressListener(new ProgressListener() {
            @Override
            public void setProgress(double progress) {
                MovePlaceToPlaceTask.this.setProgress(progress);
            }
        });
        getSubTask().execute();
        setSubTask(null);
    }

}
