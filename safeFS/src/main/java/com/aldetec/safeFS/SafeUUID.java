package com.aldetec.safeFS;

import java.io.Serializable;
import java.util.UUID;

/**
 * A universally unique id kept as its string form.  Two ids are equal when
 * their strings are equal.
 */
public class SafeUUID implements Serializable
{
	/**
	 * Holds the canonical lowercase text of a UUID when built by either constructor; equals and
	 * hashCode compare this string only.
	 */
	private String id;

	/**
	 * Constructs a new random id.
	 */
	public SafeUUID()
	{
		this.id = UUID.randomUUID().toString();
	}

	/**
	 * Constructs the id of the given string.
	 * @throws IllegalArgumentException if the string is not a UUID
	 */
	public SafeUUID(String id)
	{
		// Parsing and re-formatting the text means ids given in upper and lower case compare
		// equal.
		this.id = UUID.fromString(id).toString();
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof SafeUUID))
		{
			return false;
		}
		String otherId = ((SafeUUID) obj).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode()
	{
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString()
	{
		return id;
	}
}
