package com.aldetec.safeMachine;

import javax.swing.Action;

/**
 * A command that can be launched on a node. The OS flags say where it is offered, and the group
 * and positions place it in the context menu.
 */
public interface CommandLauncher {

    public boolean isMacSupported();

    public boolean isWindowsSupported();

    public boolean isUnixSupported();

    public boolean areOtherOSSupported();

    public Action getAction();

    public String getContextActionGroup();

    public int getContextActionGroupPosition();

    public int getContextActionPosition();

    
    /**
     * Generally used to enable/disable the menu item by checking the state of the environment
     * does not check the state of the activated node
     */
    public boolean canBeLaunched(SafeMachineNode node);

    /**
     * Generally used to enable/disable the menu item by checking the state of
     * the activated node
     */
    public boolean canLaunch(SafeMachineNode node);

    public void launch(SafeMachineNode node);
}
