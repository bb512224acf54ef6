/*
 * Deletes the object behind a SafeNode as a task. execute first drops the node from the
 * NodeIndexer, then either removes an object that is already marked deleted or marks it deleted.
 * It then publishes a NodeUpdatedEvent for the parent node and closes the node's open windows. One
 * static lock makes every instance run its deletion one at a time. isExecuted turns true only
 * after a full run; a node with no object leaves it false.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.AbstractTask;
import com.aldetec.safeFS.SFSObject;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.bushe.swing.event.EventBus;

/***********************************************************
 *
 * Description:  SafeMachine Object deletion task
 *
 ***********************************************************/
public class DeleteSafeObjectTask extends AbstractTask implements 
                SafeMachineTask
{                  
    /**
     * Static, so it is shared by every instance: two deletions never overlap, even when they come
     * from different tasks.
     */
    private static Lock lock = new ReentrantLock();
    
    private SafeNode node;
    private boolean executed;
    
    public DeleteSafeObjectTask(SafeNode node){
        this.node = node;
    }
    
    @Override
    public String getDisplayName(){
        return "Deleting " + node.getDisplayName();
    }
    
    @Override
    public boolean isExecuted(){
        return executed;
    }
    
    @Override
    public void execute(){
        SFSObject object = (SFSObject)node.getObject();
        if (object == null){
            executed = false;
            return;
        }
        
        lock.lock();
        try {
            NodeIndexer.getInstance().removeNode(node);
            // A second delete of an object already marked deleted removes it for good; the first
            // delete only marks it.
            if (object.isDeleted()){
                object.remove();
            }else {
                object.delete();                
            }
        }finally {
            // The nested finally lets the lock be released even if publishing the event throws.
            try {
                if( node.getParentNode() instanceof SafeMachineNode ){
                    EventBus.publish( new NodeUpdatedEvent((SafeMachineNode)node.getParentNode()));
                }               
            } finally {
                lock.unlock();
            }
                       
        } 
        
        // This is reached only when the deletion did not throw, so windows stay open after a
        // failure.
        node.closeOpenedWindows();
        
        executed = true;
    } 
          
}
