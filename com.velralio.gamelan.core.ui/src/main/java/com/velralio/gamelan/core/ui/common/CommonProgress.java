/*
 * Runs execute on a separate thread while run, on the caller's thread, polls every checkInterval
 * milliseconds and shows an indeterminate task named by getMessage. The volatile isFinished flag
 * is the only signal between the two threads: run returns once it is set, or it throws
 * InterruptedException as soon as the monitor reports cancellation. Subclasses override execute
 * and getMessage.
 */
package com.velralio.gamelan.core.ui.common;

import com.velralio.gamelan.core.ui.Messages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CommonProgress implements IRunnableWithProgress {
	protected int checkInterval = 100;
	protected boolean isSucceeded = true;
	protected Throwable errorCause = null;

	private volatile boolean isFinished = false;
	
	protected CommonProgress(){
	}
	
	@Override
	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		
		this.isFinished = false;
		// Polling starts only after this thread has started, and isFinished was reset just before,
		// so a previous run's value cannot end the loop early.
		new Thread(new Runnable() {
			@Override
			public void run() {
				execute();		
				isFinished = true;
			}	
		}).start();
	
		monitor.beginTask(getMessage(), IProgressMonitor.UNKNOWN);
		
		
		while (!isFinished) {
			if (monitor.isCanceled()) {
				throw new InterruptedException(Messages.getString("message.progressCanceled"));
			}
			// With the default of 100, cancellation is noticed within about 100 ms.
			Thread.sleep(checkInterval);
		}
		
		monitor.done();
	}
	
	
	protected void execute(){
		
	}
	
	public boolean isSucceeded(){
		return isSucceeded;
	}

	public Throwable getErrorCause(){
		return errorCause;
	}

	public String getMessage() {
		return null;
	}
}
