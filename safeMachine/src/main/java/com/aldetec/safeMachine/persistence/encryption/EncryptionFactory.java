/*
 * Keeps a transformation, provider, secret key and parameter spec. Each call to it yields a new
 * SafeEncryption with a fresh Cipher and those settings.
 */
package com.aldetec.safeMachine.persistence.encryption;

import com.aldetec.safeFS.SafeEncryption;
import com.aldetec.safeFS.SafeEncryptionFactory;
import com.aldetec.safeFS.SafeException;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class EncryptionFactory implements SafeEncryptionFactory
{
   private String transformation;
   private String provider;
   private SecretKey secretKey;
   private AlgorithmParameterSpec parameters;

   public EncryptionFactory( String transformation, String provider, SecretKey secretKey, AlgorithmParameterSpec parameters )
   {
      this.transformation = transformation;
      this.provider = provider;
      this.secretKey = secretKey;
      this.parameters = parameters;
   }

   /**
    * Cipher.getInstance gives an uninitialised cipher; callers such as AbstractKETransformation
    * call initEncryption or initDecryption before using it. Lookup failures become SafeException.
    */
   public SafeEncryption newInstance()
   {
      SafeEncryption encryption = new SafeEncryption();
      try
      {
         // A null provider uses the platform's default provider order.
         if( provider == null )
            encryption.setCipher( Cipher.getInstance( transformation ) );
         else
            encryption.setCipher( Cipher.getInstance( transformation, provider ) );
         encryption.setParameters( parameters );
         encryption.setSecretKey( secretKey );
         return( encryption );
      }
      catch( Exception e )
      {
         throw( new SafeException( e ) );
      }
   }
}
