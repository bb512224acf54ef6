package com.aldetec.safeMachine.persistence;

import java.io.Serializable;

/**
 * Hides the hidden files of Unix, whose names start with a dot.
 */
public class UnixObjectFilter implements ObjectFilter, Serializable {

    public String getName() {
        return "Unix";
    }

    public boolean showObject(String path) {
        // Any name starting with a dot is hidden, including "." and "..". A null path throws
        // NullPointerException.
        return !path.startsWith(".");
    }

    /**
     * The filter has no state, so every instance equals every other.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
