/*
 * Unchecked exception used across the package to carry a message or to wrap checked exceptions.
 */
package com.aldetec.safeFS;

public class SafeException extends RuntimeException
{
	public SafeException(Throwable t)
	{
		super(t);
	}

	public SafeException(String message)
	{
		super(message);
	}
}
