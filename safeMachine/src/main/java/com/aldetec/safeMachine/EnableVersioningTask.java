/*
 * Turns versioning on or off for a node's object as a task, then publishes a NodeUpdatedEvent for
 * that node. A node with no object returns at once and is never marked executed.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.AbstractTask;
import com.aldetec.safeFS.SFSObject;

import org.bushe.swing.event.EventBus;

/***********************************************************
 *
 * Description:  "Enable versioning" task
 *
 ***********************************************************/
public class EnableVersioningTask extends AbstractTask implements
        SafeMachineTask {
    
    private SafeNode node;
    private boolean enable;
    private boolean executed;
    
    public EnableVersioningTask(SafeNode node, boolean enable){
        this.node = node;
        this.enable = enable;
    }
    
    @Override
    public String getDisplayName(){
        if (enable){
            return "Enabling versioning";
        }
        return "Disabling versioning";
    }
    
    @Override
    public boolean isExecuted(){
        return executed;
    }
    
    @Override
    public void execute(){
        SFSObject object = (SFSObject) node.getObject();
        if (object == null){
            return;
        }
        
        try {
            object.setVersioned(enable);
        }finally{
            // Publishing in finally refreshes views even when setVersioned throws; in that case
            // executed stays false because the exception skips the next line.
            EventBus.publish(new NodeUpdatedEvent(node));
        }
        executed = true;
    }
    
}
