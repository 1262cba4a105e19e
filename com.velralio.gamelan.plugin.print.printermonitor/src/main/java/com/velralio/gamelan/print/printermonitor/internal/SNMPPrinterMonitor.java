/*
 * Tracks printer state over SNMP. start registers a monitor id for each printer and hands it to
 * one MonitorThread per host address, and that thread's callback repeatedly reads capability and
 * status MIB values into caches keyed by host address. The id-based getStatus and getCapability
 * answer from those caches, while the Printer overloads query the device directly and refresh the
 * caches. Raw MIB integers become a list of Status kinds, and the kind with the smallest priority
 * number is reported, with the icon path and message key set up in the constructor. stop and
 * stopAll unregister ids and drop a host's cache and thread once its thread reports stopping.
 */
package com.velralio.gamelan.print.printermonitor.internal;

import com.velralio.gamelan.print.printermonitor.Printer;
import com.velralio.gamelan.print.printermonitor.PrinterCapability;
import com.velralio.gamelan.print.printermonitor.PrinterMonitor;
import com.velralio.gamelan.print.printermonitor.PrinterStatus;
import com.velralio.gamelan.print.printermonitor.internal.common.MIBAccessor;
import com.velralio.gamelan.print.printermonitor.internal.common.MonitorExecutor;
import com.velralio.gamelan.print.printermonitor.internal.common.MonitorThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SNMPPrinterMonitor implements PrinterMonitor {
  
  /** プリンタステータスサマリーステータス bit0=その他エラー発生状態   0=Off 1=On  */
  private static final int MIB_PRINTER_STATUS_SUMMARY_OTHER_ERROR = 1;
  /** プリンタステータスサマリーステータス bit1=オフライン状態   0=Off 1=On  */
  private static final int MIB_PRINTER_STATUS_SUMMARY_OFFLINE = 2;
  /** プリンタステータスサマリーステータス bit2=Paper Jam状態   0=Off 1=On  */
  private static final int MIB_PRINTER_STATUS_SUMMARY_PAPER_JAM = 4;
  /** プリンタステータスサマリーステータス bit3=カバーオープン状態   0=Off 1=On  */
  private static final int MIB_PRINTER_STATUS_SUMMARY_COVER_OPEN = 8;
  /** プリンタステータスサマリーステータス bit4=トナーエンド状態   0=Off 1=On  */
  private static final int MIB_PRINTER_STATUS_SUMMARY_NO_TONER = 16;
  /** プリンタステータスサマリーステータス bit5=ニアトナーエンド状態   0=Off 1=On  */
  private static final int MIB_PRINTER_STATUS_SUMMARY_LOW_TONER = 32;
  /** プリンタステータスサマリーステータス bit6=ペーパーエンド状態   0=Off 1=On  */
  private static final int MIB_PRINTER_STATUS_SUMMARY_NO_PAPER = 64;
  /** プリンタステータスサマリーステータス bit7=ニアペーパーエンド状態   0=Off 1=On  */
  private static final int MIB_PRINTER_STATUS_SUMMARY_LOW_PAPER = 128;
  
  /** プリンタ稼動状態 04＝Printing 05=Warm Up  */
  private static final int MIB_PRINTER_STATUS_PRINTING = 4;
  private static final int MIB_PRINTER_STATUS_WARM_UP = 5;
  
  /** プリンタ装置状態 3=警告 */
  private static final int MIB_DEVICE_STATUS_PRINTER_WARNING = 3;
  
  /** 現在の電力状態 この値以上なら低電力モード */
  private static final int MIB_ENERGY_STATUS_CURRENT_ENERGY_SAVER_MODE = 2;
  
  /**
   * Latest status per host address. It is a synchronized wrapper because getStatus(Printer) writes
   * it from monitor threads without holding this object's lock.
   */
  private final Map<String, PrinterStatus> printerStatusMap = Collections.synchronizedMap(new HashMap<String, PrinterStatus>());
  /**
   * Capability per host address, filled and partly retried by getCapability(Printer). It is
   * synchronized for the same reason as the status map.
   */
  private final Map<String, PrinterCapability> printerCapabilityMap = Collections.synchronizedMap(new HashMap<String, PrinterCapability>());
  /**
   * One MonitorThread per host address, so several monitor ids for the same host share a thread.
   * It is a plain HashMap, read and written only inside synchronized methods or the callback's
   * synchronized block.
   */
  private final Map<String, MonitorThread> monitorThreadMap = new HashMap<String, MonitorThread>();
  /**
   * Maps each monitor id handed out by start to its host address, or to null for a printer without
   * one. stop and the cached getters consult this registry, and it too is touched only under this
   * object's lock.
   */
  private final Map<String, String> hostAddressMap = new HashMap<String, String>();
  
  /**
   * Internal status kinds, each carrying a priority number, icon path and message key filled in by
   * initialize. Enum constants are single JVM-wide objects, so these fields are shared by every
   * SNMPPrinterMonitor, and the most recently constructed one decides the icon base path.
   */
  private enum Status {
    NON_SUPPORT,
    NO_RESPONSE,
    NO_TONER,
    PAPER_JAM,
    NO_PAPER,
    COVER_OPEN,
    OTHER_ERROR,
    OFFLINE,
    WARM_UP,
    PRINTING,
    LOW_TONER,
    LOW_PAPER,
    WARNING,
    ENERGY_SAVE_MODE,
    READY,
    ;
    
    /**
     * Copied from the PrinterStatus constant of the same name. extractPrimeStatus treats a smaller
     * value as more important.
     */
    private int priority;
    private String messageKey;
    private String iconPath;
    
    public int getPriority() {
      return priority;
    }
    
    public void setPriority(int priority) {
      this.priority = priority;
    }
    
    public String getIconPath() {
      return iconPath;
    }
    
    public void setIconPath(String iconPath) {
      this.iconPath = iconPath;
    }
    
    public String getMessageKey() {
      return messageKey;
    }
    
    public void setMessageKey(String messageKey) {
      this.messageKey = messageKey;
    }
  }
  
  /**
   * コンストラクタ
   * 
   * @param iconBasePath
   *          アイコンファイルがあるパス
   */
  public SNMPPrinterMonitor(String iconBasePath) {
    // Must run before any status is built, because every PrinterStatus this class returns takes
    // its icon, message key and number from the Status fields set here.
    initialize(iconBasePath);
  }
  
  /**
   * プリンタの監視を開始します。
   * 監視はスレッドで非同期的に実行されます。
   * 
   * @param printer プリンタ
   * @param interval 監視間隔
   * 
   * @return 監視名 "null"は引数が不正の場合
   */
  @Override
  public synchronized String start(Printer printer, int interval) {
    Logger.getLogger().info("start", "");
    String monitorId = null;
    if (printer == null) {
      Logger.getLogger().error("start", "printer is null.");
      // monitorId is still null here, so nothing is registered and the caller gets null.
      return monitorId;
    } else {
      Logger
          .getLogger()
          .info(
              "start",
              "Host Address: " + printer.getHostAddress() + ", Printer Name: "
                  + printer.getPrinterName());
    }
    
    // A printer without a host address cannot be queried, so it gets an id with no thread and its
    // cached status always reads as non-support.
    String hostAddress = printer.getHostAddress();
    if (hostAddress == null) {
      monitorId = startNonSupport();
      
    } else {
      // Reuses the host's existing thread if one is registered. The id it returns is recorded
      // against the host so stop can later find the thread.
      MonitorThread thread = getMonitorThread(printer, hostAddress);
      monitorId = thread.startMonitoring(interval);
      hostAddressMap.put(monitorId, hostAddress);
    }
    return monitorId;
    
  }
  
  /**
   * 未対応プリンタ
   * 
   * @return 監視名
   */
  private String startNonSupport() {
    // A random UUID keeps the id unique without a thread to issue one, and mapping it to null lets
    // stop and the cached getters recognise it.
    String monitorId = UUID.randomUUID().toString();
    hostAddressMap.put(monitorId, null);
    return monitorId;
  }
  
  /**
   * プリンタの監視を停止します。
   * @param monitorId
   */
  @Override
  public synchronized void stop(String monitorId) {
    Logger.getLogger().info("stop", "");
    if (monitorId == null) {
      Logger.getLogger().error("stop", "monitorId is null.");
      return;
    }
    
    // A null result means either an id from startNonSupport or an id that is not registered; in
    // both cases the entry is simply removed.
    String hostAddress = hostAddressMap.get(monitorId);
    if (hostAddress == null) {
      Logger.getLogger().info("stop", "hostAddress is null.");
      hostAddressMap.remove(monitorId);
      return;
    }
    
    // If no thread is found, the id stays in hostAddressMap and nothing else changes.
    MonitorThread thread = monitorThreadMap.get(hostAddress);
    if (thread == null) {
      Logger.getLogger().error("stop", "thread is null.");
      return;
    }
    
    // The id is removed before asking the thread, so it is gone even when other ids keep that
    // host's thread running.
    hostAddressMap.remove(monitorId);
    // Only when stopMonitoring returns true are the host's cached status, capability and thread
    // entry dropped. The callback in getMonitorThread checks that thread entry afterwards, so a
    // poll already in flight does not put the cache back.
    if (thread.stopMonitoring(monitorId)) {
      printerStatusMap.remove(hostAddress);
      printerCapabilityMap.remove(hostAddress);
      monitorThreadMap.remove(hostAddress);
    }
  }
  
  /**
   * 全てのプリンタの監視を停止します。
   * 
   */
  public synchronized void stopAll() {
    // Iterates over a copy of the ids because stop removes entries from hostAddressMap during the
    // loop, which would break a live key-set iterator.
    Iterator<String> ite = new ArrayList<String>(hostAddressMap.keySet()).iterator();
    while (ite.hasNext()) {
      String monitorId = ite.next();
      stop(monitorId);
    }
    // Clearing afterwards also discards threads whose stopMonitoring returned false or whose id
    // lookup found no thread.
    monitorThreadMap.clear();
  }
  
  /**
   * プリンタステータスを返します。
   * 
   * 保持してるプリンタステータスを返します。
   * 
   * @param monitorId 監視名
   * 
   * @return プリンタステータス
   */
  @Override
  public PrinterStatus getStatus(String monitorId) {
    return getCachedStatus(monitorId);
  }
  
  /**
   * 未対応プリンタのステータス
   * 
   * @return 未対応プリンタのステータス
   */
  private PrinterStatus getNonSupportStatus() {
    // A new object on each call, built from the NON_SUPPORT fields set in initialize.
    PrinterStatus status = new PrinterStatus();
    status.setIconPath(Status.NON_SUPPORT.getIconPath());
    status.setMessageKey(Status.NON_SUPPORT.getMessageKey());
    status.setStatus(Status.NON_SUPPORT.getPriority());
    return status;
  }
  
  /**
   * 応答なしプリンタのステータス
   * 
   * @return 応答なしプリンタのステータス
   */
  private PrinterStatus getNoResponseStatus() {
    PrinterStatus status = new PrinterStatus();
    status.setIconPath(Status.NO_RESPONSE.getIconPath());
    status.setMessageKey(Status.NO_RESPONSE.getMessageKey());
    status.setStatus(Status.NO_RESPONSE.getPriority());
    return status;
  }
  
  /**
   * プリンタステータスを返します。
   * 
   * SNMPパケットから情報を取得します。
   * 
   * @param printer プリンタ
   * 
   * @return プリンタステータス
   */
  @Override
  public PrinterStatus getStatus(Printer printer) {
    // Unlike the id-based getStatus, this reads the device every time and updates the cache as a
    // side effect. It is also the call each monitor thread makes on every poll.
    if (printer == null) {
      Logger.getLogger().error("getStatus", "printer is null.");
      return getNonSupportStatus();
    }
    
    String hostAddress = printer.getHostAddress();
    if (hostAddress == null) {
      Logger.getLogger().info("getStatus", "hostAddress is null.");
      return getNonSupportStatus();
    }
    
    // Four MIB values are read in a fixed order and the first failure ends the call. NO_RESPONSE
    // is cached and returned as no-response; any other failure returns non-support without
    // touching the cache, so the previously cached status stays.
    RicohMIBPrinterStatus ricohMIBPrinterStatus = new RicohMIBPrinterStatus();
    
    MIBAccessor.IntegerResult printerStatusSummary = ricohMIBPrinterStatus
        .getPrinterStatusSummary(hostAddress);
    if (printerStatusSummary.getReturnCode() != MIBAccessor.Result.SUCCESS) {
      // 応答がなければ
      if (printerStatusSummary.getReturnCode() == MIBAccessor.Result.NO_RESPONSE) {
        PrinterStatus status = getNoResponseStatus();
        printerStatusMap.put(printer.getHostAddress(), status);
        return status;
      } else {
        // その他のエラーは一律で未対応にする
        return getNonSupportStatus();
      }
    }
    int valPrinterStatusSummary = printerStatusSummary.getResult();
    
    MIBAccessor.IntegerResult deviceStatusPrinter = ricohMIBPrinterStatus
        .getDeviceStatusPrinter(hostAddress);
    if (deviceStatusPrinter.getReturnCode() != MIBAccessor.Result.SUCCESS) {
      // 応答がなければ
      if (deviceStatusPrinter.getReturnCode() == MIBAccessor.Result.NO_RESPONSE) {
        PrinterStatus status = getNoResponseStatus();
        printerStatusMap.put(printer.getHostAddress(), status);
        return status;
      } else {
        // その他のエラーは一律で未対応にする
        return getNonSupportStatus();
      }
    }
    int valDeviceStatusPrinter = deviceStatusPrinter.getResult();
    
    MIBAccessor.IntegerResult printerStatus = ricohMIBPrinterStatus
        .getPrinterStatus(hostAddress);
    if (printerStatus.getReturnCode() != MIBAccessor.Result.SUCCESS) {
      // 応答がなければ
      if (printerStatus.getReturnCode() == MIBAccessor.Result.NO_RESPONSE) {
        PrinterStatus status = getNoResponseStatus();
        printerStatusMap.put(printer.getHostAddress(), status);
        return status;
      } else {
        // その他のエラーは一律で未対応にする
        return getNonSupportStatus();
      }
    }
    int valPrinterStatus = printerStatus.getResult();
    
    MIBAccessor.IntegerResult energyStatusCurrent = ricohMIBPrinterStatus
        .getEnergyStatusCurrent(hostAddress);
    if (energyStatusCurrent.getReturnCode() != MIBAccessor.Result.SUCCESS) {
      // 応答がなければ
      if (energyStatusCurrent.getReturnCode() == MIBAccessor.Result.NO_RESPONSE) {
        PrinterStatus status = getNoResponseStatus();
        printerStatusMap.put(printer.getHostAddress(), status);
        return status;
      } else {
        // その他のエラーは一律で未対応にする
        return getNonSupportStatus();
      }
    }
    int valEnergyStatusCurrent = energyStatusCurrent.getResult();
    
    // The combined status is computed only when all four reads succeed. For example, summary 68
    // (values 64 and 4), device 0, printer 0 and energy 1 give NO_PAPER and PAPER_JAM, and the one
    // with the smaller priority number is returned.
    PrinterStatus status = getStatus(valPrinterStatusSummary,
        valDeviceStatusPrinter, valPrinterStatus, valEnergyStatusCurrent);
    Logger.getLogger().info(
        "getStatus",
        status.getStatus() + ", " + status.getMessage() + ", "
            + valPrinterStatusSummary + ", " + valDeviceStatusPrinter + ", "
            + valPrinterStatus + ", " + valEnergyStatusCurrent);
    // Keyed by host address, the same key getMonitorThread and stop use, so the id-based lookup
    // finds it.
    printerStatusMap.put(printer.getHostAddress(), status);
    return status;
  }
  
  /**
   * 保持しているプリンタステータスを取得します。
   * @param monitorId
   * @return プリンタステータス
   */
  private synchronized PrinterStatus getCachedStatus(String monitorId) {
    // Returns null only for a null id; every other path yields a PrinterStatus.
    if (monitorId == null) {
      Logger.getLogger().error("getCachedStatus", "monitorId is null.");
      return null;
    }
    // For a non-support or unregistered id the host is null and no status is found, so a fresh
    // non-support status is returned.
    String hostAddress = hostAddressMap.get(monitorId);
    PrinterStatus status = printerStatusMap.get(hostAddress);
    // A registered host that has not finished its first poll also lands here and reads as
    // non-support.
    if (status == null) {
      return getNonSupportStatus();
    }
    return status;
  }
  
  /**
   * プリンタが有する能力を取得します。
   * 
   * 保持しているプリンタ能力を返します。
   * 
   * @param monitorId 監視名
   * 
   * @return プリンタ能力
   */
  @Override
  public PrinterCapability getCapability(String monitorId) {
    return getCachedCapability(monitorId);
  }
  
  /**
   * SNMPパケットからプリンタ能力を取得します。
   * 
   * @return プリンタ能力
   */
  @Override
  public PrinterCapability getCapability(Printer printer) {
    // Null input returns a fresh empty capability and nothing is cached.
    if (printer == null) {
      Logger.getLogger().error("getCapability", "printer is null.");
      return new PrinterCapability();
    }
    
    String hostAddress = printer.getHostAddress();
    if (hostAddress == null) {
      Logger.getLogger().error("getCapability", "hostAddress is null.");
      return new PrinterCapability();
    }
    
    // The first call for a host queries colour and options. Later calls reuse the cached object
    // and retry only the parts still unknown: colour equal to COLOR_UNKNOWN, or options null.
    PrinterCapability printerCapability = printerCapabilityMap
        .get(hostAddress);
    if (printerCapability == null) {
      printerCapability = new PrinterCapability();
      RicohMIBPrinterCapability ricohMIBPrinterCapability = new RicohMIBPrinterCapability();
      
      // カラー種類
      MIBAccessor.IntegerResult colorants = ricohMIBPrinterCapability
          .getColorants(hostAddress);
      
      // A failed colour read is stored as COLOR_UNKNOWN rather than left unset, because that value
      // is what the retry branch tests for.
      if (colorants.getReturnCode() == MIBAccessor.Result.SUCCESS) {
        printerCapability.setColor(colorants.getResult());
      } else {
        printerCapability.setColor(PrinterCapability.COLOR_UNKNOWN);
      }
      
      // オプション機能
      MIBAccessor.IntegersResult funcType = ricohMIBPrinterCapability
          .getFuncType(hostAddress);
      if (funcType.getReturnCode() == MIBAccessor.Result.SUCCESS) {
        printerCapability.setOptions(funcType.getResult());
      } else {
        // Null options mark the read as failed, so a later call tries again.
        printerCapability.setOptions(null);
      }
    } else {
      
      RicohMIBPrinterCapability ricohMIBPrinterCapability = new RicohMIBPrinterCapability();
      if (printerCapability.getColor().intValue() == PrinterCapability.COLOR_UNKNOWN) {
        // カラー種類
        MIBAccessor.IntegerResult colorants = ricohMIBPrinterCapability
            .getColorants(hostAddress);
        
        if (colorants.getReturnCode() == MIBAccessor.Result.SUCCESS) {
          printerCapability.setColor(colorants.getResult());
        }
      }
      
      if (printerCapability.getOptions() == null) {
        // オプション機能
        MIBAccessor.IntegersResult funcType = ricohMIBPrinterCapability
            .getFuncType(hostAddress);
        if (funcType.getReturnCode() == MIBAccessor.Result.SUCCESS) {
          printerCapability.setOptions(funcType.getResult());
        }
      }
      
    }
    // In the retry branch the cached object is updated in place and put back under the same host
    // key.
    printerCapabilityMap.put(hostAddress, printerCapability);
    
    // Builds a log line of the colour followed by each option; for example, colour 2 with options
    // 1 and 5 logs "2, 1, 5".
    StringBuilder builder = new StringBuilder();
    builder.append(printerCapability.getColor());
    if (printerCapability.getOptions() != null) {
      for (Integer o : printerCapability.getOptions()) {
        builder.append(", ");
        builder.append(o);
      }
    }
    Logger.getLogger().info("getCapability", builder.toString());
    return printerCapability;
  }
  
  /**
   * 保持しているプリンタ能力を取得します。
   * @param monitorId 監視名
   * @return プリンタ能力
   */
  private synchronized PrinterCapability getCachedCapability(String monitorId) {
    
    // Every failure path returns a new empty capability rather than null, unlike getCachedStatus.
    if (monitorId == null) {
      Logger.getLogger().error("getCachedCapability", "monitorId is null.");
      return new PrinterCapability();
    }
    
    String hostAddress = hostAddressMap.get(monitorId);
    if (hostAddress == null) {
      Logger.getLogger()
          .info("getCachedCapability", "hostAddress is null.");
      return new PrinterCapability();
    }
    
    PrinterCapability printerCapability = printerCapabilityMap
        .get(hostAddress);
    // An id whose thread has not finished a first poll has no entry yet.
    if (printerCapability == null) {
      Logger.getLogger().info("getCachedCapability",
          "printerCapability is null.");
      return new PrinterCapability();
    }
    return printerCapability;
  }
  
  /**
   * 初期化
   * 
   * @param iconBasePath
   *          アイコンファイルがあるパス
   */
  private void initialize(String iconBasePath) {
    // Each Status gets an icon under iconBasePath, a priority copied from the PrinterStatus
    // constant of the same name and a message key. Forward slashes in the whole path are swapped
    // for the platform separator, and a null base path is concatenated as the text "null".
    String iconPath = null;
    String messageKey = null;
    
    // 未対応プリンタ
    iconPath = iconBasePath + "/deviceStNsup16_r.png";
    Status.NON_SUPPORT.setIconPath(iconPath.replace("/", File.separator));
    Status.NON_SUPPORT.setPriority(PrinterStatus.NON_SUPPORT);
    messageKey = "nonSupport";
    Status.NON_SUPPORT.setMessageKey(messageKey);
    
    // 応答なしプリンタ
    iconPath = iconBasePath + "/deviceStNresp16_r.png";
    Status.NO_RESPONSE.setIconPath(iconPath.replace("/", File.separator));
    Status.NO_RESPONSE.setPriority(PrinterStatus.NO_RESPONSE);
    messageKey = "noResponse";
    Status.NO_RESPONSE.setMessageKey(messageKey);
    
    // トナーエンド
    iconPath = iconBasePath + "/deviceStTend16_r.png";
    Status.NO_TONER.setIconPath(iconPath.replace("/", File.separator));
    Status.NO_TONER.setPriority(PrinterStatus.NO_TONER);
    messageKey = "noToner";
    Status.NO_TONER.setMessageKey(messageKey);
    
    // ペーパージャム
    iconPath = iconBasePath + "/deviceStPjam16_r.png";
    Status.PAPER_JAM.setIconPath(iconPath.replace("/", File.separator));
    Status.PAPER_JAM.setPriority(PrinterStatus.PAPER_JAM);
    messageKey = "paperJam";
    Status.PAPER_JAM.setMessageKey(messageKey);
    
    // ペーパーエンド
    iconPath = iconBasePath + "/deviceStPend16_r.png";
    Status.NO_PAPER.setIconPath(iconPath.replace("/", File.separator));
    Status.NO_PAPER.setPriority(PrinterStatus.NO_PAPER);
    messageKey = "noPaper";
    Status.NO_PAPER.setMessageKey(messageKey);
    
    // カバーオープン
    iconPath = iconBasePath + "/deviceStCopen16_r.png";
    Status.COVER_OPEN.setIconPath(iconPath.replace("/", File.separator));
    Status.COVER_OPEN.setPriority(PrinterStatus.COVER_OPEN);
    messageKey = "coverOpen";
    Status.COVER_OPEN.setMessageKey(messageKey);
    
    // その他のエラー
    iconPath = iconBasePath + "/deviceStError16_r.png";
    Status.OTHER_ERROR.setIconPath(iconPath.replace("/", File.separator));
    Status.OTHER_ERROR.setPriority(PrinterStatus.OTHER_ERROR);
    messageKey = "otherError";
    Status.OTHER_ERROR.setMessageKey(messageKey);
    
    // オフライン
    iconPath = iconBasePath + "/deviceStOffline16_r.png";
    Status.OFFLINE.setIconPath(iconPath.replace("/", File.separator));
    Status.OFFLINE.setPriority(PrinterStatus.OFFLINE);
    messageKey = "offline";
    Status.OFFLINE.setMessageKey(messageKey);
    
    // ウォームアップ
    iconPath = iconBasePath + "/deviceStWup16_r.png";
    Status.WARM_UP.setIconPath(iconPath.replace("/", File.separator));
    Status.WARM_UP.setPriority(PrinterStatus.WARM_UP);
    messageKey = "warmUp";
    Status.WARM_UP.setMessageKey(messageKey);
    
    // 印刷中
    iconPath = iconBasePath + "/deviceStPrint16_r.png";
    Status.PRINTING.setIconPath(iconPath.replace("/", File.separator));
    Status.PRINTING.setPriority(PrinterStatus.PRINTING);
    messageKey = "printing";
    Status.PRINTING.setMessageKey(messageKey);
    
    // ニアトナーエンド
    iconPath = iconBasePath + "/deviceStTNend16_r.png";
    Status.LOW_TONER.setIconPath(iconPath.replace("/", File.separator));
    Status.LOW_TONER.setPriority(PrinterStatus.LOW_TONER);
    messageKey = "lowToner";
    Status.LOW_TONER.setMessageKey(messageKey);
    
    // ニアペーパーエンド
    iconPath = iconBasePath + "/deviceStPNend16_r.png";
    Status.LOW_PAPER.setIconPath(iconPath.replace("/", File.separator));
    Status.LOW_PAPER.setPriority(PrinterStatus.LOW_PAPER);
    messageKey = "lowPaper";
    Status.LOW_PAPER.setMessageKey(messageKey);
    
    // 警告
    iconPath = iconBasePath + "/deviceStOther16_r.png";
    Status.WARNING.setIconPath(iconPath.replace("/", File.separator));
    Status.WARNING.setPriority(PrinterStatus.WARNING);
    messageKey = "warning";
    Status.WARNING.setMessageKey(messageKey);
    
    // 低電力モード
    iconPath = iconBasePath + "/deviceStPsave16_r.png";
    Status.ENERGY_SAVE_MODE.setIconPath(iconPath.replace("/", File.separator));
    Status.ENERGY_SAVE_MODE.setPriority(PrinterStatus.ENERGY_SAVE_MODE);
    messageKey = "energySaveMode";
    Status.ENERGY_SAVE_MODE.setMessageKey(messageKey);
    
    // Ready
    iconPath = iconBasePath + "/deviceStReady16_r.png";
    Status.READY.setIconPath(iconPath.replace("/", File.separator));
    Status.READY.setPriority(PrinterStatus.READY);
    messageKey = "ready";
    Status.READY.setMessageKey(messageKey);
    
  }
  
  /**
   * 監視スレッドを取得します。
   * @param printer プリンタ
   * @param monitorKey プリンタ監視マップのキー
   * @return 監視スレッド
   */
  private MonitorThread getMonitorThread(final Printer printer, String monitorKey) {
    // A thread is created only once per host, and a second start for the same host reuses it. Its
    // callback keeps the Printer captured at creation, so a later Printer object with the same
    // host address is not the one polled.
    if (monitorThreadMap.get(monitorKey) == null) {
      MonitorThread thread = new MonitorThread(new MonitorExecutor() {
        @Override
        public void execute() {
          // 印刷能力を取得
          SNMPPrinterMonitor.this.getCapability(printer);
          // プリンタステータスを取得
          SNMPPrinterMonitor.this.getStatus(printer);
          // 取得中に監視が停止された場合は、停止時に消したものを戻さない
          synchronized (SNMPPrinterMonitor.this) {
            // The lock makes this check atomic with stop, which removes the thread entry under the
            // same lock. If the entry is gone, stop has already cleared the caches, and the values
            // this poll just wrote are removed again.
            if (monitorThreadMap.get(monitorKey) == null) {
              printerStatusMap.remove(monitorKey);
              printerCapabilityMap.remove(monitorKey);
            }
          }
        }
      });
      // Registered here, before start calls startMonitoring, so the callback's check finds the
      // entry once polling begins.
      monitorThreadMap.put(monitorKey, thread);
      return thread;
    } else {
      return monitorThreadMap.get(monitorKey);
    }
  }
  
  /**
   * プリンタステータスを取得します。
   * @param valPrinterStatusSummary プリンタステータスサマリーステータス
   * @param valDeviceStatusPrinter プリンタ装置ステータス
   * @param valPrinterStatus プリンタ稼動ステータス
   * @param valEnergyStatusCurrent 電力状態
   * @return プリンタステータス
   */
  private PrinterStatus getStatus(int valPrinterStatusSummary,
      int valDeviceStatusPrinter, int valPrinterStatus, int valEnergyStatusCurrent) {
    return getStatus(valPrinterStatusSummary, valDeviceStatusPrinter,
        valPrinterStatus, valEnergyStatusCurrent, null);
  }
  
  /**
   * プリンタステータスを取得します。
   * @param valPrinterStatusSummary プリンタステータスサマリーステータス
   * @param valDeviceStatusPrinter プリンタ装置ステータス
   * @param valPrinterStatus プリンタ稼動ステータス
   * @param valEnergyStatusCurrent 電力状態
   * @param locale 言語情報
   * @return プリンタステータス
   */
  private PrinterStatus getStatus(int valPrinterStatusSummary,
      int valDeviceStatusPrinter, int valPrinterStatus,
      int valEnergyStatusCurrent, Locale locale) {
    // Works in two steps: decode the raw values into every matching Status, then reduce that list
    // to one.
    List<Status> statusList = extractStatus(valPrinterStatusSummary,
        valDeviceStatusPrinter, valPrinterStatus, valEnergyStatusCurrent);
    return getPrimeStatus(statusList, locale);
  }
  
  /**
   * プリントステータスを入手する。
   * @param locale 言語情報
   * 
   * @return プリントステータス
   */
  private PrinterStatus getPrimeStatus(List<Status> statusList, Locale locale) {
    // The result's status number is the chosen kind's priority, which initialize copied from the
    // matching PrinterStatus constant.
    PrinterStatus status = new PrinterStatus();
    
    // 代表ステータスを抽出
    Status primeStatus = extractPrimeStatus(statusList);
    
    status.setStatus(primeStatus.getPriority());
    status.setIconPath(primeStatus.getIconPath());
    status.setMessageKey(primeStatus.getMessageKey());    
    return status;
  }
  
  /**
   * 代表ステータスを抽出する。
   * @param statusList ステータスのリスト
   * @return 代表ステータス
   */
  private Status extractPrimeStatus(List<Status> statusList) {
    // Starting from READY means an empty list yields READY, and only kinds whose priority number
    // is below READY's can replace it.
    Status primeStatus = Status.READY;
    
    for (Status s: statusList) {
      // 優先度が高い場合（値が小さい場合）は代表ステータスを更新
      if (primeStatus.getPriority() > s.getPriority()) {
        primeStatus = s;
      }
    }
    return primeStatus;
  }
  
  /**
   * ステータスを抽出する。
   * 
   * @param valPrinterStatusSummary プリンタステータスサマリーステータス
   * @param valDeviceStatusPrinter プリンタ装置ステータス
   * @param valPrinterStatus プリンタ稼動ステータス
   * @param valEnergyStatusCurrent 電力状態
   * @return 抽出したステータスの一覧
   */
  private List<Status> extractStatus(int valPrinterStatusSummary,
      int valDeviceStatusPrinter, int valPrinterStatus, int valEnergyStatusCurrent) {
    // Each test is independent, so one reading can add several kinds. No kind appears twice,
    // because each is added by exactly one test.
    List<Status> statusList = new ArrayList<Status>();
    
    // 全て0なら「応答なし」
    if (valPrinterStatusSummary == 0 && valDeviceStatusPrinter == 0
        && valPrinterStatus == 0 && valEnergyStatusCurrent == 0) {
      // All four values being zero is read as no response. The other tests still run, but none
      // matches zero, so the list is exactly NO_RESPONSE.
      statusList.add(Status.NO_RESPONSE);
    }
    
    // その他のエラー
    if ((valPrinterStatusSummary & MIB_PRINTER_STATUS_SUMMARY_OTHER_ERROR) == MIB_PRINTER_STATUS_SUMMARY_OTHER_ERROR) {
      // The summary bits are tested one at a time; for example, summary 3 contains the values 1
      // and 2 and adds both OTHER_ERROR and OFFLINE.
      statusList.add(Status.OTHER_ERROR);
    }
    // オフライン
    if ((valPrinterStatusSummary & MIB_PRINTER_STATUS_SUMMARY_OFFLINE) == MIB_PRINTER_STATUS_SUMMARY_OFFLINE) {
      statusList.add(Status.OFFLINE);
    }
    // ペーパージャム
    if ((valPrinterStatusSummary & MIB_PRINTER_STATUS_SUMMARY_PAPER_JAM) == MIB_PRINTER_STATUS_SUMMARY_PAPER_JAM) {
      statusList.add(Status.PAPER_JAM);
    }
    // カバーオープン
    if ((valPrinterStatusSummary & MIB_PRINTER_STATUS_SUMMARY_COVER_OPEN) == MIB_PRINTER_STATUS_SUMMARY_COVER_OPEN) {
      statusList.add(Status.COVER_OPEN);
    }
    // トナーエンド
    if ((valPrinterStatusSummary & MIB_PRINTER_STATUS_SUMMARY_NO_TONER) == MIB_PRINTER_STATUS_SUMMARY_NO_TONER) {
      statusList.add(Status.NO_TONER);
    }
    // ニアトナーエンド
    if ((valPrinterStatusSummary & MIB_PRINTER_STATUS_SUMMARY_LOW_TONER) == MIB_PRINTER_STATUS_SUMMARY_LOW_TONER) {
      statusList.add(Status.LOW_TONER);
    }
    // ペーパーエンド
    if ((valPrinterStatusSummary & MIB_PRINTER_STATUS_SUMMARY_NO_PAPER) == MIB_PRINTER_STATUS_SUMMARY_NO_PAPER) {
      statusList.add(Status.NO_PAPER);
    }
    // ニアペーパーエンド
    if ((valPrinterStatusSummary & MIB_PRINTER_STATUS_SUMMARY_LOW_PAPER) == MIB_PRINTER_STATUS_SUMMARY_LOW_PAPER) {
      statusList.add(Status.LOW_PAPER);
    }
    // 警告
    if (valDeviceStatusPrinter == MIB_DEVICE_STATUS_PRINTER_WARNING) {
      // The device value is compared for equality with 3, not used as a bit mask.
      statusList.add(Status.WARNING);
    }
    // ウォームアップ
    if (valPrinterStatus == MIB_PRINTER_STATUS_WARM_UP) {
      // Warm-up and printing come from the same single value, so at most one of them is added.
      statusList.add(Status.WARM_UP);
    }
    // 印刷中
    if (valPrinterStatus == MIB_PRINTER_STATUS_PRINTING) {
      statusList.add(Status.PRINTING);
    }
    // 低電力モード
    if (valEnergyStatusCurrent >= MIB_ENERGY_STATUS_CURRENT_ENERGY_SAVER_MODE) {
      // Any value of 2 or more counts as energy saving: 2 and 5 both add ENERGY_SAVE_MODE, while 1
      // does not.
      statusList.add(Status.ENERGY_SAVE_MODE);
    }
    
    return statusList;
  }
  
}
