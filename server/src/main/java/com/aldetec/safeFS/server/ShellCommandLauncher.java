/*
 * Base for launchers that open nodes in a named platform shell, with a helper that starts an
 * external process.
 */
package com.aldetec.safeFS.server;

import com.aldetec.safeMachine.CommandLauncher;
import com.aldetec.safeMachine.SafeMachineException;

public abstract class ShellCommandLauncher implements CommandLauncher {
    private String shellName;

    public ShellCommandLauncher(String shellName) {
        this.shellName = shellName;
    }

    public String getShellName() {
        return shellName;
    }

    /**
     * Each argument is passed as one process argument, with no shell parsing. A failure to start
     * is rethrown as SafeMachineException, and the caller owns the returned process and its
     * streams.
     */
    public static Process runCommand(String... command) {
        ProcessBuilder builder = new ProcessBuilder(command);

        try {
            return builder.start();
        } catch (Exception e) {
            throw new SafeMachineException(e);
        }
    }
}
