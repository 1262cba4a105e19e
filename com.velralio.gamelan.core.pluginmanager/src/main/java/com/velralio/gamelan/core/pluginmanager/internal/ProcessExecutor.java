package com.velralio.gamelan.core.pluginmanager.internal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * process executor
 * 
 * main method: start()
 * 
 */
public class ProcessExecutor {

    // executing file path
    private String execFile;

    // command line parameters
    private final List<String> parameters;

    // process builder
    private final ProcessBuilder builder;

    // executing native file name when file name is null or empty
    private static String NATIVE_PROGRAM_NAME = "ApplicationStarter.exe";

    /**
     * initialize
     * 
     * @param directory        work directory absolute path
     * @param executeFileName  native file name( if null: NATIVE_PROGRAM_NAME)
     * @param args             command line parameters
     */
    public ProcessExecutor(String directory, String executeFileName, List<String> args) {
        if (directory == null || directory.length() == 0) {
            throw new IllegalArgumentException();
        }
        if (executeFileName == null || executeFileName.length() == 0) {
            this.execFile = directory + java.io.File.separator + NATIVE_PROGRAM_NAME;
        } else {
            this.execFile = directory + java.io.File.separator + executeFileName;
        }

        this.parameters = new ArrayList<String>();
        // The executable path must come first; ProcessBuilder runs element zero as the program and
        // passes the rest as arguments.
        this.parameters.add(this.execFile);
        // A null args list throws NullPointerException.
        this.parameters.addAll(args);
        // The command is copied into an array here, so later changes to parameters never reach the
        // builder.
        this.builder = new ProcessBuilder(this.parameters.toArray(new String[0]));
        this.builder.directory(new File(directory));
    }

    /**
     * start process execution
     * 
     * @return new process
     * @throws IOException
     */
    public Process start() throws IOException {
        // Each call launches another process with the same command.
        return this.builder.start();
    }
}
