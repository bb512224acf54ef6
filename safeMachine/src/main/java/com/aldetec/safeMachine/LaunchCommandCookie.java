/*
 * Node cookie that checks for and runs command launches through a CommandLauncher.
 */
package com.aldetec.safeMachine;

import org.openide.nodes.Node;

public interface LaunchCommandCookie extends Node.Cookie {
   boolean canLaunchCommand(CommandLauncher launcher);
   void launchCommand(CommandLauncher launcher);
}
