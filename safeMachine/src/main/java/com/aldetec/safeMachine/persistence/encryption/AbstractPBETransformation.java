/*
 * Base for password-based transformations. generateParameters makes salt parameters, random or a
 * fixed default. getEncryptionFactory derives a secret key from a password with the JCE
 * SecretKeyFactory and pairs it with those parameters in an EncryptionFactory. Subclasses supply
 * the algorithm, transformation, provider and, if needed, a salt size.
 */
package com.aldetec.safeMachine.persistence.encryption;

import com.aldetec.safeFS.SafeEncryptionFactory;
import com.aldetec.safeMachine.persistence.PBEncryptionTransformation;
import com.aldetec.safeMachine.persistence.PersistenceException;
import com.aldetec.safeMachine.persistence.SafeEncryptionParameters;

import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public abstract class AbstractPBETransformation implements PBEncryptionTransformation
{
   private static final byte[] DEFAULT_SALT = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };

   public SafeEncryptionParameters generateParameters()
   {
      return( generateParameters( false ) );
   }

   /**
    * With true every call shares DEFAULT_SALT, so results repeat; with false, getSaltSize() bytes
    * come from SecureRandom. PBESaltEP adds the iteration count.
    */
   public SafeEncryptionParameters generateParameters( boolean useDefault )
   {
      byte[] salt;
      if( useDefault )
         salt = DEFAULT_SALT;
      else
      {
         salt = new byte[getSaltSize()];
         new SecureRandom().nextBytes( salt );
      }
      return( new PBESaltEP( salt ) );
   }

   /**
    * The length of a random salt; a transformation that takes one length only gives it.
    */
   protected int getSaltSize()
   {
      return( 16 );
   }

   public SafeEncryptionFactory getEncryptionFactory( SafeEncryptionParameters encryptionParameters, String password )
   {
      // A null password fails here, before the try, so it is not wrapped in PersistenceException.
      KeySpec keySpec = new PBEKeySpec( password.toCharArray() );
      try
      {
         SecretKeyFactory keyFactory;
         // A null provider uses the platform's default provider order.
         if( getProvider() == null )
            keyFactory = SecretKeyFactory.getInstance( getAlgorithm() );
         else
            keyFactory = SecretKeyFactory.getInstance( getAlgorithm(), getProvider() );
         return( new EncryptionFactory( getTransformation(), getProvider(), 
            keyFactory.generateSecret( keySpec ), encryptionParameters.getParameters() ) );
      }
      catch( Exception e )
      {
         throw( new PersistenceException( e ) );
      }
   }
}
