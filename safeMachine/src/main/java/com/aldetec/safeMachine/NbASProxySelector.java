/*
 * Supplies a new NbASProxy for each URI, so settings are read only when asked.
 */
package com.aldetec.safeMachine;

import com.aldetec.common.ASProxy;
import com.aldetec.common.ASProxySelector;

import java.net.URI;

public class NbASProxySelector extends ASProxySelector {

    @Override
    public ASProxy select(URI uri) {
        return new NbASProxy(uri);
    }
    
}
