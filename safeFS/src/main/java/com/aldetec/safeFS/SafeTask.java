/*
 * Contract for a unit of work that is run with execute and stopped with cancel.
 */
package com.aldetec.safeFS;

public interface SafeTask {
	public void execute();
	
	public void cancel();
}
