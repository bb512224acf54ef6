/*
 * Carries a source object and the index key that NodeIndexer uses to find the nodes to refresh.
 */
package com.aldetec.safeMachine;

public class NodeUpdatedEvent {

    private Object source;
    private Object index;

    public NodeUpdatedEvent(Object source, Object index) {
        this.source = source;
        this.index = index;
    }

    public NodeUpdatedEvent(SafeMachineNode node) {
        this.source = node;
        // The index is read once here, so a later change to the node's index does not change this
        // event.
        this.index = node.getIndex();
    }

    public Object getSource() {
        return source;
    }

    public Object getIndex() {
        return index;
    }

}
