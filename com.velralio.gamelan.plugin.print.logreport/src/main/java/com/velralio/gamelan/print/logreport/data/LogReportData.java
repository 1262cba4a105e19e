/*
 * Holds the print report for the current OS user relative to a reference date. The constructor
 * computes a 3 by 4 grid of inclusive date ranges, crossing day, week and month with the current
 * period and the three before it. LogReportAccumulator turns those ranges into query bounds and
 * stores the sums back per cell. Rates and changes against the previous period are derived on each
 * read. The recent job list is kept in the order added and returned reversed. Every method taking
 * term and time indexes the same arrays, so values outside the constants' ranges throw.
 */
package com.velralio.gamelan.print.logreport.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 履歴画面表示用データクラス
 */
public class LogReportData {
    /**
     * These are the first array index: day, week or month.
     */
    public static final int TERM_DAY = 0;
    public static final int TERM_WEEK = 1;
    public static final int TERM_MONTH = 2;
    /**
     * These are the second array index: the current period, then one to three periods back.
     */
    public static final int TIME_NOW = 0;
    public static final int TIME_BEFORE_1 = 1;
    public static final int TIME_BEFORE_2 = 2;
    public static final int TIME_BEFORE_3 = 3;
    /**
     * These select the start or end bound in getDateStringForDB.
     */
    public static final int FROM = 0;
    public static final int TO = 1;
    
    /**
     * Display format for getTermString, which replaces this shared instance with a new one on each
     * call.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy/MM/dd");
    
    /**
     * Date only; getDateStringForDB appends the time of day.
     */
    private static SimpleDateFormat dbFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    
    private final String user;
    private final Date today;
    /**
     * Period bounds, filled once by the constructor through setTermCalendar.
     */
    private final Date froms[][] = new Date[3][4];
    private final Date tos[][] = new Date[3][4];

    /**
     * Sums per period, which stay zero until LogReportAccumulator sets them.
     */
    private final int paperCounts[][] = new int[3][4];
    private final int pageCounts[][] = new int[3][4];
    private final int colorCounts[][] = new int[3][4];
    private final int duplexCounts[][] = new int[3][4];
    private final int nupCounts[][] = new int[3][4];
    
    /**
     * Recent jobs in the order added, which is newest first from the list query.
     */
    private final List<LogListItem> listItems;
    
    /**
     * コンストラクタ
     */
    public LogReportData() {
        this(new Date());
    }

    /**
     * コンストラクタ
     * 
     * @param date 基準日
     */
    public LogReportData(Date date) {
        this.today = date;
        // This login name is the UserName filter in both queries.
        this.user = System.getProperty("user.name");
        this.listItems = new ArrayList<LogListItem>();

        // 期間の算出
        setTermCalendar();
    }

    /**
     * @return ユーザー名
     */
    public String getUser() {
        return user;
    }

    /**
     * @return term 期間を表す文字列
     */
    public String getTermString(int term, int time) {
        dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        
        return new StringBuffer().append(dateFormat.format(froms[term][time]))
                .append(" - ").append(dateFormat.format(tos[term][time]))
                .toString();
    }

    /**
     * @param term 期間
     * @param time 時間軸
     * @param fromTo 起点か終点か
     * @return DBクエリー用の日付文字列
     */
    public String getDateStringForDB(int term, int time,
            int fromTo) {
        // Start bounds begin at midnight and end bounds stop at 23:59:59, so each range covers
        // whole days.
        if (fromTo == FROM) {
            return (dbFormat.format(froms[term][time])
                    + " 00:00:00");
        } else {
            return (dbFormat.format(tos[term][time]) + " 23:59:59");
        }
    }
    
    // 期間の算出
    private void setTermCalendar() {
        
        for (int time = TIME_NOW; time <= TIME_BEFORE_3; time++) {
            int before = 0;
            // Period 0 to 3 maps to an offset of 0 to -3 units of the term.
            switch (time) {
            case TIME_BEFORE_1:
                before = -1;
                break;
            case TIME_BEFORE_2:
                before = -2;
                break;
            case TIME_BEFORE_3:
                before = -3;
                break;
            default:
                before = 0;
            }
            
            for (int term = TERM_DAY; term <= TERM_MONTH; term++) {
                // 期間の設定
                Calendar cal = Calendar.getInstance();
                cal.setTime(today);

                Calendar calTo = (Calendar) cal.clone();

                int dateType = Calendar.DATE;
                // Term 0 to 2 chooses the unit: days, weeks or months.
                switch (term) {
                case TERM_DAY:
                    dateType = Calendar.DATE;
                    break;
                case TERM_WEEK:
                    dateType = Calendar.WEEK_OF_YEAR;
                    break;
                case TERM_MONTH:
                    dateType = Calendar.MONTH;
                    break;
                
                }
                // Shifts the reference date back by the offset; one week back from Wednesday
                // 2024-05-15 gives Wednesday 2024-05-08.
                calTo.add(dateType, before);
                
                // 曜日毎の終了設定
                setToDate(calTo, term, time);
                
                // The start is derived from the adjusted end date, so both land in the same week
                // or month.
                Calendar calFrom = (Calendar) calTo.clone();
                
                // 曜日毎の開始設定
                setFromDate(calFrom, term, time);

                froms[term][time] = calFrom.getTime();
                tos[term][time] = calTo.getTime();
            }
        }
    }
    
    /**
     * Current periods end on the reference date, so a current week or month only runs up to it.
     * Past weeks end on the following Sunday and past months on their last day, while past days
     * keep their date.
     */
    private void setToDate(Calendar termCal, int term, int time) {
        // 日付指定の場合は設定なし
        if (time == TIME_NOW) {
            return;
        }
        
        // 月曜始まり
        if (term == TERM_WEEK) {
            // Adds the days forward to Sunday. For Wednesday (4), (1 + 7 - 4) % 7 = 4, which moves
            // 2024-05-08 to 2024-05-12; a Sunday gives 0.
            termCal.add(Calendar.DATE,
                    (Calendar.SUNDAY + 7 - termCal.get(Calendar.DAY_OF_WEEK))
                            % 7);
        } else if (term == TERM_MONTH) {
            // getActualMaximum gives the real month length, for example 29 for February 2024.
            int lastDate = termCal.getActualMaximum(Calendar.DATE);
            termCal.set(Calendar.DATE, lastDate);
        }
    }
    
    /**
     * Day windows start and end on the same date; weeks go back to Monday and months to the first
     * day.
     */
    private void setFromDate(Calendar termCal, int term, int time) {
        // 当日分の場合は設定なし
        if (term == TERM_DAY) {
            return;
        }
        
        // 月曜始まり
        if (term == TERM_WEEK) {
            // diff is Monday minus the weekday, and only Sunday (1) gives a positive value. That 1
            // becomes -6, so Sunday 2024-05-12 goes back to Monday 2024-05-06 rather than forward.
            int diff = Calendar.MONDAY - termCal.get(Calendar.DAY_OF_WEEK);
            if (diff > 0) {
                diff -= 7;
            }
            
            termCal.add(Calendar.DATE, diff);
        } else if (term == TERM_MONTH) {
            // 月初指定
            int firstDate = termCal.getMinimum(Calendar.DATE);
            termCal.set(Calendar.DATE, firstDate);
        } 
    }

    /**
     * @param term 期間
     * @param time 時期
     * @return 用紙数合計
     */
    public int getTotalCount(int term, int time) {

        return paperCounts[term][time];
    }

    /**
     * @param term 期間
     * @param time 時期
     * @return 用紙数合計の前期からの差分
     */
    public int getTotalCountDifference(int term, int time) {

        // The oldest period has no older one stored, so it reports 0. Otherwise the result is this
        // period minus the one before: 120 sheets now and 100 before gives 20.
        return time > TIME_BEFORE_2 ? 0 : (paperCounts[term][time]
                - paperCounts[term][time + 1]);
    }

    /**
     * @param paperCount 用紙数合計
     * @param term 期間
     * @param time 時期
     */
    public void setPaperCount(int paperCount, int term, int time) {
        this.paperCounts[term][time] = paperCount;
    }

    /**
     * @param colorCount カラー用紙数合計
     * @param term 期間
     * @param time 時期
     */
    public void setColorCount(int colorCount, int term, int time) {
        this.colorCounts[term][time] = colorCount;
    }

    /**
     * @param pageCount ページ数合計
     * @param term 期間
     * @param time 時期
     */
    public void setPageCount(int pageCount, int term, int time) {
        this.pageCounts[term][time] = pageCount;
    }

    /**
     * @param duplexCount 両面印刷用紙数合計
     * @param term 期間
     * @param time 時期
     */
    public void setDuplexCount(int duplexCount, int term, int time) {
        this.duplexCounts[term][time] = duplexCount;
    }

    /**
     * @param nupCount 集約印刷用紙数合計
     * @param term 期間
     * @param time 時期
     */
    public void setNupCount(int nupCount, int term, int time) {
        this.nupCounts[term][time] = nupCount;
    }

    /**
     * @param term 期間
     * @param time 時期
     * @return カラー印刷率
     */
    public int getColorRate(int term, int time) {
        return calculateRate(this.colorCounts[term][time],
                paperCounts[term][time]);
    }

    /**
     * @param term 期間
     * @param time 時期
     * @return カラー印刷率の前期からの差分
     */
    public int getColorRateDifference(int term, int time) {
        // Rate differences are in percentage points between the already truncated rates.
        return time > TIME_BEFORE_2 ? 0 : (getColorRate(term, time)
                - getColorRate(term, time + 1));
    }

    /**
     * @param term 期間
     * @param time 時期
     * @return 両面印刷率
     */
    public int getDuplexRate(int term, int time) {
        return calculateRate(this.duplexCounts[term][time],
                paperCounts[term][time]);
    }

    /**
     * @param term 期間
     * @param time 時期
     * @return 両面印刷率の前期からの差分
     */
    public int getDuplexRateDifference(int term, int time) {
        return time > TIME_BEFORE_2 ? 0 : (getDuplexRate(term, time)
                - getDuplexRate(term, time + 1));
    }

    /**
     * @param term 期間
     * @param time 時期
     * @return 集約印刷率
     */
    public int getNupRate(int term, int time) {
        return calculateRate(this.nupCounts[term][time],
                paperCounts[term][time]);
    }

    /**
     * @param term 期間
     * @param time 時期
     * @return 集約印刷率の前期からの差分
     */
    public int getNupRateDifference(int term, int time) {
        return time > TIME_BEFORE_2 ? 0 : (getNupRate(term, time)
                - getNupRate(term, time + 1));
    }

    /**
     * @param term 期間
     * @param time 時期
     * @return 削減印刷率
     */
    public int getReduceRate(int term, int time) {
        // Share of pages saved by duplex or n-up: 200 pages printed on 120 sheets gives (200 -
        // 120) / 200, which is 40.
        return calculateRate(pageCounts[term][time]
                - this.paperCounts[term][time], pageCounts[term][time]);
    }

    /**
     * @param term 期間
     * @param time 時期
     * @return 削減印刷率の前期からの差分
     */
    public int getReduceRateDifference(int term, int time) {
        return time > TIME_BEFORE_2 ? 0 : (getReduceRate(term, time)
                - getReduceRate(term, time + 1));
    }

    private int calculateRate(int nume, int denomi) {
        // Returns a percentage truncated toward zero: 37 of 120 gives 30.83, returned as 30. With
        // no prints both values are 0; 0.0/0 is NaN, and the cast turns it into 0.
        return (int) ((((double) nume) / denomi) * 100);
    }

    /**
     * @return 時系列にソートしたリスト
     */
    public LogListItem[] getLogList() {
        // Copies the list before reversing so the stored list keeps its order; the result runs
        // from oldest to newest.
        ArrayList<LogListItem> reverse = new ArrayList<LogListItem>(listItems);
        Collections.reverse(reverse);
        return reverse.toArray(new LogListItem[0]);
    }
    
    /**
     * リストに１件を追加する。
     * 
     * @param item アイテム
     */
    public void addLogList(LogListItem item) {
        listItems.add(item);
    }
}
