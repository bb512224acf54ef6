/*
 * Unchecked exception that wraps IO failures or reports persistence errors by message.
 */
package com.aldetec.safeMachine.persistence;

public class PersistenceException extends RuntimeException {

    public PersistenceException(Throwable t) {
        super(t);
    }

    public PersistenceException(String message) {
        super(message);
    }
}
