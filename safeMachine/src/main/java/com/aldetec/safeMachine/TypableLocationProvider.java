/*
 * Location provider that also reports its type as one of three constants, valued 1 to 3.
 */
package com.aldetec.safeMachine;

public interface TypableLocationProvider extends LocationProvider {
    
    public final int TYPE_ALL = 1;
    public final int TYPE_PLACE = 2;
    public final int TYPE_SAFE = 3;
    
    public int getProviderType();
    
}
