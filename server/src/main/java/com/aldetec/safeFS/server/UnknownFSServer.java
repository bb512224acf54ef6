/*
 * Fallback server for unrecognized platforms; its null launcher leaves the shell action disabled.
 */
package com.aldetec.safeFS.server;

public class UnknownFSServer extends SafeFSServer {
    @Override
    public ShellCommandLauncher getShellCommandLauncher() {
        return null;
    }
}
