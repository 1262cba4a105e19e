package com.velralio.gamelan.print.jobtracking.internal;

import com.velralio.gamelan.print.printermonitor.printjob.PrintJobMonitor;

/**
 * このクラスは、{@link PrintJobMonitor}インスタンスを保持するクラスです。<br>
 * <br>
 * 
 * このクラスはPrintJobMonitorのインスタンス化とシングルトンを保証するためのクラスです。<br>
 * 
 * このクラスでは、以下のデータを保持します。<br>
 * 
 * PrintJobMonitor: {@link #getPrintJobMonitor}メソッドで取得されるPrintJobMonitor<br>
 * <br>
 * 
 */
public class PrintJobMonitorFactory {
    
	/**
	 * PrintJobMonitor
	 */
	private static PrintJobMonitor printJobMonitor = null;
	
	/**
     * PrintJobMonitorを返却します。<br>
     * <br>
     * 
     * PrintJobMonitorインスタンスをフィールドに保持しない場合、<br>
     * Activatorから取得します。<br>
	 * 
	 * @return printJobMonitor PrintJobMonitor
	 */
	public static PrintJobMonitor getPrintJobMonitor(){
		
		// PrintJobMonitorインスタンスを保持しない場合
		if(printJobMonitor == null){
			
			// PrintJobMonitorインスタンスをActivatorから取得します。
			printJobMonitor = Activator.getPrintJobMonitor();
		}
		
		// A null from Activator is not kept, so a later call asks Activator again until it returns
		// an instance.
		return printJobMonitor;
	}
	
	/**
	 * PrintJobMonitorをセットします。<br>
	 * <br>
	 * 
	 * このクラスが保持するPrintJobMonitorインスタンスとして、<br>
	 * PrintJobMonitorを設定します。<br>
	 * 設定済みの場合、上書きします。<br>
	 * 
	 * @param printJobMonitor PrintJobMonitor
	 */
	public static void setPrintJobMonitor(PrintJobMonitor printJobMonitor){
		// Overrides any instance taken from Activator. Passing null makes the next get fetch from
		// Activator again.
		PrintJobMonitorFactory.printJobMonitor = printJobMonitor;
	}
}
