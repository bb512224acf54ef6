package com.aldetec.safeMachine.persistence;

import java.io.Serializable;

/**
 * Hides the system files of Mac OS: Finder settings, resource forks and volume folders.
 */
public class MacObjectFilter implements ObjectFilter, Serializable {

    public String getName() {
        return "Mac";
    }

    /**
     * Matches the whole string, so only bare names are hidden. Any name starting with "._" is
     * hidden. A null path throws NullPointerException.
     */
    public boolean showObject(String path) {
        return !(path.equals(".DS_Store") || path.startsWith("._") || path.equals(".Trashes")
                || path.equals(".Spotlight-V100") || path.equals(".fseventsd") || path.equals(".TemporaryItems"));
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
