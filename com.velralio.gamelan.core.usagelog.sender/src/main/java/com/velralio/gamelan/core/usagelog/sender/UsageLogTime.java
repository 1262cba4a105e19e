/*
 * Keeps the date of the last successful usage-log send in a one-line text file under the core's
 * system data path, and decides whether the configured number of days has passed since then. The
 * constructor parses the interval and loads the file. If the file is absent or cannot be parsed,
 * last is set to the current moment and valid stays false, which isEmpty reports. isFill compares
 * today's date with last plus the interval. recordCurrentTime overwrites the file with today's
 * date in the yyyy/MM/dd pattern that read parses.
 */
package com.velralio.gamelan.core.usagelog.sender;

import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.log.logger.LoggerProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UsageLogTime {

    /**
     * Default interval in days, used whenever the configured value is missing, non-numeric, zero
     * or negative.
     */
    private static final int INTERVAL = 30;
    private static final String DATEFILE_NAME = "UsageLogRecord.txt";
    private static final String DATE_FORMAT = "yyyy/MM/dd";

    private int interval = 0;
    private File logDateFile = null;
    /**
     * Set to true only after a date was parsed from the record file.
     */
    private boolean valid = false;
    private DateFormat format = null;
    /**
     * The recorded send date at midnight, or the current moment when there is no valid record;
     * isFill moves it forward.
     */
    private Calendar last = null;
    private Logger logger = null;

    public UsageLogTime(String intervalString) {
        LoggerProvider lp = Activator.getLoggerProvider();
        try{
            if(lp != null) {
                logger = lp.getDefaultLogger(Activator.CORE_NAME);
            }
        } catch(IOException e) {
            logger = null;
        }

        if(intervalString != null && !intervalString.isEmpty()) {
            try {
                interval = Integer.parseInt(intervalString);
            } catch(NumberFormatException e) {
                interval = 0;
            }
        }

        // Example: "abc" parses to 0 and becomes 30, "-5" becomes 30, and "7" stays 7.
        if(interval <= 0) {
            interval = INTERVAL;
        }

        format = new SimpleDateFormat(DATE_FORMAT);

        getDataFromFile();
    }

    public boolean isEmpty() {
        return !valid;
    }

    public void recordCurrentTime() {

        // The existing record is removed before writing; write errors are swallowed, so the file
        // can end up missing and isEmpty then reports true on the next run.
        if(logDateFile.isFile()) {
            logDateFile.delete();
        }

        BufferedWriter bw = null;
        try{
            bw = new BufferedWriter(new FileWriter(logDateFile));
            bw.write(format.format(new Date()));
            bw.newLine();

        } catch (IOException e) {
            // nothing to do
        } finally{
            if(bw != null) {
                try {
                    bw.close();
                } catch (IOException e1) {
                    // Nothing to do.
                }
            }
        }
    }

    public boolean isFill() {
        Date now = new Date();
        try {
            // Formatting and parsing again drops the time of day, so now is midnight today, the
            // same as a date read from the file.
            now = format.parse(format.format(new Date()));
        } catch (ParseException e) {
            // nothing to do
        }

        Calendar current = Calendar.getInstance();
        current.setTime(now);
        logger.info("Now Date: " + format.format(current.getTime())
                + " Last Send Date: " + format.format(last.getTime()));
        logger.debug("Interval: " + interval + " days");
        // add changes last in place, so from here on last holds the limit date rather than the
        // recorded date.
        last.add(Calendar.DAY_OF_MONTH, interval);
        logger.debug("Limit Date: " + format.format(last.getTime()));
        logger.info("isFill: " + current.after(last));
        // after is strict: with a date recorded on day D and an interval of 30, day D+30 equals
        // the limit and returns false, so sending starts on day D+31.
        return current.after(last);
    }

    private void getDataFromFile() {
        // This is the same directory LogDataManager uses for its CSV and zip files.
        String dataPath = Activator.getLocationService().getDataPath("SYSTEM_DATA", Activator.CORE_NAME);

        logDateFile = new File(dataPath, DATEFILE_NAME);

        if(logDateFile.isFile()) {
           read();
        }

        // Without a valid record, last becomes the current moment; plus at least one day it stays
        // later than today's midnight, so isFill returns false.
        if(!valid) {
            last = Calendar.getInstance();
        }
    }

    private void read() {
        String line = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(logDateFile));
            line = br.readLine();
            // Only the first line is used, and it must match the yyyy/MM/dd pattern or a
            // ParseException leaves valid false.
            Date date = format.parse(line);
            last = Calendar.getInstance();
            last.setTime(date);

            valid = true;
        } catch (FileNotFoundException e) {
            //nothing to do
        } catch (IOException e) {
            if(logger != null) {
                logger.error("Cannot read the Interval File.");
            }
        } catch (ParseException e) {
            if(logger != null) {
                logger.error("Interval File contents not correct.");
            }
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }
}
