/*
 * Runs the real launch path under Robolectric. Each test resolves MainActivity from the launcher
 * intent, so the Application's onCreate runs before the Activity exists. The test then takes the
 * latest dialog, or the "exit" fragment, and drives it by clicking its views. An ExitDialog is a
 * fragment, so it only appears or goes away once the main looper is idled, which is why most steps
 * that show or dismiss one are followed by an idle call.
 */
package com.brivotia.fliplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.brivotia.fliplus.utils.Glog.FileLogImpl;
import com.brivotia.fliplus.utils.Glog.GLog;
import com.brivotia.fliplus.utils.download.DownloadListener;
import com.brivotia.fliplus.utils.download.DownloadReq;
import com.brivotia.fliplus.utils.download.DownloadService;
import com.brivotia.fliplus.widget.AppPrivacyCollectDialog;
import com.brivotia.fliplus.widget.ExitDialog;
import com.brivotia.fliplus.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as Android starts it: the launcher Activity from the manifest, its Application and the
 * dialogs it shows. Also the start command of the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Stops the file writer even when a test fails, since every launch starts FileLogImpl through
     * static calls and its writer would otherwise run on into the next test.
     */
    @After
    public void stopLogging() {
        FileLogImpl.stopOutputLog();
    }

    /**
     * Builds whatever Activity the manifest marks as launcher for this package; asSubclass throws
     * ClassCastException if that class is not MainActivity, so each launch also checks the
     * manifest. setup() runs create, start and resume, and with no saved state that shows the
     * privacy dialog.
     */
    private MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activityClass = Class.forName(launcher.getComponent().getClassName());
        return (MainActivity) Robolectric.buildActivity(activityClass.asSubclass(MainActivity.class), launcher).setup().get();
    }

    @Test
    public void launchStartsLoggingAndDownloadsAndShowsPrivacyDialog() throws Exception {
        // Marked as mounted before launch because FliplusApplication.onCreate starts file logging
        // under the external files folder while the Activity is being built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = launch();
        assertTrue(activity.getApplication() instanceof FliplusApplication);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AppPrivacyCollectDialog);
        assertTrue(dialog.isShowing());
        System.out.println("Shown: " + ((TextView) dialog.findViewById(R.id.dlg_app_privacy_tv_content)).getText());

        GLog.log("AppTest", GLog.ERROR_LOG_LEVEL, "app start entry");
        // The writer is stopped before the folder is read; the assertions below expect the entry
        // to be on disk once stopOutputLog returns.
        FileLogImpl.stopOutputLog();
        // Log files go into a folder named after the package path, inside the external files
        // folder that onCreate passed to FileLogImpl.init; exactly one file is expected there.
        File logDir = new File(activity.getExternalFilesDir(null), "com/brivotia/fliplus");
        File[] logs = logDir.listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("|AppTest|app start entry"));

        List<String> started = new ArrayList<>();
        // A dynamic proxy records the name of every DownloadListener method it receives, so no
        // implementation of each callback is needed.
        DownloadListener listener = (DownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DownloadListener.class}, (proxy, method, args) -> started.add(method.getName()));
        DownloadService.getInstance().registerDownloadListener(activity, listener);
        // The Activity itself is the listen key and the handler is null; only the first callback
        // matters here.
        DownloadReq req = new DownloadReq("app-start", "http://127.0.0.1:1/", activity, null);
        DownloadService.getInstance().startDownload(req);
        // This is checked right after startDownload with no waiting, so onDownloadStart must reach
        // the listener before startDownload returns.
        assertEquals("onDownloadStart", started.get(0));
    }

    @Test
    public void privacyDialogShowsRedPolicyLinkAndReportsEachChoice() throws Exception {
        MainActivity activity = launch();
        AppPrivacyCollectDialog dialog = (AppPrivacyCollectDialog) ShadowDialog.getLatestDialog();
        TextView content = (TextView) dialog.findViewById(R.id.dlg_app_privacy_tv_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        // The policy link is the only clickable span; it begins at character 18 of the content
        // text and runs to the end of the bracketed title.
        assertEquals(18, text.getSpanStart(spans[0]));
        assertEquals("《福利PLUS隐私政策》", text.subSequence(18, text.getSpanEnd(spans[0])).toString());
        TextPaint paint = new TextPaint();
        // updateDrawState is what paints the span, so applying it to a blank TextPaint reveals the
        // colour the link is drawn in.
        spans[0].updateDrawState(paint);
        assertEquals(activity.getResources().getColor(R.color.privacy_red_color), paint.getColor());

        // Clicking the span reaches MainActivity.onPrivacyClick, which logs under its TAG only
        // while GLog.isColorLevel() is true; ShadowLog captures that call.
        spans[0].onClick(content);
        assertTrue(ShadowLog.getLogsForTag("MainActivity").get(0).msg.contains("privacy policy link"));

        // Agreeing closes the dialog, and since onAgreeClick does nothing the Activity keeps
        // running.
        dialog.findViewById(R.id.dlg_app_privacy_btn_agree).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A second launch is a fresh Activity with no saved state, so it shows its own privacy
        // dialog; rejecting that one finishes it.
        MainActivity rejecting = launch();
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.dlg_app_privacy_btn_reject).performClick();
        assertFalse(second.isShowing());
        assertTrue(rejecting.isFinishing());
    }

    @Test
    public void backPressAsksBeforeExiting() throws Exception {
        MainActivity activity = launch();
        // Back press shows ExitDialog with a null message and position 0; the fragment transaction
        // only runs once the main looper is idled.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ExitDialog exit = (ExitDialog) activity.getFragmentManager().findFragmentByTag("exit");
        assertTrue(exit.getDialog().isShowing());
        TextView message = (TextView) exit.getDialog().findViewById(R.id.tv_message);
        // With no message given, the dialog keeps the exit_message string from its layout.
        assertEquals(activity.getString(R.string.exit_message), message.getText().toString());

        // tv_cancle is the cancel view: it dismisses the dialog and removes the fragment without
        // finishing the Activity.
        exit.getDialog().findViewById(R.id.tv_cancle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isAdded());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        exit = (ExitDialog) activity.getFragmentManager().findFragmentByTag("exit");
        // The second back press adds a new fragment under the same tag, so it is looked up again;
        // confirming it finishes the Activity through onExitReslut.
        exit.getDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitDialogStillAnswersAfterTheSystemRecreatesIt() throws Exception {
        // Built without the launcher intent, because only the back press and the recreation matter
        // here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the Activity and the FragmentManager restores the ExitDialog from
        // saved state. setMsgListener was only called on the old fragment, so the confirm click
        // below must still reach the new MainActivity.
        MainActivity recreated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        ExitDialog exit = (ExitDialog) recreated.getFragmentManager().findFragmentByTag("exit");
        exit.getDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(recreated.isFinishing());
    }

    @Test
    public void exitDialogShowsGivenMessageAndReturnsPosition() throws Exception {
        MainActivity activity = launch();
        List<String> results = new ArrayList<>();
        // The message and position 7 passed to newInstance come back in the dialog text and in the
        // listener call.
        ExitDialog exit = ExitDialog.newInstance("再见", 7);
        exit.setMsgListener((position, confirmed) -> results.add(position + ":" + confirmed));
        exit.show(activity.getFragmentManager(), "given");
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = (TextView) exit.getDialog().findViewById(R.id.tv_message);
        assertEquals("再见", message.getText().toString());
        exit.getDialog().findViewById(R.id.tv_cancle).performClick();
        // Cancel reports the given position with confirmed set to false.
        assertEquals("[7:false]", results.toString());
    }

    @Test
    public void weChatCallbackRunsThroughStandInAndFinishes() {
        // The entry Activity is started with the command type extra set to 1 and must be finishing
        // after setup, with no further input.
        Intent callback = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("_wxapi_command_type", 1);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, callback).setup().get();
        assertTrue(activity.isFinishing());
    }
}
