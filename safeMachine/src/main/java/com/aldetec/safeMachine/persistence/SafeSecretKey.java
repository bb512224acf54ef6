/*
 * Serializable record of a generated secret key: its cipher transformation, provider, size, cipher
 * parameters and key bytes. As AbstractKETransformation builds it, a true passwordEncrypted means
 * bytes holds the key encrypted under a password-based transformation. That transformation's name,
 * provider and salt parameters are then stored here too, with an encrypted verification phrase for
 * checking the password. Otherwise the four pbe fields are null and bytes is the raw key.
 */
package com.aldetec.safeMachine.persistence;

import java.io.Serializable;

public class SafeSecretKey implements Serializable
{
   private String transformation;
   private String provider;
   /**
    * Passed to KeyGenerator.init, so its unit is the one that algorithm's generator uses.
    */
   private int size;
   private SafeEncryptionParameters encryptionParameters;
   private boolean passwordEncrypted;
   private String pbeTransformation;
   private String pbeProvider;
   private SafeEncryptionParameters pbeEncryptionParameters;
   /**
    * Null for keys saved without a phrase; decryptKey then treats the key as legacy and skips the
    * password check.
    */
   private byte[] pbeVerificationPhrase;
   /**
    * The array is stored and returned without copying, so a caller's changes show through.
    */
   private byte[] bytes;

   /**
    * Leaves every field at its default, to be filled through the setters.
    */
   public SafeSecretKey()
   {
   }

   public SafeSecretKey( String transformation, String provider, int size, 
      SafeEncryptionParameters encryptionParameters, boolean passwordEncrypted, String pbeTransformation, String pbeProvider, 
      SafeEncryptionParameters pbeEncryptionParameters, byte[] pbeVerificationPhrase, byte[] bytes )
   {
      this.transformation = transformation;
      this.provider = provider;
      this.size = size;
      this.encryptionParameters = encryptionParameters;
      this.passwordEncrypted = passwordEncrypted;
      this.pbeTransformation = pbeTransformation;
      this.pbeProvider = pbeProvider;
      this.pbeEncryptionParameters = pbeEncryptionParameters;
      this.pbeVerificationPhrase = pbeVerificationPhrase;
      this.bytes = bytes;
   }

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

   public int getSize()
   {
      return( size );
   }

   public void setSize( int size )
   {
      this.size = size;
   }

   public SafeEncryptionParameters getEncryptionParameters()
   {
      return( encryptionParameters );
   }

   public void setEncryptionParameters( SafeEncryptionParameters encryptionParameters )
   {
      this.encryptionParameters = encryptionParameters;
   }

   public boolean isPasswordEncrypted()
   {
      return( passwordEncrypted );
   }

   public void setPasswordEncrypted( boolean passwordEncrypted )
   {
      this.passwordEncrypted = passwordEncrypted;
   }

   public String getPBETransformation()
   {
      return( pbeTransformation );
   }

   public void setPBETransformation( String pbeTransformation )
   {
      this.pbeTransformation = pbeTransformation;
   }

   public String getPBEProvider()
   {
      return( pbeProvider );
   }

   public void setPBEProvider( String pbeProvider )
   {
      this.pbeProvider = pbeProvider;
   }

   public SafeEncryptionParameters getPBEEncryptionParameters()
   {
      return( pbeEncryptionParameters );
   }

   public void setPBEEncryptionParameters( SafeEncryptionParameters pbeEncryptionParameters )
   {
      this.pbeEncryptionParameters = pbeEncryptionParameters;
   }

   public byte[] getPBEVerificationPhrase()
   {
      return( pbeVerificationPhrase );
   }

   public void setPBEVerificationPhrase( byte[] pbeVerificationPhrase )
   {
      this.pbeVerificationPhrase = pbeVerificationPhrase;
   }

   public byte[] getBytes()
   {
      return( bytes );
   }

   public void setBytes( byte[] bytes )
   {
      this.bytes = bytes;
   }
}
