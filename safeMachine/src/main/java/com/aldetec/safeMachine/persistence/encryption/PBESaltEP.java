/*
 * Presents a stored salt as a PBEParameterSpec with a fixed iteration count.
 */
package com.aldetec.safeMachine.persistence.encryption;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.PBEParameterSpec;

public class PBESaltEP extends SaltEP
{
   /**
    * Not stored with the salt, so a change breaks decryption of existing data.
    */
   private static final int ITERATION_COUNT = 1000;

   public PBESaltEP()
   {
      super();
   }

   public PBESaltEP( byte[] salt )
   {
      super( salt );
   }

   public AlgorithmParameterSpec getParameters()
   {
      return( new PBEParameterSpec( getSalt(), ITERATION_COUNT ) );
   }
}
