/*
 * A callback that receives the new Key whenever a key changes; KeyDialog uses it to check its
 * inputs again.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.Key;

/***********************************************************
 *
 * Description: Handle change of encryption key
 *
 ***********************************************************/
public interface KeyChangeListener {
   
    public void updateKey(Key key);
}
