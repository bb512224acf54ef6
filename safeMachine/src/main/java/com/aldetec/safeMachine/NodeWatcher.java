package com.aldetec.safeMachine;

/**
 * Implementations start and stop observing a given node.
 */
public interface NodeWatcher {
    
    public void watch(SafeMachineNode node);
    public void stopWatching(SafeMachineNode node);
    
}
