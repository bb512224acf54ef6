/*
 * Copies a safe object out to a place through the parent task, then takes it out of the safe if
 * the copy executed and was not cancelled.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.SFSObject;

import org.bushe.swing.event.EventBus;

public class MoveSafeToPlaceTask extends CopySafeToPlaceTask {

    public MoveSafeToPlaceTask(SafeNode sourceNode, PlaceNode destinationNode) {
        super(sourceNode, destinationNode);
    }

    @Override
    public String getDisplayName() {
        return "Moving " + getSourceNode().getDisplayName();
    }

    @Override
    public void execute() {
        super.execute();
        if (!isCanceled() && isExecuted()) {
            SFSObject object = (SFSObject)getSourceNode().getObject();
            try {
                // An object already reporting isDeleted is removed with remove(); any other object
                // gets delete().
                if (object.isDeleted()) {
                    object.remove();
                } else {
                    object.delete();
                }
            } finally {
                // In finally, so the parent node is notified even if remove or delete throws.
                if (getSourceNode().getParentNode() instanceof SafeMachineNode) {
                    EventBus.publish(new NodeUpdatedEvent((SafeMachineNode)getSourceNode().getParentNode()));
                }
            }
        }
    }

}
