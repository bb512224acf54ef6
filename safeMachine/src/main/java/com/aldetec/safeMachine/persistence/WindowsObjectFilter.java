package com.aldetec.safeMachine.persistence;

import java.io.Serializable;

/**
 * Hides the system files of Windows: folder settings, thumbnail caches, recycle bins and system folders.
 */
public class WindowsObjectFilter implements ObjectFilter, Serializable {

    public String getName() {
        return "Windows";
    }

    public boolean showObject(String path) {
        // Lower-cased first, so "Thumbs.db" and "THUMBS.DB" are hidden alike; only whole names
        // match.
        String name = path.toLowerCase();
        return !(name.equals("desktop.ini") || name.equals("thumbs.db") || name.equals("$recycle.bin")
                || name.equals("recycler") || name.equals("system volume information")
                || name.equals("pagefile.sys") || name.equals("hiberfil.sys"));
    }

    @Override
    public boolean equals(Object obj) {
        // The filter has no state, so every instance equals every other.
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
