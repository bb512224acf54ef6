/*
 * Module lifecycle hooks. restored installs the NetBeans proxy selector, subscribes the
 * NodeEventSubscriber singleton to NodeUpdatedEvent, and on Windows starts the updater silently.
 * close unsubscribes that same singleton instance.
 */
package com.aldetec.safeMachine;

import com.aldetec.common.ASProxySelector;

import org.bushe.swing.event.EventBus;
import org.openide.modules.ModuleInstall;
import org.openide.util.Utilities;

/**
 * Manages a module's lifecycle.
 */
public class Installer extends ModuleInstall {

    @Override
    public void restored() {
        
        // Install the NetBeans based proxy selector
        
        ASProxySelector.setDefault(new NbASProxySelector());
                
        // Subscribe to mediator events
        EventBus.subscribe(NodeUpdatedEvent.class, NodeEventSubscriber.getInstance());
                
        
        // Run windows updates
        
        if (Utilities.isWindows()){
            // Any Throwable from starting the updater is swallowed, so module startup goes on
            // without it.
            try{
                launchWindowsUpdate();
            }catch(Throwable t){
                // failures of the updater are ignored
            }
        }
        
    }

    @Override
    public void close() {
        
        // Unregister mediator
        EventBus.unsubscribe(NodeUpdatedEvent.class, NodeEventSubscriber.getInstance());
      
    }
    
    private void launchWindowsUpdate(){
        runCommand("updater", "/silent");
    }   
    
    /**
     * Starts the process and returns without waiting for it; a failure to start is wrapped in
     * SafeMachineException.
     */
    private Process runCommand(String... command){
        ProcessBuilder pb = new ProcessBuilder(command);        
        try {
            return pb.start();
        } catch (Exception e) {
            throw new SafeMachineException(e);
        }
    }
    
}
