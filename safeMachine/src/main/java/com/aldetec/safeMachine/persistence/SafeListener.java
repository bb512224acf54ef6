/*
 * Callback told when a safe is saved, removed or given a password.
 */
package com.aldetec.safeMachine.persistence;

public interface SafeListener
{
   public void saveSafe( Safe safe );
   public void removeSafe( Safe safe );
   public void setSafePassword( Safe safe, String password );
}
