/*
 * Buffers formatted log entries from any thread and writes them through one background thread to
 * hourly files on external storage. init records the process name, package name and root
 * directory, then starts the writer thread. addLogItem formats an entry and appends it to the
 * shared logList, which wakes the thread; the thread drains the list in batches, opens a new file
 * each clock hour, and keeps a short in-memory record of its own write failures. stopOutputLog
 * blocks until the thread has flushed what remains, and after it new entries go only to logcat.
 */
package com.brivotia.fliplus.utils.Glog;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileLogImpl {
    /**
     * One hour in milliseconds; the writer is replaced once this much time has passed since the
     * start of the hour in which it was opened.
     */
    public static final long CREATE_NEW_LOG_FILE_INTERVAL = 3600 * 1000;

    private static String TAG = "LogOutputer";

    private static WriteLogThread mWriteLogThread;

    /**
     * Base directory under which the package-name path and the log files are placed; set by init.
     */
    private static String sRootDir;

    /**
     * Used only in addLogItem while logList is held, together with sDate and sStringBuilder, since
     * SimpleDateFormat and these buffers are not thread-safe; the writer thread keeps its own
     * copies.
     */
    private static SimpleDateFormat logTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    
    private static Date sDate = new Date();
    private static StringBuilder sStringBuilder = new StringBuilder();
    
    private static String sProcessName = null;
    private static String sPackageName = null;

    /**
     * Queue from callers to the writer thread; every access is synchronized on the list itself,
     * which is also the monitor the thread waits on.
     */
    private static ArrayList<String> logList = new ArrayList<String>();

    /**
     * Held by both stopOutputLog and addLogItem, so no entry can be queued while the thread is
     * being stopped and cleared.
     */
    private static Object stopOutputLock = new Object();
    
    /**
     * Days of files kept by delVeryOldLogFile, which runs once when the writer thread starts, so a
     * change made after init takes effect only at the next init.
     */
    private static int sReserveDayNum = 7;

    /**
     * The process name is resolved before the thread exists, so any failure that getProcessName
     * logs reaches logcat only, not the file.
     */
    public static void init(Context context, String rootDir) {
        sProcessName = getProcessName(context);
        sPackageName = context.getPackageName();
        sRootDir = rootDir;

        mWriteLogThread = new WriteLogThread();
        mWriteLogThread.setName("WriteLogThread");

        mWriteLogThread.start();
    }

    public static void stopOutputLog() {
        synchronized (stopOutputLock) {
            if (mWriteLogThread != null) {
                // stopRun blocks until the thread has written its remaining entries while
                // stopOutputLock stays held, so concurrent addLogItem callers wait as well.
                mWriteLogThread.stopRun();
                mWriteLogThread = null;
            }
        }
    }

    /**
     * The entry is formatted on the calling thread under the logList lock, so the shared builder,
     * date and formatter are never used by two threads at once.
     */
    public static void addLogItem(String tag, int level, String message, Throwable e) {
        synchronized (stopOutputLock) {
            // Entries that arrive before init or after stopOutputLog fall back to logcat only.
            if (mWriteLogThread == null || mWriteLogThread.isStopRun()) {
                Log.d(TAG, "Outputer has stoped work,discard this log,log is:" + message, e);
                return;
            } else {
                synchronized (logList) {
                    String item = composeAllFields(tag, level, message, e, sProcessName, sStringBuilder,
                    		sDate, logTimeFormatter);
                    logList.add(item);
                    // Wakes the writer thread if it is waiting on an empty list.
                    logList.notifyAll();
                }
            }
        }
    }

    /**
     * Builds one entry as a newline, then the formatted time, process name, tag and message
     * separated by "|", plus a newline and the full cause chain when a throwable is given. The
     * builder is emptied before and after, so the shared instance holds no leftover text. The
     * level argument does not appear in the output.
     */
    private static String composeAllFields(String tag, int level, String logTitle, Throwable throwable,
                                    String processName, StringBuilder sb, Date date,
                                    SimpleDateFormat sdf) {
        sb.setLength(0);
        date.setTime(System.currentTimeMillis());
        String logTime = sdf.format(date);

        sb.append("\n");
        sb.append(logTime);
        sb.append("|");
        sb.append(processName);
        sb.append("|");
        sb.append(tag);
        sb.append("|");
        sb.append(logTitle);
        if (throwable != null) {
            sb.append("\n");
            sb.append(getStackTraceString(throwable));
        }

        String result = sb.toString();

        sb.setLength(0);
        return result;
    }

    /**
     * Finds this process's name by matching its pid in the running-process list; returns "unknown"
     * for a null context, when no entry matches, or when the lookup throws.
     */
    public static String getProcessName(Context context) {
        if (context == null) {
            return "unknown";
        }
        try {
            ActivityManager manager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo != null
                        && processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName;
                }
            }
        } catch (Exception e) {
            if (GLog.isColorLevel()) {
                GLog.log(TAG, GLog.COLOR_LOG_LEVEL, "failed to get process name", e);
            }
        }
        return "unknown";
    }
    
    public static void setReserveDayNum(int dayNum) {
    	// Values below one are ignored, so at least one day is always kept.
    	if (dayNum >= 1) {
    		sReserveDayNum = dayNum;
    	}
    }


    /**
     * Sole consumer of logList; owns the output stream, writer, current file and failure cache,
     * and no other thread touches them.
     */
    private static class WriteLogThread extends Thread {
        /**
         * Cap for both the failure cache and the batch kept after a failed write; past it the
         * oldest entries are dropped.
         */
        static final int MAX_CACHE_LOG_NUM = 100;
        FileOutputStream fos;

        BufferedWriter writer;
        /**
         * Start of the clock hour in which the writer was opened, in milliseconds, or -1 before
         * the first open.
         */
        long lastCreateWriterTime = -1;
        SimpleDateFormat logFileNameFormatter = new SimpleDateFormat("yyyy-MM-dd-HH");
        
        File mCurrLogFile;

        /**
         * Thread-private date and formatter, so formatting here does not race with the static ones
         * used by addLogItem.
         */
        private Date dateForFormat = new Date();

        private SimpleDateFormat innerLogTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

        //logutil内部缓冲
        ArrayList<String> innerLogList = new ArrayList<String>();

        /**
         * Set by stopRun; checked after each pass and again once the wait is interrupted.
         */
        boolean shouldStop = false;

        boolean writeLogComplete = false;

        /**
         * Monitor on which stopRun waits until run sets writeLogComplete at its end.
         */
        Object waitWriteLogCompleteLock = new Object();

        @Override
        public void run() {
        	// Old files are pruned once per thread start, before any new file is opened.
        	delVeryOldLogFile();
            ArrayList<String> tmpList = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            while (!shouldStop) {
                synchronized (logList) {
                    //logList为空则等待，直到logList被notify
                    try {
                        // An interrupt from stopRun ends the wait through the caught exception,
                        // possibly with the list still empty, so the loop can reach its shouldStop
                        // check.
                        while (logList.size() == 0) {
                            logList.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                    //将logList中所有日志移到tmpList中
                    tmpList.addAll(logList);
                    logList.clear();
                }

                if (tmpList.size() > 0) {
                    //writer不存在或已超时，则需要重新创建writer
                    boolean needCreateWriter = true;
                    if (writer != null) {
                        //一个小时内不需要要重新创建writer，直接使用原有writer写入即可
                    	long timespan = System.currentTimeMillis() - lastCreateWriterTime;
                        // Because lastCreateWriterTime is the start of the hour, a writer opened
                        // at 10:45 is kept until 11:00 and then replaced. Math.abs also forces a
                        // new file if the clock moves back by an hour or more.
                        if (Math.abs(timespan) < CREATE_NEW_LOG_FILE_INTERVAL) {
                            needCreateWriter = false;
                        } else {
                            // A file opened during the last hour but never written to is removed
                            // rather than left empty.
                            if (mCurrLogFile != null && mCurrLogFile.exists() && mCurrLogFile.length() == 0) {
                            	mCurrLogFile.delete();
                            }

                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                }
                                fos = null;
                            }

                            if (writer != null) {
                                try {
                                    writer.close();
                                } catch (IOException e) {
                                    //No-Op
                                }
                                writer = null;
                            }
                        }
                    }

                    // New files are opened only while external storage is mounted; otherwise the
                    // batch is kept or trimmed below.
                    boolean canCreateWriter = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                            && Environment.getExternalStorageDirectory().exists();
                    if (needCreateWriter && canCreateWriter) {
                        try {
                            String logFilePathStr = getLogFilePath();
                            mCurrLogFile = new File(logFilePathStr);
                            Log.d(TAG, "logFilePathStr is:" + logFilePathStr);
                            if (!mCurrLogFile.exists()) {
                                File parentFile = mCurrLogFile.getParentFile();
                                // If the directories cannot be made, createNewFile throws and the
                                // error goes to the failure cache.
                                parentFile.mkdirs();

                                mCurrLogFile.createNewFile();
                            }

                            //以append的方式添加日志内容，防止将旧文件内容覆盖掉
                            fos = new FileOutputStream(logFilePathStr, true);

                            writer = new BufferedWriter(new OutputStreamWriter(fos));
                            
                            // Rounds the current time down to the hour, with minutes and seconds
                            // zeroed, so rotation follows clock hours and matches the hour in the
                            // file name.
                            Time now = new Time();
                            now.setToNow();
                            int tempYear = now.year;
                            int tempMon = now.month;
                            int tempDay = now.monthDay;
                            int tempHour = now.hour;
                    		now.set(0,0, tempHour, tempDay, tempMon, tempYear);
                    		lastCreateWriterTime = now.toMillis(false);

                        } catch (Exception e) {
                            Log.e(TAG, "create writer failed,exception is:", e);

                            // The failure is formatted with the thread's own builder, date and
                            // formatter and held in innerLogList until a writer is available.
                            String item = composeAllFields(
                                    TAG, GLog.ERROR_LOG_LEVEL, "create writer failed,exception is:", e,
                                    sProcessName, sb, dateForFormat, innerLogTimeFormatter);
                            innerLogList.add(item);

                            if (innerLogList.size() > MAX_CACHE_LOG_NUM) {
                                innerLogList.remove(0);
                            }
                        }
                    }

                    if (writer != null) {
                        try {
                            // write innerLogList into logFile at first
                            int innerListLength = innerLogList.size();
                            if (innerListLength > 0) {
                                // Cached failures are written first, between banner lines, then
                                // cleared so each is emitted once.
                                writer.write("============================\nwrite log failed begin=================================");
                                for (int i = 0; i < innerListLength; i++) {
                                    String item = innerLogList.get(i);
                                    writer.write(item);
                                }
                                writer.write("=============================\nwrite log failed end==================================");
                                innerLogList.clear();
                            }

                            // write all log into file
                            int size = tmpList.size();
                            for (int i = 0; i < size; i++) {
                                String item = tmpList.get(i);
                                writer.write(item);
                            }
                            tmpList.clear();

                            writer.flush();
                        } catch (Exception e) {
                            Log.e(TAG, "write log failed,exception is:", e);

                            String item = composeAllFields(
                                    TAG, GLog.ERROR_LOG_LEVEL, "write log failed,exception is:", e,
                                    sProcessName, sb, dateForFormat, innerLogTimeFormatter);
                            innerLogList.add(item);
                            
                            int size = innerLogList.size();
                            if (size > MAX_CACHE_LOG_NUM) {
                            	innerLogList.remove(0);
                            }

                            // On failure the batch stays in tmpList for the next pass, trimmed to
                            // the newest hundred; for example, 130 pending entries lose the oldest
                            // 30, each echoed to logcat. The loop leaves its wait only when
                            // logList gains an entry, so the kept batch is retried with the next
                            // new entry.
                            size = tmpList.size();
                            if (size > MAX_CACHE_LOG_NUM) {
                                for (int i = 0, len = size - MAX_CACHE_LOG_NUM; i < len; i++) {
                                    String log = tmpList.remove(0);

                                    Log.e(TAG, "write log failed,the log will be deleted.\n" + log);
                                }

                            }

                            // Both stream and writer are dropped so that the next pass opens the
                            // file again.
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException ex) {
                                }
                                fos = null;
                            }

                            if (writer != null) {
                                try {
                                    writer.close();
                                } catch (IOException ex) {
                                    //No-Op
                                }
                                writer = null;
                            }
                        }
                    } else {
                        Log.e(TAG, "create writer failed");

                        // Applies the same trimming as after a write failure when no writer could
                        // be opened.
                        int size = tmpList.size();
                        if (size > MAX_CACHE_LOG_NUM) {
                            for (int i = 0, len = size - MAX_CACHE_LOG_NUM; i < len; i++) {
                                String log = tmpList.remove(0);

                                Log.e(TAG, "create writer failed,the log will be deleted.\n" + log);
                            }

                        }
                    }

                    // Sleeping a second between passes lets entries build up, so each pass writes
                    // a larger batch.
                    if (!shouldStop) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {

                        }
                    }
                }
            }

            // After the loop, anything still queued is written with the current writer and both
            // streams are closed; any exception here is only reported to logcat.
            try {
                synchronized (logList) {
                    tmpList.addAll(logList);
                    logList.clear();
                }

                // write all log into file
                int size = tmpList.size();
                for (int i = 0; i < size; i++) {
                    String item = tmpList.get(i);
                    writer.write(item);
                }
                writer.flush();
            } catch (Exception e) {
                Log.e(TAG, "write log failed on quit,exception is:", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ex) {
                        //No-Op
                    }
                    fos = null;
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ex) {
                        //No-Op
                    }
                    writer = null;
                }
            }
            //保证本线程中的所有保存都完成后，才能解除外部调用线程的阻塞
            synchronized (waitWriteLogCompleteLock) {
                writeLogComplete = true;
                waitWriteLogCompleteLock.notifyAll();
            }
        }

        /**
         * Sets the stop flag and interrupts any wait or sleep so run exits promptly, then blocks
         * the caller until run signals completion. An interrupt of the calling thread ends that
         * wait early.
         */
        public void stopRun() {
            writeLogComplete = false;
            shouldStop = true;
            interrupt();
            synchronized (waitWriteLogCompleteLock) {
                try {
                    while (writeLogComplete == false) {
                        waitWriteLogCompleteLock.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        public boolean isStopRun() {
            return shouldStop;
        }

        /**
         * Builds rootDir/package-with-dots-as-slashes/MODEL_RELEASE_process_yyyy-MM-dd-HH.log,
         * with colons in the process name turned into underscores. Each process thus gets its own
         * file per hour, and reopening within the same hour appends to it.
         */
        private String getLogFilePath() {
            String logLocationPrefix = sRootDir + "/";
            String logLocationSuffix = sPackageName.replace(".", "/") + "/";
            String logDirPath = logLocationPrefix + logLocationSuffix;


            dateForFormat.setTime(System.currentTimeMillis());

            String logFileName = Build.MODEL + "_"
            		+ Build.VERSION.RELEASE + "_"
            		+ sProcessName.replace(":", "_") + "_"
            		+ logFileNameFormatter.format(dateForFormat) + ".log";

            return logDirPath + logFileName;
        }

        /**
         * Deletes from the package directory every entry that is not a .log file, and every .log
         * file whose hour stamp is older than sReserveDayNum days or more than one day ahead. With
         * the default seven days, minTime is now minus 604,800,000 ms.
         */
        private void delVeryOldLogFile() {
            String path = sRootDir + "/" + sPackageName.replace(".", "/");
            File currDir = new File(path);
            File[] files = currDir.listFiles();
            if (files != null && files.length > 0) {
            	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH");
            	long minTime = System.currentTimeMillis() - sReserveDayNum * 24L * 3600 * 1000;
            	long maxTime = System.currentTimeMillis() + 24 * 3600 * 1000;
            	for (int i = 0; i < files.length; i ++) {
            		File file = files[i];
            		String fileName = file.getName();
            		boolean needDel = true;
            		String validFileName;
            		if (!fileName.endsWith(".log")) {
            			needDel = true;
            		} else {
            			validFileName = fileName.substring(0, fileName.length() - 4);
            			// Crash files carry an extra "_crash" before ".log"; removing it lets
            			// lastIndexOf find the underscore just before the hour stamp.
            			if (validFileName.endsWith("_crash")) {
            				validFileName = validFileName.substring(0, validFileName.length() - 6);
            			}
            			int index = validFileName.lastIndexOf('_');
            			// A .log name with no underscore keeps needDel true and is deleted.
            			if (index >= 0) {
            				// The substring is taken from the full file name, so it still ends in
            				// ".log" or "_crash.log"; DateFormat.parse reads only the leading
            				// yyyy-MM-dd-HH stamp and ignores the rest.
            				String date = fileName.substring(index + 1);
            				try {
    							long timeInMills = df.parse(date).getTime();
    							if (timeInMills < minTime || timeInMills > maxTime) {
    								needDel = true;
    							} else {
    								needDel = false;
    							}
    						} catch (ParseException e) {
    							Log.e(TAG, "parse date failed", e);
    							needDel = true;
    						}
            			}
            		}
            		if (needDel) {
            			file.delete();
            		}
            	}
            }
        }
    }

    /**
     * Prints the trace of tr and then that of each cause in turn into one string; returns "" for
     * null.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        Throwable t = tr;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        while (t != null) {
            t.printStackTrace(pw);
            t = t.getCause();
        }

        return sw.toString();
    }
}
