package ncr.res.giftcard.toppan.helper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class ToppanLogger {
    private final File logFile;
    private static Writer txtWriter;
    private final static String FILE_NAME = "CAP_GIFT.txt";

    private static volatile ToppanLogger instance = null;

    /**
     * Creates the log directory's CAP_GIFT.txt handle and opens it in append mode, so restarts add
     * to the existing file instead of truncating it.
     */
    private ToppanLogger(String logPath) throws IOException {
        logFile = new File(logPath + File.separator + FILE_NAME);
        txtWriter = new FileWriter(logFile, true);
    }

    /**
     * Null or empty messages are dropped silently. Each write is flushed at once so the text
     * reaches the file without waiting for close.
     */
    public void write(String message) throws IOException {
        if (message == null || "".equals(message)){
            return;
        }

        txtWriter.write(message);
        txtWriter.flush();
    }

    /**
     * Only the logPath of the first successful call is used. Later calls, until closeInstance,
     * return the same instance whatever path they pass.
     */
    public static ToppanLogger getInstance(String logPath) throws IOException {
        if (instance != null) {
            return instance;
        }

        synchronized (ToppanLogger.class) {
            if (instance == null) {
                instance = new ToppanLogger(logPath);
                return instance;
            } else {
                return instance;
            }
        }
    }

    /**
     * Closes the shared writer and clears it and the instance, so the next getInstance opens the
     * file again. A second call does nothing because the writer is already null.
     */
    public static void closeInstance() throws IOException {
        if (txtWriter != null) {
            txtWriter.close();
            txtWriter = null;
            instance = null;
        }
    }
}
