/*
 * Holds a stored safe's id, name, location, encryption choice and object filter as a serializable
 * bean whose equality rests only on its id. The nested adapter turns the safe's Encryption into a
 * SafeEncryptionFactory. For KeyEncryption it loads the key record and its secret key through
 * KeyPersistenceManager. For PasswordBasedEncryption it asks SafePersistenceManager for the safe's
 * password. In both cases it finds the transformation through EncryptionTransformationUtil.
 */
package com.aldetec.safeMachine.persistence;

import com.aldetec.common.Location;
import com.aldetec.safeFS.SafeEncryptionFactory;

import java.io.Serializable;

public class Safe implements Serializable
{
   /**
    * Identity of the safe: equals and hashCode look only at this field, so two safes with equal
    * ids are equal whatever else differs.
    */
   private Object id;
   private String name;
   private Location location;
   private Encryption encryption;
   private ObjectFilter objectFilter;

   public Object getId()
   {
      return( id );
   }

   public void setId( Object id )
   {
      this.id = id;
   }

   public String getName()
   {
      return( name );
   }

   public void setName( String name )
   {
      this.name = name;
   }

   public Location getLocation()
   {
      return( location );
   }

   public void setLocation( Location location )
   {
      this.location = location;
   }

   public Encryption getEncryption()
   {
      return( encryption );
   }

   public void setEncryption( Encryption encryption )
   {
      this.encryption = encryption;
   }

   public ObjectFilter getObjectFilter()
   {
      return( objectFilter );
   }

   public void setObjectFilter( ObjectFilter objectFilter )
   {
      this.objectFilter = objectFilter;
   }

   @Override
   public boolean equals( Object obj )
   {
      if( obj == null )
         return( false );
      if( getClass() != obj.getClass() )
         return( false );
      final Safe other = (Safe)obj;
      // Equal when both ids are the same reference (both null included) or equal by equals; a null
      // id never equals a non-null one.
      if( this.id != other.id && ( this.id == null || !this.id.equals( other.id ) ) )
         return( false );
      return( true );
   }

   @Override
   public int hashCode()
   {
      int hash = 3;
      // Built from id alone so it agrees with equals; every null-id safe gets the same hash.
      hash = 47 * hash + ( this.id != null ? this.id.hashCode() : 0 );
      return( hash );
   }

   public static class SafeEncryptionFactoryAdapter
   {
      public SafeEncryptionFactoryAdapter()
      {
         super();
      }

      /**
       * Returns null when the safe has no encryption. It throws PersistenceException when a needed
       * password is null or the Encryption is neither KeyEncryption nor PasswordBasedEncryption.
       */
      public SafeEncryptionFactory adapt( Safe safe )
      {
         if( safe.getEncryption() == null )
            return( null );
         if( safe.getEncryption() instanceof KeyEncryption )
         {
            KeyEncryption keyEncryption = (KeyEncryption)safe.getEncryption();
            Key key = KeyPersistenceManager.getDefault().load( keyEncryption.getKeyId() );
            // The secret key is found by the key record's path, so the key for keyId must already
            // be stored. The transformation comes from the secret key's own transformation and
            // provider, not from the safe.
            SafeSecretKey secretKey = KeyPersistenceManager.getDefault().loadSecretKey( key.getPath() );
            KeyEncryptionTransformation et = (KeyEncryptionTransformation)
               EncryptionTransformationUtil.getEncryptionTransformation( secretKey.getTransformation(), secretKey.getProvider(), KeyEncryptionTransformation.class );
            // A password-encrypted key needs the key's password from KeyPersistenceManager; a null
            // password stops here.
            if( secretKey.isPasswordEncrypted() )
            {
               String password = KeyPersistenceManager.getDefault().getEncryptionPassword( key );
               if( password == null )
                  throw( new PersistenceException( "No password provided." ) );
               return( et.getEncryptionFactory( secretKey, password ) );
            }
            return( et.getEncryptionFactory( secretKey ) );
         }
         if( safe.getEncryption() instanceof PasswordBasedEncryption )
         {
            String password = SafePersistenceManager.getDefault().getPassword( safe );
            if( password == null )
               throw( new PersistenceException( "No password provided." ) );
            PasswordBasedEncryption encryption = (PasswordBasedEncryption)safe.getEncryption();
            PBEncryptionTransformation et = (PBEncryptionTransformation)
               EncryptionTransformationUtil.getEncryptionTransformation( encryption.getTransformation(), encryption.getProvider(), PBEncryptionTransformation.class );
            // Passing true asks for default rather than random parameters; in
            // AbstractPBETransformation this is its fixed salt, so reopening with the same
            // password rebuilds the same factory settings.
            return( et.getEncryptionFactory( et.generateParameters( true ), password ) );
         }
         throw( new PersistenceException( "Unknown encryption type." ) );
      }
   }

   public static abstract class Encryption implements Serializable
   {
   }

   public static class KeyEncryption extends Encryption
   {
      /**
       * Id of the stored key record that the adapter loads.
       */
      private Object keyId;

      public Object getKeyId()
      {
         return( keyId );
      }

      public void setKeyId( Object keyId )
      {
         this.keyId = keyId;
      }
   }

   public static class PasswordBasedEncryption extends Encryption
   {
      private String transformation;
      private String provider;

      public String getTransformation()
      {
         return( transformation );
      }

      public void setTransformation( String transformation )
      {
         this.transformation = transformation;
      }

      public String getProvider()
      {
         return( provider );
      }

      public void setProvider( String provider )
      {
         this.provider = provider;
      }
   }
}
