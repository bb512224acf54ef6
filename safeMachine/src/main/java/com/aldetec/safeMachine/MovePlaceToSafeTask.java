/*
 * Copies a place object into a safe through the parent task. It then deletes the source tree, but
 * only if the copy executed and was not cancelled.
 */
package com.aldetec.safeMachine;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.bushe.swing.event.EventBus;

public class MovePlaceToSafeTask extends CopyPlaceToSafeTask {

    public MovePlaceToSafeTask(PlaceNode sourceNode, SafeNode destinationNode) {
        super(sourceNode, destinationNode);
    }

    @Override
    public String getDisplayName() {
        return "Moving " + getSourceNode().getDisplayName();
    }

    @Override
    public void execute() {
        super.execute();
        // A failed delete surfaces as SafeMachineException, and the parent node is notified either
        // way; a cancelled or unexecuted copy keeps the source and publishes no event.
        if (!isCanceled() && isExecuted()) {
            try {
                ((FileObject)getSourceNode().getObject()).delete(new AllFileSelector());
            } catch (FileSystemException e) {
                throw new SafeMachineException(e);
            } finally {
                if (getSourceNode().getParentNode() instanceof SafeMachineNode) {
                    EventBus.publish(new NodeUpdatedEvent((SafeMachineNode)getSourceNode().getParentNode()));
                }
            }
        }
    }

}
