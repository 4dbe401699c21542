/*
 * Drives the whole host as a demo and asserts nothing. It launches UnityPlayerActivity through
 * Robolectric with a deep link and sets the receiver to GameManager. It then makes the calls game
 * scripts would make, printing each result: toast, data path, permission check and request, bridge
 * echo, host lookup and HSP versions. It ends by listing every log line written under the
 * UnityPlayer tag, which is what was sent to the engine.
 */
package com.renrono.worldtour;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.ixrorio.hsp.core.HSPVersion;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android (Robolectric) launches the activity with a deep link, then this does the game
 * scripts' part, as Unity would, and prints what each call returns and what reached the engine.
 * Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        // Mounted external storage makes getPersistenceDataPath pick the external root, as the
        // activity test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("worldtour://open?coupon=WELCOME"));
        Robolectric.buildActivity(UnityPlayerActivity.class, link).setup();
        // UnityPlayer sets currentActivity in its constructor, which runs during setup, so it
        // holds the launched activity.
        UnityPlayerActivity game = (UnityPlayerActivity) UnityPlayer.currentActivity;

        NConnector.SetUnityReceiveComponentPath("GameManager");
        game.ReqIntent("");
        game.ShowToast("Welcome to World Tour", true);
        // Idling the main looper runs any work posted to the UI thread, so the toast exists before
        // its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());

        String path = game.getPersistenceDataPath("");
        System.out.println("getPersistenceDataPath: " + path + " (exists: " + new File(path).isDirectory() + ")");
        System.out.println("HasPermission(1004): " + game.HasPermission(1004));
        System.out.println("ReqPermission(1004): " + game.ReqPermission(1004, "Microphone", "Voice chat needs it", "OK"));
        System.out.println("ConnectTestRStringStatic: " + NConnector.ConnectTestRStringStatic("ping"));
        System.out.println("getIPAddress(localhost): " + NConnector.getIPAddress("localhost"));

        HSPVersion.initialize(game);
        System.out.println("HSP version: " + HSPVersion.getHSPVersion()
                + ", platform " + HSPVersion.getHSPPlatformVersion() + ", modules " + HSPVersion.getVersions());

        System.out.println("What reached the engine:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("  " + item.msg);
        }
    }
}
