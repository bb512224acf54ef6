/*
 * Named filter that decides from a path whether an object is shown.
 */
package com.aldetec.safeMachine.persistence;

public interface ObjectFilter {

    public String getName();

    public boolean showObject(String path);
    
}
