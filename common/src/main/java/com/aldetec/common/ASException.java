package com.aldetec.common;

/**
 * An <code>ASException</code> exception is a wrapper for <code>Exception</code>
 * that extends <code>RuntimeException</code>. It simplifies exception handling.
 * 
 *
 */
public class ASException extends RuntimeException {

    /**
     * Constructs an <code>ASException</code> with the specified cause.
     * @param cause the cause
     */
    public ASException(Throwable cause) {
        // Wrapping keeps the original checked exception reachable through getCause(), so callers
        // can unwrap it after catching this unchecked type.
        super(cause);
    }

    /**
     * Constructs an <code>ASException</code> with the specified message.
     * @param message the message
     */
    public ASException(String message) {
        super(message);
    }
}
