/*
 * Turns the safe-to-safe copy into a move by running a safeFS MoveTask, which carries the new
 * name, for each transfer. Once the run has executed, it notifies the source's parent node.
 */
package com.aldetec.safeMachine;

import com.aldetec.common.ProgressListener;
import com.aldetec.safeFS.MoveTask;
import com.aldetec.safeFS.SFSObject;

import org.bushe.swing.event.EventBus;

public class MoveSafeToSafeTask extends CopySafeToSafeTask {

    public MoveSafeToSafeTask(SafeNode sourceNode, SafeNode destinationNode) {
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
            // Runs in finally, so a move that throws part-way still refreshes the parent, provided
            // isExecuted reports true.
            if (isExecuted() && getSourceNode().getParentNode() instanceof SafeMachineNode) {
                EventBus.publish(new NodeUpdatedEvent((SafeMachineNode)getSourceNode().getParentNode()));
            }
        }
    }

    @Override
    protected void transferObject(SFSObject source, SFSObject destination, String newName) {
        // Registered as the sub-task while it runs, with its progress passed on as this task's
        // own.
        setSubTask(new MoveTask(source, destination, newName));
        getSubTask().addProgressListener(new ProgressListener() {
            @Override
            public void setProgress(double progress) {
                MoveSafeToSafeTask.this.setProgress(progress);
            }
        });
        getSubTask().execute();
        setSubTask(null);
    }

}
