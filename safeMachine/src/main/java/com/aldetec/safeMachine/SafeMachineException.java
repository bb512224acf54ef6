/*
 * Unchecked exception that either wraps a cause or carries a message.
 */
package com.aldetec.safeMachine;

public class SafeMachineException extends RuntimeException {

    public SafeMachineException(Throwable t) {
        super(t);
    }

    public SafeMachineException(String message) {
        super(message);
    }
}
