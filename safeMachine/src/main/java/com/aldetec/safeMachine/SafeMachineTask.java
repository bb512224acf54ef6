/*
 * Adds a display name and an executed-state query to SafeTask.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.SafeTask;

public interface SafeMachineTask extends SafeTask {
  public String getDisplayName();
  public boolean isExecuted();
}
