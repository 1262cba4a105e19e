package com.velralio.gamelan.print.logreport.data;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 印刷履歴用のデータクラス
 */
public class LogListItem {
    private final Date date;
    private final String job;
    private final int paperCount;
    private final String printer;
    private final boolean color;
    private final boolean duplex;
    private final boolean nup;
    
    /**
     * This one formatter is shared by every item and gives local time to the second.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * コンストラクタ
     * 
     * @param date 印刷日時
     * @param job ジョブ名
     * @param paperCount 用紙数
     * @param printer プリンタ名
     * @param color カラーか
     * @param duplex 両面か
     * @param nup 集約か
     */
    public LogListItem(Date date, String job, int paperCount, String printer,
            boolean color, boolean duplex, boolean nup) {
        // The Date is stored as passed, so later changes the caller makes to it are seen by
        // getDate and getDateString.
        this.date = date;
        this.job = job;
        this.paperCount = paperCount;
        this.printer = printer;
        this.color = color;
        this.duplex = duplex;
        this.nup = nup;
    }

    /**
     * @return 印刷日時
     */
    public Date getDate() {
        return date;
    }
    
    /**
     * @return 印刷日時の文字列
     */
    public String getDateString() {
        // A null date from the constructor fails here, not when the item is built.
        return dateFormat.format(date);
    }

    /**
     * @return ジョブ名
     */
    public String getJob() {
        return job;
    }

    /**
     * @return 用紙数
     */
    public int getPaperCount() {
        return paperCount;
    }

    /**
     * @return プリンタ名
     */
    public String getPrinter() {
        return printer;
    }

    /**
     * @return カラーか
     */
    public boolean isColor() {
        return color;
    }

    /**
     * @return 両面か
     */
    public boolean isDuplex() {
        return duplex;
    }

    /**
     * @return 集約か
     */
    public boolean isNup() {
        return nup;
    }
}
