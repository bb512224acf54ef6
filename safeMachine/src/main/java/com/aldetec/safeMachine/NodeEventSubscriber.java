/*
 * Reacts to each NodeUpdatedEvent by queuing a RefreshTask for every refreshable node that
 * NodeIndexer lists under the event's index. The first flag passed to RefreshTask is false only
 * when the event's source is that very node, or is an SFSObject on the same file system as the
 * node's object; in every other case it is true. The second flag is always true.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.SFSObject;

import org.bushe.swing.event.EventSubscriber;

public class NodeEventSubscriber implements EventSubscriber<NodeUpdatedEvent> {

    /**
     * Created lazily on the first getInstance call and shared from then on.
     */
    private static NodeEventSubscriber subscriber;

    /** Creates a new instance of NodeEventSubscriber */
    private NodeEventSubscriber() {
    }

    @Override
    public void onEvent(NodeUpdatedEvent event) {
        SafeMachineNode[] nodes = NodeIndexer.getInstance().getNodes(event.getIndex());
        for (SafeMachineNode node : nodes) {
            if (node instanceof RefreshableNode) {
                // Identity comparison, so only the exact node that raised the event takes this
                // branch.
                if (event.getSource() instanceof SafeMachineNode && event.getSource() == node) {
                    SafeMachineTaskExecutor.getDefault().execute(new RefreshTask((RefreshableNode)node, false, true));
                } else if (event.getSource() instanceof SFSObject && node.getObject(false) instanceof SFSObject) {
                    // File systems are compared by identity, not by equals.
                    if (((SFSObject)event.getSource()).getFileSystem() == ((SFSObject)node.getObject()).getFileSystem()) {
                        SafeMachineTaskExecutor.getDefault().execute(new RefreshTask((RefreshableNode)node, false, true));
                    } else {
                        SafeMachineTaskExecutor.getDefault().execute(new RefreshTask((RefreshableNode)node, true, true));
                    }
                } else {
                    SafeMachineTaskExecutor.getDefault().execute(new RefreshTask((RefreshableNode)node, true, true));
                }
            }
        }
    }

    public static NodeEventSubscriber getInstance() {
        if (subscriber == null) {
            subscriber = new NodeEventSubscriber();
        }
        return subscriber;
    }

}
