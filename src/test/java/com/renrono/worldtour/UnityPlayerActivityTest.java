/*
 * Runs UnityPlayerActivity under Robolectric and checks what it hands the engine and the game
 * scripts. Each test starts with launch, then reads results back from the lines UnityPlayer logs
 * under its tag, where a sent message reads "UnitySendMessage Game.Method(param)". Calls that
 * scripts make from their own thread go through fromUnityThread. Dialogs and toasts are checked
 * only after the main looper has been idled.
 */
package com.renrono.worldtour;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /**
     * A null link gives a plain main-launch intent and any other string gives a view intent
     * carrying that URI, so plain launches and deep-link tests share one path.
     */
    private static ActivityController<UnityPlayerActivity> launch(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The path is set before the build so every message sent during or after launch goes to
        // Game, the prefix unityGot expects.
        NConnector.SetUnityReceiveComponentPath("Game");
        return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
    }

    /** What reached the engine, as the stand-in logged it. */
    private static List<String> engine() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) calls.add(item.msg);
        return calls;
    }

    private static boolean unityGot(String method, String param) {
        // The text must match the UnityPlayer log format exactly, so an empty param is looked for
        // as "Game.Method()".
        return engine().contains("UnitySendMessage Game." + method + "(" + param + ")");
    }

    /** Runs a call as the game's scripts make it, on their own thread, then lets the UI thread catch up. */
    private static void fromUnityThread(Runnable call) throws InterruptedException {
        Thread unity = new Thread(call);
        unity.start();
        // Joining before idling matters: anything the call posted to the main looper must already
        // be queued, or idle could return first and the assertions would find no dialog or toast.
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsAndFocusesTheEngine() {
        UnityPlayerActivity activity = launch(null).get();
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(activity.mUnityPlayer.isShown());
        assertTrue(activity.mUnityPlayer.hasFocus());
    }

    @Test
    public void lifecycleReachesTheEngine() {
        ActivityController<UnityPlayerActivity> controller = launch(null);
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Each controller step calls the matching activity callback, and each callback is expected
        // to forward to the UnityPlayer method of the same name, which logs it.
        controller.windowFocusChanged(true).pause().resume().configurationChange(landscape);
        // UnityPlayer sets currentActivity in its constructor, so a recreated activity would build
        // a new player and replace it. The value staying the same shows the orientation change
        // reached the existing activity.
        assertSame("handled in place, not recreated", UnityPlayer.currentActivity, controller.get());
        controller.pause().stop().destroy();
        List<String> calls = engine();
        // The strings are exactly what the UnityPlayer methods log; quit is expected from the
        // closing destroy step.
        for (String call : new String[] {"windowFocusChanged true", "pause", "resume", "quit"})
            assertTrue(call, calls.contains(call));
        // The configuration line ends with the Configuration's own text, so only its prefix is
        // compared.
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("configurationChanged")));
    }

    @Test
    public void inputReachesTheEngine() {
        UnityPlayerActivity activity = launch(null).get();
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        // This constructor builds an ACTION_MULTIPLE key event carrying the characters "ab", a
        // third kind of key event beside down and up.
        KeyEvent multiple = new KeyEvent(now, "ab", KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent hover = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 10, 10, 0);
        // A mouse source makes the hover a pointer event, which arrives through
        // dispatchGenericMotionEvent instead of the touch path.
        hover.setSource(InputDevice.SOURCE_MOUSE);

        assertTrue(activity.dispatchKeyEvent(down));
        assertTrue(activity.dispatchKeyEvent(up));
        assertTrue(activity.dispatchKeyEvent(multiple));
        assertTrue(activity.dispatchTouchEvent(touch));
        assertTrue(activity.dispatchGenericMotionEvent(hover));
        // Five events went in, so one injectEvent line per event is expected. Every dispatch
        // returned true because UnityPlayer.injectEvent returns true.
        assertEquals(5, engine().stream().filter(c -> c.startsWith("injectEvent")).count());
    }

    @Test
    public void deepLinkQueryReachesUnity() {
        ActivityController<UnityPlayerActivity> controller = launch("worldtour://open?coupon=A");
        UnityPlayerActivity activity = controller.get();
        // ReqIntent answers with ResponseIntentParam carrying the query of the current intent's
        // URI, here coupon=A.
        activity.ReqIntent("");
        assertTrue(unityGot("ResponseIntentParam", "coupon=A"));

        // newIntent delivers a second link to the running activity, and the next ReqIntent must
        // report its query, not the one from launch.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("worldtour://open?coupon=B")));
        activity.ReqIntent("");
        assertTrue(unityGot("ResponseIntentParam", "coupon=B"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("worldtour://open")));
        activity.ReqIntent("");
        // A link without a query gives an empty param, matched as "ResponseIntentParam()".
        assertTrue(unityGot("ResponseIntentParam", ""));
    }

    @Test
    public void toastsFromAnotherThreadShowTheirOwnText() throws InterruptedException {
        UnityPlayerActivity activity = launch(null).get();
        // Both toasts are made off the UI thread, as scripts make them, and each must keep its own
        // text instead of both showing the last one.
        fromUnityThread(() -> {
            activity.ShowToast("a", true);
            activity.ShowToast("b", true);
        });

        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("a"));
        assertEquals("b", ShadowToast.getTextOfLatestToast());
        Toast latest = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_SHORT, latest.getDuration());
        assertEquals(Gravity.TOP | Gravity.CENTER, latest.getGravity());
    }

    @Test
    public void dataPathIsCreatedOnExternalOrInternalStorage() {
        UnityPlayerActivity activity = launch(null).get();
        // The same relative path is appended in both cases; only the root changes with the storage
        // state.
        String suffix = "/Android/data/com.renrono.worldtour/files";

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String external = activity.getPersistenceDataPath("");
        assertEquals(Environment.getExternalStorageDirectory().getPath() + suffix, external);
        // The directory must exist after the call, so getPersistenceDataPath creates it as well as
        // building its name.
        assertTrue(new File(external).isDirectory());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        String internal = activity.getPersistenceDataPath("");
        assertEquals(activity.getFilesDir().getPath() + suffix, internal);
        assertTrue(new File(internal).isDirectory());
    }

    @Test
    public void permissionCheckAndNoDialogForUnknownOrHeldPermission() {
        UnityPlayerActivity activity = launch(null).get();
        // Granting GET_ACCOUNTS makes code 1002 held while 1003 stays ungranted. Code 999 is not
        // one the activity maps, so it reads as not held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        assertTrue(activity.HasPermission(1002));
        assertFalse(activity.HasPermission(1003));
        assertFalse(activity.HasPermission(999));
        // ReqPermission returns false and shows no dialog both for an unmapped code and for a
        // permission already held.
        assertFalse(activity.ReqPermission(999, "t", "m", "OK"));
        assertFalse(activity.ReqPermission(1002, "t", "m", "OK"));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void permissionRequestGoesThroughTheDialog() throws InterruptedException {
        UnityPlayerActivity activity = launch(null).get();
        AtomicBoolean needRequest = new AtomicBoolean();
        // The call comes from a script thread and must return true, meaning a request is under
        // way. The dialog itself appears on the UI thread once the looper idles.
        fromUnityThread(() -> needRequest.set(activity.ReqPermission(1004, "Mic", "Voice chat", "OK")));
        assertTrue(needRequest.get());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Only the positive button leads on to the system request, which must carry code 1004 and
        // ask for RECORD_AUDIO alone.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1004, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // Each result is forwarded as ResultPermissionRequest, with "code@1" for granted and
        // "code@0" for denied.
        activity.onRequestPermissionsResult(1004, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1004, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(unityGot("ResultPermissionRequest", "1004@1"));
        assertTrue(unityGot("ResultPermissionRequest", "1004@0"));
    }

    @Test
    public void refusedStorageIsAskedAgainOnlyWhileARationaleIsDue() {
        UnityPlayerActivity activity = launch(null).get();
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int[] denied = {PackageManager.PERMISSION_DENIED};

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        // While a rationale is due for WRITE_EXTERNAL_STORAGE, code 1001 reports true.
        assertTrue(activity.ReqGetShouldShowRequestPermissionRationale(1001));
        activity.onRequestPermissionsResult(1001, new String[] {storage}, denied);
        // A denial while the rationale is still due makes the activity request 1001 again.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        activity.onRequestPermissionsResult(1001, new String[] {storage}, denied);
        // Once no rationale is due, a denial is reported as NotifyDeniedPermission with the bare
        // code, and no ResultPermissionRequest denial is sent.
        assertTrue(unityGot("NotifyDeniedPermission", "1001"));
        assertFalse(unityGot("ResultPermissionRequest", "1001@0"));

        // An interrupted request comes back with both arrays empty.
        activity.onRequestPermissionsResult(1001, new String[0], new int[0]);
        // With no grant result to read, the request counts as denied and is reported as "1001@0".
        assertTrue(unityGot("ResultPermissionRequest", "1001@0"));
    }

    @Test
    public void detailSettingsOpensTheAppDetailsAndClosesTheGame() throws InterruptedException {
        UnityPlayerActivity activity = launch(null).get();
        // The dialog is raised from a script thread like the permission dialog, and its positive
        // button is what leads to the settings screen.
        fromUnityThread(() -> activity.ShowDetailSettings(1001, "Storage", "Allow it in settings", "Settings"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a package: URI built from its own package
        // name.
        assertEquals(Uri.parse("package:com.renrono.worldtour"), settings.getData());
        assertTrue(activity.isFinishing());
        // Opening the settings also finishes the activity and kills its own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void bridgeChecksEchoAndSendReceiveTest() {
        UnityPlayerActivity activity = launch(null).get();
        // ConnectTest logs under the Unity tag and ConnectTestRString echoes its argument. Between
        // the two calls, a ReceiveTest message with the text emptyStringValue must reach Game.
        activity.ConnectTest("x");
        assertEquals("y", activity.ConnectTestRString("y"));
        assertTrue(unityGot("ReceiveTest", "emptyStringValue"));
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("UnityPlayerActivity::ConnectTest(x)")));
    }
}
