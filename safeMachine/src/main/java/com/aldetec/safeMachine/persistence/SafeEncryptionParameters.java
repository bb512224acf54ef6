/*
 * Wraps stored encryption settings and returns them as an AlgorithmParameterSpec.
 */
package com.aldetec.safeMachine.persistence;

import java.security.spec.AlgorithmParameterSpec;

public interface SafeEncryptionParameters
{
   public AlgorithmParameterSpec getParameters();
}
