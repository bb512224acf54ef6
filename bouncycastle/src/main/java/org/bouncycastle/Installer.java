/*
 * Registers the Bouncy Castle security provider with the JVM when this platform module is
 * restored.
 */
package org.bouncycastle;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.openide.modules.ModuleInstall;

public class Installer extends ModuleInstall {
    public void restored() {
        // Appended at lowest priority; skipped if a same-named provider is already registered.
        Security.addProvider(new BouncyCastleProvider());
    }
}
