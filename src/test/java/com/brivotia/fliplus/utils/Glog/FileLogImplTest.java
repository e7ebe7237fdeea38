/*
 * Checks FileLogImpl end to end in a temporary folder. Old log files are pruned by the hour stamp
 * in their names, and a file outside the naming pattern is removed as well. Entries below the GLog
 * level are dropped, and a passing entry is written with its exception to the file named for the
 * device, the process and the current hour. The level and the reserve days are static settings
 * that outlive this test, so the finally block puts them back.
 */
package com.brivotia.fliplus.utils.Glog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileLogImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesPassingEntriesToHourlyFileAndPrunesOldOnes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(tmp.getRoot(), "com/brivotia/fliplus");
        dir.mkdirs();
        SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd-HH");
        // Names carry a "yyyy-MM-dd-HH" stamp before ".log" or "_crash.log". With a three-day
        // reserve, the four-day-old file is pruned while the two-day-old crash file stays.
        File old = new File(dir, "m_1_p_" + hour.format(new Date(System.currentTimeMillis() - 4 * 86400000L)) + ".log");
        File recent = new File(dir, "m_1_p_" + hour.format(new Date(System.currentTimeMillis() - 2 * 86400000L)) + "_crash.log");
        File foreign = new File(dir, "notes.txt");
        for (File file : new File[]{old, recent, foreign}) {
            file.createNewFile();
        }

        // The current file's name joins the model, the release, the process name and the hour,
        // each separated by an underscore.
        File current = new File(dir, android.os.Build.MODEL + "_" + android.os.Build.VERSION.RELEASE + "_"
                + FileLogImpl.getProcessName(RuntimeEnvironment.getApplication()) + "_" + hour.format(new Date()) + ".log");
        FileLogImpl.setReserveDayNum(3);
        FileLogImpl.init(RuntimeEnvironment.getApplication(), tmp.getRoot().getPath());
        GLog.setLogLevel(GLog.ERROR_LOG_LEVEL);
        try {
            GLog.log("LogTest", GLog.COLOR_LOG_LEVEL, "filtered entry");
            // The ERROR entry passes the ERROR level set just above, while the COLOR entry is
            // filtered out; the throwable's stack trace follows the entry line.
            GLog.log("LogTest", GLog.ERROR_LOG_LEVEL, "passing entry", new IllegalStateException("boom"));
            // The writer prunes, then writes its first batch; stopping before it started would drop the batch.
            for (int i = 0; i < 500 && current.length() == 0; i++) {
                Thread.sleep(10);
            }
        } finally {
            GLog.setLogLevel(GLog.COLOR_LOG_LEVEL);
            FileLogImpl.stopOutputLog();
            FileLogImpl.setReserveDayNum(7);
        }

        assertFalse(old.exists());
        assertFalse(foreign.exists());
        assertTrue(recent.exists());
        String log = new String(Files.readAllBytes(current.toPath()), "UTF-8");
        // Each entry starts on a new line with a millisecond timestamp, a field without bars, the
        // tag and the message, followed by the stack trace lines.
        assertTrue(log.matches("(?s)\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}\\|[^|]+\\|LogTest\\|passing entry\n"
                + "java.lang.IllegalStateException: boom\n\tat .*"));
        assertFalse(log.contains("filtered"));
        // Only the two-day-old crash file and the current hour's file remain.
        assertEquals(2, dir.list().length);
    }
}
