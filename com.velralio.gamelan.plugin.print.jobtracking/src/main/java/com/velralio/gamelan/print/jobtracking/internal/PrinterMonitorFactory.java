package com.velralio.gamelan.print.jobtracking.internal;

import com.velralio.gamelan.print.printermonitor.PrinterMonitor;

/**
 * このクラスは、{@link PrinterMonitor}インスタンスを保持するクラスです。<br>
 * <br>
 * 
 * このクラスはPrinterMonitorのインスタンス化とシングルトンを保証するためのクラスです。<br>
 * 
 * このクラスでは、以下のデータを保持します。<br>
 * 
 * PrinterMonitor: {@link #getPrinterMonitor}メソッドで取得されるPrinterMonitor<br>
 * <br>
 * 
 */
public class PrinterMonitorFactory {
    
	/**
	 * PrinterMonitor
	 */
	private static PrinterMonitor printerMonitor = null;
	
	/**
     * PrinterMonitorを返却します。<br>
     * <br>
     * 
     * PrinterMonitorインスタンスをフィールドに保持しない場合、<br>
     * Activatorから取得します。<br>
	 * 
	 * @return printerMonitor PrinterMonitor
	 */
	public static PrinterMonitor getPrinterMonitor(){
		
		// PrinterMonitorインスタンスを保持しない場合
		if(printerMonitor == null){
			
			// PrinterMonitorインスタンスをActivatorから取得します。
			printerMonitor = Activator.getPrinterMonitor();
		}
		
		// A null from Activator is not kept, so the next call retries Activator until an instance
		// is available.
		return printerMonitor;
	}
	
	/**
	 * PrinterMonitorをセットします。<br>
	 * <br>
	 * 
	 * このクラスが保持するPrinterMonitorインスタンスとして、<br>
	 * PrinterMonitorを設定します。<br>
	 * 設定済みの場合、上書きします。<br>
	 * 
	 * @param printerMonitor PrinterMonitor
	 */
	public static void setPrinterMonitor(PrinterMonitor printerMonitor){
		// Replaces any cached instance. Setting null makes the next get go back to Activator.
		PrinterMonitorFactory.printerMonitor = printerMonitor;
	}
}
