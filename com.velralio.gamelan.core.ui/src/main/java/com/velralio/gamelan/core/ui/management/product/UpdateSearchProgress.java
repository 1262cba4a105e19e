/*
 * Fetches the installable products from the updater on the worker thread started by CommonProgress
 * and keeps the outcome for the caller to read after run returns. installable starts as an empty
 * array, so it is empty rather than null when getUpdate fails. An IOException is logged and
 * recorded in executeResult, which is separate from the inherited isSucceeded.
 */
package com.velralio.gamelan.core.ui.management.product;

import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Logger;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.common.CommonProgress;
import com.velralio.gamelan.core.update.Product;
import com.velralio.gamelan.core.update.ProductUpdateService;

import java.io.IOException;

public class UpdateSearchProgress extends CommonProgress{
	
	private final ProductUpdateService updater;
	
	private Product[] installable = new Product[0];
	private boolean executeResult = true;
	
	public UpdateSearchProgress(){
		// The updater is looked up once, when the object is created on the caller's thread, and is
		// then reused by execute.
		this.updater = Activator.getUpdater();
	}
	
	@Override
	protected void execute(){
		try {
			this.installable = updater.getUpdate();
		} catch (IOException e) {
			Logger.getLogger().error("execute","ProductUpdateService#getUpdate failed.",e); //$NON-NLS-1$
			// checkUpdate reads this flag after the progress dialog returns and shows a server
			// error when it is false.
			executeResult = false;
		}
	}
	
	@Override
	public String getMessage(){
		return Messages.getString("message.checkingForUpdates"); //$NON-NLS-1$
	}
	
	public boolean hasNewProducts(){
		// True when at least one installable product was found, for example after getUpdate
		// returns one product.
		return (this.installable.length > 0);
	}
	
	public Product[] getInstallableProducts(){
		return this.installable;
	}
	
	public boolean getExecuteResult(){
		return this.executeResult;
	}

}
