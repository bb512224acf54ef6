/*
 * Abstract store for safes: it loads, saves and removes them, keeps their passwords and tracks
 * mounted file systems. Listeners hear of saves, removals and password changes. The shared
 * instance comes from getDefault, which tries the platform Lookup first and falls back to
 * DefaultSafePM.
 */
package com.aldetec.safeMachine.persistence;

import com.aldetec.safeFS.SafeFileSystem;

import java.util.ArrayList;

import org.openide.util.Lookup;

public abstract class SafePersistenceManager
{
   /**
    * Created lazily by getDefault. setDefault replaces it, and setting null makes the next
    * getDefault resolve an instance again.
    */
   private static SafePersistenceManager persistenceManager;
   /**
    * Called in the order added; a listener added twice is called twice, and removeSafeListener
    * drops only its first entry.
    */
   private ArrayList<SafeListener> listeners = new ArrayList<SafeListener>();

   public static SafePersistenceManager getDefault()
   {
      if( persistenceManager == null )
      {
         persistenceManager = Lookup.getDefault().lookup( SafePersistenceManager.class );
         if( persistenceManager == null )
            persistenceManager = new DefaultSafePM();
      }
      return( persistenceManager );
   }

   public static void setDefault( SafePersistenceManager pm )
   {
      persistenceManager = pm;
   }

   public abstract ArrayList<Safe> loadAll();
   public abstract void save( Safe safe );
   public abstract void remove( Safe safe );
   public abstract String getPassword( Safe safe );
   public abstract void resetPassword( Safe safe );
   public abstract void setPassword( Safe safe, String password, boolean fireSet );
   public abstract void rememberPassword( Safe safe );
   public abstract void mount( Safe safe, SafeFileSystem fileSystem );
   public abstract SafeFileSystem getFileSystem( Safe safe );
   public abstract void umount( Safe safe );

   protected void fireSafeSaved( Safe safe )
   {
      for( int i = 0; i < listeners.size(); i++ )
         listeners.get( i ).saveSafe( safe );
   }

   protected void fireSafeRemoved( Safe safe )
   {
      for( int i = 0; i < listeners.size(); i++ )
         listeners.get( i ).removeSafe( safe );
   }

   /**
    * Public, unlike fireSafeSaved and fireSafeRemoved, so code outside subclasses can announce a
    * password change.
    */
   public void fireSafePasswordSet( Safe safe, String password )
   {
      for( int i = 0; i < listeners.size(); i++ )
         listeners.get( i ).setSafePassword( safe, password );
   }

   public void addSafeListener( SafeListener listener )
   {
      listeners.add( listener );
   }

   public void removeSafeListener( SafeListener listener )
   {
      listeners.remove( listener );
   }
}
