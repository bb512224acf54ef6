package com.aldetec.common;

import java.io.Serializable;

/**
 * A <code>Location</code> is designed to contain a path as well as an 
 * <code>Object</code> that contains the configured options.
 * 
 *
 */
public interface Location extends Serializable {

    /**
     * Returns the location path.
     * @return the location path
     */
    public String getPath();

    /**
     * Returns the <code>Object</code> that represents the configured options.
     * @return the <code>Object</code> containing the configured options
     */
    public Object getOptions();
}
