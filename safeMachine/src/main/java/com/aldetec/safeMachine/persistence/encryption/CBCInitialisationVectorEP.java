/*
 * Turns a stored initialisation vector into the IvParameterSpec a CBC-mode cipher takes.
 */
package com.aldetec.safeMachine.persistence.encryption;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

public class CBCInitialisationVectorEP extends InitialisationVectorEP
{
   public CBCInitialisationVectorEP()
   {
      super();
   }

   public CBCInitialisationVectorEP( byte[] iv )
   {
      super( iv );
   }

   public AlgorithmParameterSpec getParameters()
   {
      // A new spec is built on each call.
      return( new IvParameterSpec( getIV() ) );
   }
}
