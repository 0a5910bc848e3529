/*
 * Runs one logcat child process, first trying a root su shell and falling back to plain logcat. A
 * background scheduled task reads its output, tags each line against a substring filter and sends
 * batches to a UI Handler: message 0 carries a List of Log, and message 1 marks the end of the
 * initial backlog. Matching lines can also be recorded into text files under Documents/LogcatX,
 * rolling to "_PartN" files after a set count. All state is static and shared: startLogcat must
 * run before connectLogcatReader, and stopLogcat tears down the reader, the recorder and both
 * processes. The recorder methods and the reader's write block lock LibLog.class. Path helpers and
 * an installed-app lister sit alongside.
 */
package scd.lcexpro;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"WeakerAccess"})
public class LibLog {

    // One logcat line, with whether it matched the substring filter at the moment it was read.
    public static class Log {
        public String line;
        public boolean match;

        public Log(String line, boolean match) {
            this.line = line;
            this.match = match;
        }
    }

    // Measured from the first line read, this is when message 1 is sent even if lines are still
    // arriving.
    private static final int LOADING_TIMEOUT_MS = 10000;  // 10s

    // Minimum gap between batch flushes to the handler, and also the poll step while waiting for
    // the su shell's reply.
    private static final int UPDATE_INTERVAL_MS = 100;
    // Fixed delay between the end of one reader run and the start of the next.
    private static final int READER_INTERVAL_MS = 10;     // 10ms

    private static Process logcatProcess = null;   // logcat process
    private static Process extraProcess = null;    // used to exec other command
    // Writes into the child's stdin; in root mode this is how the logcat and exit commands reach
    // the su shell.
    private static DataOutputStream outputStream = null;
    private static BufferedReader inputReader = null;
    private static BufferedReader errorReader = null;

    public static boolean startedAsRoot = false;   // whether logcat is started as root or not

    // Appended after "logcat "; in non-root mode it is split on single spaces, so no argument can
    // contain a space.
    private static String args = null;

    private static ScheduledExecutorService logcatReader = null;
    // Kept so the reader task can cancel itself once stopReadLogcat is set.
    private static ScheduledFuture<?> scheduledFuture;

    // An empty string makes every line match.
    private static String logSubFilter = "";
    private static boolean logSubFilterCS = false;

    // The reader clears this once the backlog has been delivered; nothing here sets it back to
    // true.
    private static boolean isBulkLoading = true;

    private static boolean stopLoading; // for getInstalledApkInfo()
    private static boolean stopReadLogcat; // for logcatReader
    private static boolean stopRecLogcat = true; // for recording log to file

    private static String recLogFile;   // recording log to file
    private static FileWriter fwLogcat; // recording log to file
    // recCount counts lines in the current part file, recSplit is the count that triggers a new
    // part, and recTotal counts lines across all parts since the last new log file.
    private static int recCount = 0;    // recording log to file
    private static int recSplit = 2000; // recording log to file
    private static int recTotal = 0;    // recording log to file

    private static Handler logcatHandler = null;

    // Stops any running reader and stores the handler and args. If a process already exists it
    // returns at once, so new args only take effect after stopLogcat. Exceptions are swallowed; if
    // even the plain exec fails, logcatProcess stays null.
    public static void startLogcat(String args, Handler handler) {
        disconnectLogcatReader();
        logcatHandler = handler;
        LibLog.args = args;
        if (logcatProcess != null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                // exec Runtime.getRuntime().exec("su") to get root permission
                logcatProcess = Runtime.getRuntime().exec(new String[]{ "su" });
                outputStream = new DataOutputStream(logcatProcess.getOutputStream());
                inputReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
                errorReader = new BufferedReader(new InputStreamReader(logcatProcess.getErrorStream()));
                // "id" probes the shell: a root shell answers with a line containing uid=0.
                outputStream.writeBytes("id" + "\n");
                outputStream.flush();
                // wait up to about 30s for the "id" answer
                for (int t = 0; !inputReader.ready() && t <= 30000; t+=UPDATE_INTERVAL_MS) {
                    //noinspection BusyWait
                    Thread.sleep(UPDATE_INTERVAL_MS);
                }
                // Only the first output line is checked. A late reply, a null read or a reply
                // without uid=0 falls through to stopLogcat and then plain logcat.
                if (inputReader.ready()) {
                    String su = inputReader.readLine();
                    if (su != null) {
                        if (su.contains("uid=0")) {
                            // now logcat runs as root
                            outputStream.writeBytes("logcat " + LibLog.args + "\n");
                            outputStream.flush();
                            startedAsRoot = true;
                            return;
                        }
                    }
                }
            }
            catch (Exception e) {
            }
            // Discards the su process; this also closes any active recorder and destroys and nulls
            // extraProcess.
            stopLogcat();
        }
        // Runs as normal user.
        try {
            String cmd = "logcat " + LibLog.args;
            logcatProcess = Runtime.getRuntime().exec(cmd.split(" "));
            // For plain logcat this stream is only used by stopLogcat's "exit" write.
            outputStream = new DataOutputStream(logcatProcess.getOutputStream());
            inputReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
            errorReader = new BufferedReader(new InputStreamReader(logcatProcess.getErrorStream()));
            startedAsRoot = false;
        }
        catch (Exception e) {
        }
    }

    // The reader is stopped first so it isn't polling streams that are about to close, then the
    // recorder is closed. Exceptions, including those from never having started, are swallowed.
    // The return value reflects only whether the recorder closed.
    public static boolean stopLogcat() {
        disconnectLogcatReader();
        boolean ok = disconnectLogcatRecorder();
        try {
            // In root mode "exit" ends the su shell; plain logcat just receives it on stdin.
            outputStream.writeBytes("exit" + "\n");
            outputStream.flush();
        }
        catch (Exception e) {
        }
        try {
            outputStream.close();
            inputReader.close();
            errorReader.close();
        }
        catch (Exception e) {
        }
        try {
            if (logcatProcess != null)
                logcatProcess.destroy();
            if (extraProcess != null)
                extraProcess.destroy();
        }
        catch (Exception e) {
        }
        // Clearing these lets the next startLogcat start a new process instead of returning early.
        logcatProcess = null;
        extraProcess = null;
        return ok;
    }

    // Creates a fresh single-thread scheduler running the task every 10 ms after the previous run
    // ends. It relies on startLogcat having set inputReader; if it is null, each run throws and
    // the exception is swallowed.
    public static void connectLogcatReader() {
        stopReadLogcat = false;
        logcatReader = Executors.newSingleThreadScheduledExecutor();
        scheduledFuture = logcatReader.scheduleWithFixedDelay(new Runnable() {
            // firstLog and lastFlush stay -1 until the first read; after that they time the
            // flushes and the bulk-load timeout.
            long lastFlush = -1;
            long firstLog = -1;
            // Cached form of logSubFilter, lowercased unless case-sensitive, refreshed only at
            // each flush.
            String filter = logSubFilterCS ? LibLog.logSubFilter : LibLog.logSubFilter.toLowerCase();
            // Lines read since the last flush; after sending, the list is replaced rather than
            // cleared, so the handler owns the sent list.
            List<Log> batch = new ArrayList<>();
            @Override
            public void run() {
                try {
                    // Drains every line that is ready in one run, stopping early once
                    // stopReadLogcat is set.
                    while (!stopReadLogcat && inputReader.ready()) {
                        String line = inputReader.readLine();
                        if (firstLog == -1) {
                            firstLog = System.currentTimeMillis();
                            lastFlush = firstLog;
                        }
                        // readLine returns null at end of stream.
                        if (line == null) {
                            break;
                        }
                        // Lines of two characters or fewer are neither sent nor recorded.
                        if (line.length() > 2) {
                            boolean match = true;
                            // Example: filter "Foo", case-insensitive, gives the cached "foo", and
                            // line "xFOOy" lowercased to "xfooy" matches.
                            if (!logSubFilter.isEmpty()) {
                                if (logSubFilterCS) {
                                    match = line.contains(filter);
                                } else {
                                    match = line.toLowerCase().contains(filter);
                                }
                            }
                            // Only matching lines are recorded, each followed by a blank line. The
                            // lock keeps the UI thread from closing the file in mid-write.
                            synchronized (LibLog.class) {
                                // Recording also needs stopRecLogcat false and an open writer.
                                if (match && !stopRecLogcat && fwLogcat != null) {
                                    recCount++;
                                    fwLogcat.write(line + "\n\n");
                                    // With recSplit 2000, the 2000th line closes the file and the
                                    // next _PartN file opens. Both calls lock LibLog.class, which
                                    // this thread already holds, so they run without waiting. If
                                    // the new part can't be opened, stopRecLogcat stays true and
                                    // recording stops.
                                    if  (recCount >= recSplit) {
                                        recCount = 0;
                                        disconnectLogcatRecorder();
                                        connectLogcatRecorder(false);
                                    }
                                    recTotal++;
                                }
                            }
                            // Non-matching lines are still sent, with match false.
                            batch.add(new Log(line, match));
                        }
                    }

                    if (firstLog >= 0) {
                        long now = System.currentTimeMillis();
                        // Flushes at most once per 100 ms; the filter change reaches the cached
                        // copy here.
                        if (now - lastFlush >= UPDATE_INTERVAL_MS) {
                            lastFlush = now;
                            filter = logSubFilterCS ? LibLog.logSubFilter : LibLog.logSubFilter.toLowerCase();
                            boolean nothingNew = batch.isEmpty();
                            if (!nothingNew) {
                                // Message 0 carries the batch List as obj.
                                Message.obtain(logcatHandler, 0, batch).sendToTarget();
                                batch = new ArrayList<>();
                            }
                            // The backlog counts as done when a flush window brought no new lines,
                            // or 10 s after the first line. Example: if logcat streams steadily
                            // for 12 s, message 1 goes out at the first flush 10000 ms or more
                            // after firstLog.
                            if (isBulkLoading && (nothingNew || now - firstLog >= LOADING_TIMEOUT_MS)) {
                                isBulkLoading = false;
                                Message.obtain(logcatHandler, 1).sendToTarget();
                            }
                        }
                    }

                    // cancel(false) stops further runs without interrupting this one.
                    if (stopReadLogcat)
                        scheduledFuture.cancel(false);

                } catch (Exception ignored) {
                }
            }
        }, 0, READER_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    // The flag is set first so an in-flight run leaves its loop. shutdown stops new runs, and
    // shutdownNow interrupts if the run hasn't finished within 200 ms. The executor reference is
    // kept, and isShutdown reports true afterwards.
    public static void disconnectLogcatReader() {
        stopReadLogcat = true;
        if (isLogcatReaderConnected()) {
            try {
                logcatReader.shutdown();
                if (!logcatReader.awaitTermination(200, TimeUnit.MILLISECONDS)) {
                    logcatReader.shutdownNow();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean isLogcatReaderConnected() {
        return logcatReader != null && !logcatReader.isShutdown();
    }

    // With newLogFile true, it names a new file from the current time and resets recTotal. With
    // false, it opens the next free _PartN beside recLogFile, which an earlier call must have set.
    // Returns false when the directory or file is unavailable, and stopRecLogcat = !ok means the
    // reader writes only after success.
    public static synchronized boolean connectLogcatRecorder(boolean newLogFile) {
        boolean ok;
        String logDir = getLogDir();
        ok = logDir != null;
        if (ok) {
            recCount = 0;
            if (newLogFile) {
                recTotal = 0;
                Calendar calendar = new GregorianCalendar();
                String name = calendar.get(Calendar.YEAR)+"";
                // Each field after the year is zero-padded to two digits, e.g. month index 2
                // becomes 3, shown as "03".
                name += "-" + (calendar.get(Calendar.MONTH) + 1 <= 9 ? "0" : "")
                        + (calendar.get(Calendar.MONTH) + 1);
                name += "-" + (calendar.get(Calendar.DAY_OF_MONTH)  <= 9 ? "0" : "")
                        + (calendar.get(Calendar.DAY_OF_MONTH));
                name += "_" + (calendar.get(Calendar.HOUR_OF_DAY)   <= 9 ? "0" : "")
                        + (calendar.get(Calendar.HOUR_OF_DAY));
                name += "-" + (calendar.get(Calendar.MINUTE)        <= 9 ? "0" : "")
                        + (calendar.get(Calendar.MINUTE));
                name += "-" + (calendar.get(Calendar.SECOND)        <= 9 ? "0" : "")
                        + (calendar.get(Calendar.SECOND));
                recLogFile = logDir + "Log_" + name + ".txt";
            }
            else {
                // split
                int i = recLogFile.contains("_Part")
                        ? recLogFile.lastIndexOf("_Part")
                        : recLogFile.lastIndexOf(".txt");
                String stem = recLogFile.substring(0, i) + "_Part";

                File file;
                i = 2;
                // Picks the lowest number from 2 upward with no existing file, so gaps left by
                // deleted parts are reused.
                while(true) {
                    file = new File(stem + i + ".txt");
                    if (file.exists()) {
                        i++;
                    }
                    else {
                        break;
                    }
                }
                recLogFile = stem + i + ".txt";
            }

            try {
                // FileWriter truncates an existing file of the same name.
                fwLogcat = new FileWriter(recLogFile);
                fwLogcat.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n\n");
            } catch (Exception e) {
                // A file whose header could not be written is closed and dropped.
                try {
                    fwLogcat.close();
                } catch (Exception ignored) {
                }
                fwLogcat = null;
                ok = false;
            }
        }
        stopRecLogcat = !ok;
        return ok;
    }

    // Clears the record flag first so the reader stops writing. The file is closed even when the
    // closing write throws; if either throws, it returns false and fwLogcat stays set.
    public static synchronized boolean disconnectLogcatRecorder() {
        stopRecLogcat = true;
        if (fwLogcat != null) {
            try {
                try {
                    fwLogcat.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n");
                } finally {
                    fwLogcat.close();
                }
                fwLogcat = null;
            } catch (Exception e) {
                return false;
            }
        }
        // Also returns true when no file was open.
        return true;
    }

    // True only between a successful connect and the next disconnect or failed split.
    public static boolean isLogcatRecorderConnected() {
        return !stopRecLogcat;
    }

    public static int getRecLogcatCount() {
        return recTotal;
    }

    public static String getRecLogcatFile() {
        return recLogFile;
    }

    // The reader compares against this on each recorded line, so a change applies to the current
    // file; any value of 1 or less splits after every recorded line.
    public static void setRecLogcatSplit(int recSplit) {
        LibLog.recSplit = recSplit;
    }

    // The match step sees the new value at once, but the cached compare text only updates at the
    // reader's next flush.
    public static void setLogcatSubstringFilter(String filter) {
        LibLog.logSubFilter = filter;
    }

    @SuppressWarnings("unused")
    public static void setLogcatCaseSensitive(boolean cs) {
        LibLog.logSubFilterCS = cs;
    }

    // Uses the same su check as startLogcat. On root, "logcat -c" runs in the su shell and
    // extraProcess stays alive until stopLogcat, or the next clear, destroys it. Otherwise it
    // falls back to a plain "logcat -c".
    public static void clearLogcatBuffer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            DataOutputStream os = null;
            BufferedReader reader = null;
            try {
                // A root shell left by an earlier clear is ended before a new one replaces it.
                if (extraProcess != null)
                    extraProcess.destroy();
                extraProcess = Runtime.getRuntime().exec(new String[]{ "su" });
                os = new DataOutputStream(extraProcess.getOutputStream());
                reader = new BufferedReader(new InputStreamReader(extraProcess.getInputStream()));
                os.writeBytes("id" + "\n");
                os.flush();
                // Same wait as startLogcat: at most 301 sleeps of 100 ms.
                for (int t = 0; !reader.ready() && t <= 30000; t+=UPDATE_INTERVAL_MS) {
                    //noinspection BusyWait
                    Thread.sleep(UPDATE_INTERVAL_MS);
                }
                if (reader.ready()) {
                    String su = reader.readLine();
                    if (su != null) {
                        if (su.contains("uid=0")) {
                            os.writeBytes("logcat -c" + "\n");
                            os.flush();
                            return;
                        }
                    }
                }
            }
            catch (Exception ignored) {
            }
            // Failure path: ends and discards the su shell. If exec itself threw, os is null and
            // these steps fall into their ignores.
            try {
                os.writeBytes("exit" + "\n");
                os.flush();
            }
            catch (Exception ignored) {
            }
            try {
                os.close();
                reader.close();
            }
            catch (Exception ignored) {
            }
            try {
                extraProcess.destroy();
            }
            catch (Exception ignored) {
            }
            extraProcess = null;
        }
        try {
            // The plain clear is also stored in extraProcess, so stopLogcat or the next clear
            // destroys it.
            extraProcess = Runtime.getRuntime().exec(new String[] { "logcat", "-c" });
        }
        catch (Exception ignored) {
        }
    }

    // Appends a separator so callers can add a file name directly; null when the directory can't
    // be created.
    public static String getLogDir() {
        String path = LibUtil.getPathForDocumentDir("LogcatX");
        if (path == null)
            return null;
        return path + File.separator;
    }

    // Drops one trailing slash, then keeps what follows the last slash: "/a/b/" becomes "/a/b" and
    // then "b"; "/" is returned as is.
    public static String nameOnly(String path) {
        if (path.equals("/")) {
            return path;
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int i = path.lastIndexOf("/") + 1;
        if (i > 0) {
            path = path.substring(i);
        }
        return path;
    }

    // Keeps everything up to and including the last slash: "/a/b/" gives "/a/". A path with no
    // slash comes back unchanged.
    public static String pathOnly(String path) {
        if (path.equals("/")) {
            return path;
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int i = path.lastIndexOf("/") + 1;
        if (i > 0) {
            path = path.substring(0, i);
        }
        return path;
    }

    public static String addSlash(String path) {
        if (path.endsWith("/")) {
            return path;
        }
        else {
            return path + "/";
        }
    }

    // Removes only one slash: "a//" becomes "a/".
    public static String remSlash(String path) {
        if (path.equals("/")) {
            return path;
        }
        if (path.endsWith("/")) {
            return path.substring(0, path.length()-1);
        }
        else {
            return path;
        }
    }

    // Falls back to the EXTERNAL_STORAGE environment variable if the path is null.
    public static String getExternalPrimaryStorageDir() {
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (primary == null)
            primary = System.getenv("EXTERNAL_STORAGE");
        return primary;
    }

    // Returns "label;package;sourceDir;dataDir" entries sorted case-insensitively. A leading "-"
    // inverts the prefix test: "-/system" lists apps outside /system. null lists all. stopLoading
    // aborts with an empty array. exclude entries are removed by exact whole-line match.
    public static String[] getInstalledApkInfo(String apkPathStartWith, Context context, String[] exclude) {
        String prefix;
        boolean listExcept;
        stopLoading = false;
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        List<String> lines = new ArrayList<>();
        if (apkPathStartWith != null && apkPathStartWith.startsWith("-")) {
            prefix = apkPathStartWith.substring(1);
            listExcept = true;
        }
        else {
            prefix = apkPathStartWith;
            listExcept = false;
        }
        for (ApplicationInfo info : packages) {
            try {
                // Checked once per package, so setting it mid-scan abandons the partial list.
                if (stopLoading)
                    return new String[0];

                String sourceDir = info.sourceDir;

                // (listExcept && found) || (!listExcept && !found)
                if (prefix != null && listExcept == sourceDir.startsWith(prefix))
                    continue;

                String packageName = info.packageName;
                String dataDir = info.dataDir;
                String label;

                try {
                    // getApplicationLabel returns a CharSequence; a label that isn't a String
                    // fails the cast and falls back to the package name.
                    label = (String)packageManager.getApplicationLabel(info);
                } catch (Exception e) {
                    label = packageName;
                }

                lines.add(label + ";" + packageName + ";" + sourceDir + ";" + dataDir);
            }
            catch (Exception ignored) {}
        }
        if (exclude != null) {
            for (String key : exclude) {
                // List.remove(Object) deletes only the first equal line per exclude entry.
                lines.remove(key);
            }
        }
        String[] ret = lines.toArray(new String[0]);
        // Whole lines are compared, so the order is by label first.
        Arrays.sort(ret, String.CASE_INSENSITIVE_ORDER);
        return ret;
    }
}
