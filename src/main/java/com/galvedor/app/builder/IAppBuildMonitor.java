/*
 * Declares a progress sink: worked reports units of work done, and isCanceled lets a build poll
 * for cancellation.
 */
package com.galvedor.app.builder;

public interface IAppBuildMonitor
{
	public void worked(int work);

	public boolean isCanceled();
}
