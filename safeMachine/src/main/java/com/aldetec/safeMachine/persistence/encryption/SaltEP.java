package com.aldetec.safeMachine.persistence.encryption;

import com.aldetec.safeMachine.persistence.SafeEncryptionParameters;

import java.io.Serializable;

/**
 * Encryption parameters made of a stored salt; subclasses give the parameter spec.
 */
public abstract class SaltEP implements SafeEncryptionParameters, Serializable
{
   /**
    * Kept as given; getSalt returns this array itself, so changes a caller makes to it show here.
    */
   private byte[] salt;

   public SaltEP()
   {
      super();
   }

   public SaltEP( byte[] salt )
   {
      this.salt = salt;
   }

   public byte[] getSalt()
   {
      return( salt );
   }

   public void setSalt( byte[] salt )
   {
      this.salt = salt;
   }
}
