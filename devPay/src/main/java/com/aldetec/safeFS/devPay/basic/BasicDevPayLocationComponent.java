/*
 * Supplies the input component for the basic devPay storage option. It creates BasicDevPayLocation
 * instances and returns a product token decoded from an embedded Base64 constant. Decode failures
 * surface as SafeException.
 */
package com.aldetec.safeFS.devPay.basic;

import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.devPay.DevPayLocation;
import com.aldetec.safeFS.devPay.DevPayLocationComponent;
import com.aldetec.util.Base64;

import java.io.IOException;

public class BasicDevPayLocationComponent extends DevPayLocationComponent
{
	/**
	 * Returns the marker subtype so that BasicDevPayLocationProvider.getSafeFileSystemManager
	 * recognizes locations built here.
	 */
	protected DevPayLocation newLocation()
	{ return new BasicDevPayLocation(); }

	protected String getProductToken()
	{
		try {
			return new String(Base64.decode(
				"e1Byb2R1Y3RUb2tlbn1BQVlHUVhCd1ZHdHViUVhWeUU5RjNVZEJmaUJI" +
                "MXVzbXRLYmZaaEUxSW1tbmp6N3Q0T3UxWDdpTlJwQlZoVENIZm5lMFNy" +
                "V2RjMS9VQjVFaDBSOXV1enBucW9rbGI4ZVJQYlIvd0UwWUJXbTJCcG1l" +
                "MXdKYjBMZjBCSWZoY2J1WWlIQ0JqOElLbnRJQnJyY2NPNk5OMzZiZWFS" +
                "WW95cm81WngxL2JDNFo1TzhYQ0FkT25wNWYrbjAyWEl3M3VTRDl5QlNi" +
                "MG9qK1NTRnN4NHNXVFNaM3hSN2hyKzI0YWJJM2dUZnVDVzNBRk1KZ2xH" +
                "QXFFck1ZWWFCRDJHZlNOajBLeFFVNVpiam9VVXU3VG5kSEZTQ3BLMWta" +
                "RkdyVnE4NG5XY2lEVFd1MHNnRGs4U1NWU0pzTElDUT0="));
		} catch (IOException e) {
			// The method declares no checked exceptions, so the IOException from decoding is
			// rethrown wrapped in SafeException.
			throw new SafeException(e);
		}
	}
}
