/*
 * Makes CBC parameters from a fresh random IV of ivSize bytes drawn from SecureRandom.
 */
package com.aldetec.safeMachine.persistence.encryption;

import com.aldetec.safeMachine.persistence.SafeEncryptionParameters;

import java.security.SecureRandom;

public class CBCParametersGenerator
{
   public static SafeEncryptionParameters generateParameters( int ivSize )
   {
      byte[] iv = new byte[ivSize];
      new SecureRandom().nextBytes( iv );
      return( new CBCInitialisationVectorEP( iv ) );
   }
}
