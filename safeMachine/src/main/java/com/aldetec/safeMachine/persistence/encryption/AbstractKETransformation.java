/*
 * Creates and unwraps secret keys for key-based safe encryption. generateSecretKey draws key bytes
 * from a JCE KeyGenerator and, on request, encrypts them under a password-based transformation
 * together with a fixed verification phrase. decryptKey reverses this: it first decrypts the
 * phrase to reject a wrong password, then returns the key bytes. Subclasses supply the algorithm,
 * transformation, provider and cipher parameters.
 */
package com.aldetec.safeMachine.persistence.encryption;

import com.aldetec.safeFS.SafeEncryption;
import com.aldetec.safeFS.SafeEncryptionFactory;
import com.aldetec.safeMachine.persistence.EncryptionTransformationUtil;
import com.aldetec.safeMachine.persistence.Key;
import com.aldetec.safeMachine.persistence.KeyEncryptionTransformation;
import com.aldetec.safeMachine.persistence.PBEncryptionTransformation;
import com.aldetec.safeMachine.persistence.PersistenceException;
import com.aldetec.safeMachine.persistence.SafeEncryptionParameters;
import com.aldetec.safeMachine.persistence.SafeSecretKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;

public abstract class AbstractKETransformation implements KeyEncryptionTransformation
{
   /**
    * Known plaintext stored encrypted beside the key; decrypting it back to this value shows the
    * password is right.
    */
   private static final String PBE_VERIFICATION_PHRASE = "*";

   /**
    * Suits only keys whose passwordEncrypted is false, because decryptKey uses the password only
    * for encrypted keys.
    */
   public SafeEncryptionFactory getEncryptionFactory( SafeSecretKey secretKey )
   {
      return( getEncryptionFactory( secretKey, null ) );
   }

   public SafeSecretKey generateSecretKey( Key key, int size, boolean isPasswordEncrypted,
      String pbeTransformation, String pbeProvider, String pbePassword )
   {
      byte[] secretKey = generateSecretKey( key, size );
      if( isPasswordEncrypted )
      {
         // Looked up by name and provider; a null result means no match and is reported as
         // PersistenceException.
         PBEncryptionTransformation et = (PBEncryptionTransformation)EncryptionTransformationUtil.getEncryptionTransformation( pbeTransformation, pbeProvider, PBEncryptionTransformation.class );
         if( et == null )
            throw( new PersistenceException( "No Encryption Transformation found." ) );
         // With false the salt is random. It is saved in the SafeSecretKey because decryptKey must
         // rebuild the same factory from it.
         SafeEncryptionParameters ep = et.generateParameters( false );
         SafeEncryptionFactory ef = et.getEncryptionFactory( ep, pbePassword );
         // The phrase and the key are each encrypted with a fresh cipher from one factory. The
         // key's own cipher parameters come from generateParameters and are separate from the PBE
         // salt.
         return( new SafeSecretKey( getTransformation(), getProvider(), size, generateParameters(), 
            true, pbeTransformation, pbeProvider, ep, encrypt( PBE_VERIFICATION_PHRASE.getBytes(), ef ), encrypt( secretKey, ef ) ) );
      }
      // Raw key bytes, with passwordEncrypted false and the four pbe fields null.
      return( new SafeSecretKey( getTransformation(), getProvider(), size, generateParameters(), 
         false, null, null, null, null, secretKey ) );
   }

   protected byte[] generateSecretKey( Key key, int size )
   {
      try
      {
         // Any failure, such as an unknown algorithm or provider, ends as PersistenceException.
         KeyGenerator keyGenerator = KeyGenerator.getInstance( getAlgorithm(), getProvider() );
         keyGenerator.init( size );
         return( keyGenerator.generateKey().getEncoded() );
      }
      catch( Exception e )
      {
         throw( new PersistenceException( e ) );
      }
   }

   protected byte[] decryptKey( SafeSecretKey secretKey, String pbePassword )
   {
      if( secretKey.isPasswordEncrypted() )
      {
         PBEncryptionTransformation pbeET = (PBEncryptionTransformation)EncryptionTransformationUtil.getEncryptionTransformation( secretKey.getPBETransformation(), secretKey.getPBEProvider(), PBEncryptionTransformation.class );
         SafeEncryptionFactory ef = pbeET.getEncryptionFactory( secretKey.getPBEEncryptionParameters(), pbePassword );
         boolean legacyKey;
         // A missing phrase marks a legacy key, which is decrypted without a password check.
         if( secretKey.getPBEVerificationPhrase() == null )
            legacyKey = true;
         else
         {
            // A wrong password yields a different string or a cipher error; both end in
            // PersistenceException.
            String verificationPhrase = new String( decrypt( secretKey.getPBEVerificationPhrase(), ef, false ) );
            if( !verificationPhrase.equals( PBE_VERIFICATION_PHRASE ) )
               throw( new PersistenceException( "Invalid password." ) );
            legacyKey = false;
         }
         return( decrypt( secretKey.getBytes(), ef, legacyKey ) );
      }
      return( secretKey.getBytes() );
   }

   private byte[] encrypt( byte[] bytes, SafeEncryptionFactory encryptionFactory )
   {
      // A fresh SafeEncryption per call means no cipher state is shared between operations.
      SafeEncryption encryption = encryptionFactory.newInstance();
      encryption.initEncryption();
      try
      {
         byte[] encrypted = new byte[encryption.getCipher().getOutputSize( bytes.length )];
         // update writes first and doFinal appends the rest at encryptedLength; the returned array
         // keeps the length getOutputSize gave.
         int encryptedLength = encryption.getCipher().update( bytes, 0, bytes.length, encrypted, 0 );
         encryption.getCipher().doFinal( encrypted, encryptedLength );
         return( encrypted );
      }
      catch( Exception e )
      {
         throw( new PersistenceException( e ) );
      }
   }

   private byte[] decrypt( byte[] bytes, SafeEncryptionFactory encryptionFactory, boolean legacyKey )
   {
      SafeEncryption encryption = encryptionFactory.newInstance();
      encryption.initDecryption();
      ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
      CipherInputStream cis = new CipherInputStream( bais, encryption.getCipher() );
      try
      {
         try
         {
            // Legacy mode does one read into a buffer as long as the ciphertext and returns that
            // buffer whole. The other mode reads byte by byte to end of stream, so its result
            // holds exactly the bytes decrypted.
            if( legacyKey )
            {
               byte[] decrypted = new byte[bytes.length];
               cis.read( decrypted );
               return( decrypted );
            }
            ArrayList<Byte> decryptedBytes = new ArrayList<Byte>();
            int b;
            while( ( b = cis.read() ) != -1 )
               decryptedBytes.add( (byte)b );
            byte[] decrypted = new byte[decryptedBytes.size()];
            for( int i = 0; i < decryptedBytes.size(); i++ )
               decrypted[i] = decryptedBytes.get( i );
            return( decrypted );
         }
         catch( Exception e )
         {
            throw( new PersistenceException( e ) );
         }
      }
      finally
      {         
         // Closing also closes the underlying byte stream; a close failure is ignored so it cannot
         // replace the result or the earlier exception.
         try
         {
            cis.close();
         }
         catch( IOException e )
         {
         }
      }
   }
}
