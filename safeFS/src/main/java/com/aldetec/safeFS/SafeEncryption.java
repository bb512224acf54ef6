/*
 * Bundles a cipher with its key and algorithm parameters, and puts the cipher into encrypt or
 * decrypt mode on request. The cipher, key and parameters must all be set before either init call.
 * The same Cipher object is reinitialized each time, so one instance serves one stream at a time;
 * CopyFileContentTask takes a separate instance from the factory for each direction.
 */
package com.aldetec.safeFS;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

public class SafeEncryption
{
	private javax.crypto.Cipher cipher;
	private SecretKey secretKey;
	private AlgorithmParameterSpec parameters;

	public javax.crypto.Cipher getCipher()
	{
		return cipher;
	}

	public void setCipher(javax.crypto.Cipher cipher)
	{
		this.cipher = cipher;
	}

	public SecretKey getSecretKey()
	{
		return secretKey;
	}

	public void setSecretKey(SecretKey secretKey)
	{
		this.secretKey = secretKey;
	}

	public AlgorithmParameterSpec getParameters()
	{
		return parameters;
	}

	public void setParameters(AlgorithmParameterSpec parameters)
	{
		this.parameters = parameters;
	}

	public void initEncryption()
	{
		try
		{
			// Checked key and parameter exceptions are rethrown as the unchecked SafeException.
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey, parameters);
		}
		catch (Exception e)
		{
			throw new SafeException(e);
		}
	}

	public void initDecryption()
	{
		try
		{
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, parameters);
		}
		catch (Exception e)
		{
			throw new SafeException(e);
		}
	}
}
