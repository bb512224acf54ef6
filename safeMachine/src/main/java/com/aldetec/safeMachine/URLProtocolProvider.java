/*
 * Describes a URL protocol: its name, options for a given location, a default port and a rank,
 * where RANK_HIGH is 1 and RANK_LOW is 3.
 */
package com.aldetec.safeMachine;

import java.net.URI;

public interface URLProtocolProvider {
    
    public final int RANK_HIGH = 1;
    public final int RANK_MEDIUM = 2;
    public final int RANK_LOW = 3;
    
    public String getProtocol();
    public Object getProtocolOptions(URI location);
    public int getDefaultPort();
    public int getRank();
    
}
