package com.elvevo.core.admin;

import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.LogLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log. Each line goes to core.log in the folder set with sePath (once set), and to the
 * terminal, which passes it to the app when its level is enabled. When the file reaches its
 * maximum number of lines it becomes core.log.1 and a new core.log is started.
 */
public class AdminLogger {
    private static final String FILE_NAME = "core.log";
    private static AdminLogger instance;

    private TerminalConnector terminalConnector;
    private String path;
    private int logFileMaxLines = 10000;
    private int linesInFile = -1;

    public static synchronized AdminLogger getInstance() {
        if (instance == null) {
            instance = new AdminLogger();
        }
        return instance;
    }

    void setTerminalConnector(TerminalConnector terminalConnector) {
        this.terminalConnector = terminalConnector;
    }

    /**
     * Sets the folder of the log file.
     */
    synchronized void sePath(String path) {
        this.path = path;
        this.linesInFile = -1;
    }

    synchronized void setLogFileMaxLines(int logFileMaxLines) {
        this.logFileMaxLines = logFileMaxLines;
    }

    public void log(String message, LogLevel level) {
        writeToFile(message, level);
        TerminalConnector connector = terminalConnector;
        if (connector != null) {
            connector.sendLogMessage(message, level);
        }
    }

    private synchronized void writeToFile(String message, LogLevel level) {
        if (path == null) {
            return;
        }
        try {
            File folder = new File(path);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return;
            }
            File file = new File(folder, FILE_NAME);
            if (linesInFile < 0) {
                linesInFile = countLines(file);
            }
            if (linesInFile >= logFileMaxLines) {
                File old = new File(folder, FILE_NAME + ".1");
                old.delete();
                file.renameTo(old);
                linesInFile = 0;
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            try (FileWriter writer = new FileWriter(file, true)) {
                // A message of several lines is written as one line, so the count stays true.
                writer.write(time + " " + level + " " + message.replace('\n', ' ') + "\n");
            }
            linesInFile++;
        } catch (Exception e) {
            // The log must never break the SDK: a line that cannot be written is dropped.
        }
    }

    private int countLines(File file) {
        if (!file.exists()) {
            return 0;
        }
        int lines = 0;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            while (reader.readLine() != null) {
                lines++;
            }
            reader.close();
        } catch (Exception e) {
            return 0;
        }
        return lines;
    }
}
