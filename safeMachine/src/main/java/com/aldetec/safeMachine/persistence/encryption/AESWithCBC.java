package com.aldetec.safeMachine.persistence.encryption;

import com.aldetec.safeFS.SafeEncryptionFactory;
import com.aldetec.safeMachine.persistence.SafeEncryptionParameters;
import com.aldetec.safeMachine.persistence.SafeSecretKey;
import com.aldetec.safeMachine.persistence.SupportedETransformation;

import javax.crypto.spec.SecretKeySpec;

/**
 * Key encryption with AES in CBC mode with padding, through the Bouncy Castle provider; the
 * initialisation vector is kept with the key.
 */
public class AESWithCBC extends AbstractKETransformation implements SupportedETransformation
{
   /**
    * 16 bytes, the AES block size, which is the length CBC needs for its initialisation vector.
    */
   private static final int IV_SIZE = 16;

   public int getRank()
   {
      return( RANK_HIGH );
   }

   public String getDisplayName()
   {
      return( "AES" );
   }

   public String getAlgorithm()
   {
      return( "AES" );
   }

   public String getTransformation()
   {
      return( "AES/CBC/PKCS5Padding" );
   }

   public String getProvider()
   {
      return( "BC" );
   }

   public int[] getKeySizes()
   {
      // Sizes in bits, as passed on to KeyGenerator.init.
      return( new int[] { 128, 192, 256 } );
   }

   public SafeEncryptionParameters generateParameters()
   {
      return( CBCParametersGenerator.generateParameters( IV_SIZE ) );
   }

   /**
    * The IV comes from the parameters stored with the key, so a key always decrypts with the IV it
    * was stored with. Password is needed only for password encrypted keys.
    */
   public SafeEncryptionFactory getEncryptionFactory( SafeSecretKey secretKey, String password )
   {
      return( new EncryptionFactory( getTransformation(), getProvider(),
         new SecretKeySpec( decryptKey( secretKey, password ), getAlgorithm() ),
         secretKey.getEncryptionParameters().getParameters() ) );
   }

   public String toString()
   {
      return( getDisplayName() );
   }
}
