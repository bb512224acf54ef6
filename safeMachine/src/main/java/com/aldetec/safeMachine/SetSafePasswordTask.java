/*
 * Opens a password-protected safe after its password was entered, resolving the file system
 * through the location's manager. On failure it resets the safe's stored password, shows an error
 * and leaves executed false. On success it notifies listeners with the current password,
 * optionally remembers it, mounts the safe and marks the task executed.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.AbstractTask;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeMachine.persistence.Safe;
import com.aldetec.safeMachine.persistence.SafePersistenceManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

public class SetSafePasswordTask extends AbstractTask implements SafeMachineTask {
    
    private static final Logger logger = Logger.getLogger(SetSafePasswordTask.class.getName());
    
    private Safe safe;
    private boolean rememberPassword;
    private boolean executed;
    
    public SetSafePasswordTask(Safe safe, boolean rememberPassword) {
        this.safe = safe;
        this.rememberPassword = rememberPassword;
    }
    
    public String getDisplayName() {
        return "Opening " + safe.getName();
    }
    
    public boolean isExecuted() {
        return this.executed;
    }
    
    public void execute() {
        SafeFileSystem fs;
        try {
            fs = LocationProviderUtil.getSafeFileSystemManager(safe.getLocation()).resolveFileSystem(safe.getLocation(), new Safe.SafeEncryptionFactoryAdapter().adapt(safe));
        } catch (Exception err) {
            // Drops the password held for the safe, so the failed one is not reused.
            SafePersistenceManager.getDefault().resetPassword(safe);
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("The safe can not be opened. The given password is maybe incorrect.", NotifyDescriptor.ERROR_MESSAGE));
            logger.log(Level.SEVERE, null, err);
            return;
        }
        
        SafePersistenceManager.getDefault().fireSafePasswordSet(safe, SafePersistenceManager.getDefault().getPassword(safe));
        if (rememberPassword) {
            SafePersistenceManager.getDefault().rememberPassword(safe);
        }
        
        SafePersistenceManager.getDefault().mount(safe, fs);
        // Reached only after a successful mount, so isExecuted reports a fully opened safe.
        executed = true;
    }
    
}
