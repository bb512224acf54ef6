package com.aldetec.safeMachine.persistence.encryption;

import com.aldetec.safeMachine.persistence.SafeEncryptionParameters;

import java.io.Serializable;

/**
 * Encryption parameters made of a stored initialisation vector; subclasses give the parameter spec.
 */
public abstract class InitialisationVectorEP implements SafeEncryptionParameters, Serializable
{
   private byte[] iv;

   /**
    * Leaves the IV null until setIV is called.
    */
   public InitialisationVectorEP()
   {
      super();
   }

   public InitialisationVectorEP( byte[] iv )
   {
      // The array is kept as given, not copied, so later changes to it change these parameters.
      this.iv = iv;
   }

   public byte[] getIV()
   {
      return( iv );
   }

   public void setIV( byte[] iv )
   {
      this.iv = iv;
   }
}
