package com.aldetec.common;

/**
 * A <code>LocalLocation</code> is a <code>Location</code> in the local file
 * system.  It has no configured options.
 *
 */
public class LocalLocation implements Location {

    /**
     * Null after the no-argument constructor until setPath is called.
     */
    private String path;

    /**
     * Constructs an empty <code>LocalLocation</code>.
     */
    public LocalLocation() {
    }

    /**
     * Constructs a <code>LocalLocation</code> with the specified path.
     * @param path the local path
     */
    public LocalLocation(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Always null, because a local location carries no options.
     */
    public Object getOptions() {
        return null;
    }
}
