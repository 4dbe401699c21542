/*
 * Hosts a Unity player view and forwards lifecycle, focus, configuration and input events to it.
 * It also exposes public methods that Unity calls: toasts, the launch URI query, a data directory
 * path, and runtime permission checks and requests. Results go back through
 * NConnector.SendToUnity. IntentParam holds the query of the current intent's data URI and is
 * refreshed on create, on each new intent and when the window gains focus. A permission request
 * first shows a non-cancelable dialog, then calls requestPermissions. onRequestPermissionsResult
 * either asks again, reports a denial, or sends "code@0/1" to Unity.
 */
package com.renrono.worldtour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    /**
     * Assigned only when the intent has a data URI, so an intent without data leaves the previous
     * query in place.
     */
    private String IntentParam = "";

    /**
     * These ints are both the permission request codes and the codes Unity passes in.
     * ConvertPermission maps them to platform permission names, and any other value maps to "".
     */
    final int MY_WRITE_EXTERNAL_STORAGE = 1001;
    final int MY_GET_ACCOUNTS           = 1002;
    final int MY_READ_PHONE_STATE       = 1003;
    final int MY_RECORD_AUDIO           = 1004;

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // Window features must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // Routes the launch intent through the same path as later intents, so the initial query is
        // parsed at startup.
        onNewIntent(getIntent());
    }

    // Quit Unity
    @Override protected void onDestroy ()
    {
        mUnityPlayer.quit();
        super.onDestroy();
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        if(hasFocus == true)
        {
            Log.d("Unity", "Intent onWindowFocusChanged");
            // Reads the query of getIntent() again; onNewIntent keeps it the newest intent.
            onNewIntent(getIntent());
        }

        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Multi-key events go straight to Unity. Other key events take the normal dispatch path
        // and reach Unity through onKeyDown/onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Returns Unity's result without calling super, so the Activity's default key handling
        // does not run.
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // GetIntentParam reads getIntent(), so the new intent must be stored first.
        setIntent(intent);
        GetIntentParam();
        Log.d("Unity", "onNewIntent param : " + IntentParam);
    }

    /* TEST */
    public void ConnectTest(String _param)
    {
        Log.d("Unity", "UnityPlayerActivity::ConnectTest("+_param+")");
    }

    public String ConnectTestRString(String _param)
    {
        Log.d("Unity", "UnityPlayerActivity::ConnectTest("+_param+") return " + _param);
        // Sends a fixed string, not _param.
        NConnector.SendToUnity("ReceiveTest", "emptyStringValue");	//추가 인자값 전송 예시.
        return _param;
    }

    public void ShowToast(String msg, boolean isShort)
    {
        Log.d("Unity", "called ShowToast");

        // Computed outside the Runnable so the UI-thread code can capture it.
        int toastDuration = isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;

        try {
            // The Toast is built and shown on the UI thread, so this method can be called from any
            // thread. Each runnable shows the msg of its own call.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context curContext = UnityPlayer.currentActivity.getApplicationContext();
                    if(curContext != null)
                    {
                        Toast toast = Toast.makeText(curContext, msg, toastDuration);
                        // Placed at top center, shifted 3 pixels down.
                        toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 3);
                        toast.show();
                        Log.d("Unity", "ShowToast msg: " + msg);
                    }
                }
            });
        } catch(Exception err) {
            Log.d("Unity", "ShowToast err: " + err.toString());
        }
    }


    public void ReqIntent(String msg)
    {
        Log.d("Unity", "called ReqIntent");

        // When no query has been stored, the current intent is read again. If it still has none,
        // Unity receives an empty string.
        if( (IntentParam == null) || ("" == IntentParam) )
        {
            GetIntentParam();
            Log.d("Unity", "ReqCoupon re onNewIntent. param = " + IntentParam);
        }

        Log.d("Unity", "Query Code ~~ param :" + IntentParam);

        // Unity receives the answer by callback, not by the return value; msg is not used.
        NConnector.SendToUnity("ResponseIntentParam", IntentParam);
    }

    /**
     * Always returns "" and delivers its result through IntentParam. Example: a data URI whose
     * query is a=1&b=2 stores "a=1&b=2". A data URI without '?' stores "". No data URI leaves
     * IntentParam unchanged.
     */
    private String GetIntentParam()
    {
        Log.d("Unity", "GetIntentParam");

        Intent active_intent = getIntent();
        String dat = active_intent.getDataString();

        if(dat != null)
        {
            Uri uri = Uri.parse(dat);
            String uriData = uri.getQuery();

            if(uriData != null)
            {
                IntentParam = uriData;
            }
            else
            {
                IntentParam = "";
                Log.d("Unity", "Intent Parse URI empty");
            }

            Log.d("Unity", "intent param:" + IntentParam);
        }
        return "";
    }

    /**
     * _empty is not used. Returns "" if the package name cannot be read or any step throws.
     */
    public String getPersistenceDataPath(String _empty)
    {
        String dataPath ="";
        String appID = "";

        try {
            Context curContext = UnityPlayer.currentActivity.getApplicationContext();
            if (curContext != null)
                appID = curContext.getPackageName();
        }
        catch (Exception err)
        {

        }

        Log.d("Unity", String.format("appID %s", appID));

        if (appID.length() > 0)
        {
            try {
                // Any exception in this block is swallowed, leaving dataPath "" except for the log
                // line.
                String storageState = Environment.getExternalStorageState();
                Log.d("Unity", String.format("storageState %s", storageState));

                File retFile = null;
                // When external storage is mounted, the path is built under the external storage
                // root. Otherwise the same Android/data/<package>/files path is nested inside the
                // app's internal files directory. File drops the trailing slash, so the returned
                // path has none.
                boolean isSDcard = storageState.equals(Environment.MEDIA_MOUNTED);

                if (isSDcard)
                {
                    File sdCard = Environment.getExternalStorageDirectory();

                    if (sdCard != null) {
                        Log.d("Unity", "getPath sdCard");
                        retFile = new File(sdCard.getPath() + "/Android/data/" + appID + "/files/");
                    } else {
                        Log.d("Unity", "getPath internal");
                        File tmpFile = UnityPlayer.currentActivity.getFilesDir();
                        retFile = new File(tmpFile.getPath() + "/Android/data/" + appID + "/files/");
                    }
                }
                else
                {
                    Log.d("Unity", "getPath internal");
                    File tmpFile = UnityPlayer.currentActivity.getFilesDir();
                    retFile = new File(tmpFile.getPath() + "/Android/data/" + appID + "/files/");
                }

                if (!retFile.exists())
                {
                    // The path is returned whether or not mkdirs succeeds.
                    retFile.mkdirs();
                }

                dataPath = retFile.getPath();

            } catch (Exception err)
            {

            }

            Log.d("Unity", String.format("dataPath %s", dataPath));
        }

        return dataPath;
    }

    /**
     * Maps the four request codes to permission names; any other code yields "".
     */
    private String ConvertPermission(int permisionCode)
    {
        String permision = "";

        switch ( permisionCode )
        {
            case MY_WRITE_EXTERNAL_STORAGE:// android.permission.WRITE_EXTERNAL_STORAGE
                permision = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case MY_GET_ACCOUNTS: // android.permission.GET_ACCOUNTS
                permision = android.Manifest.permission.GET_ACCOUNTS;
                break;
            case MY_READ_PHONE_STATE: // android.permission.READ_PHONE_STATE
                permision = android.Manifest.permission.READ_PHONE_STATE;
                break;
            case MY_RECORD_AUDIO:
                permision = android.Manifest.permission.RECORD_AUDIO;
                break;
            default:
                break;
        }

        return permision;
    }

    @Override
    public void onRequestPermissionsResult(int permisionCode, String permissions[], int[] grantResults) {

        // Logs -1 when grantResults is empty.
        Log.d("Unity", String.format("onRequestPermissionsResult() permisionCode = (%d) (%d)", permisionCode, grantResults.length > 0 ? grantResults[0] : -1));

        boolean myResult = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));

        switch ( permisionCode ) {
            case MY_WRITE_EXTERNAL_STORAGE: // android.permission.WRITE_EXTERNAL_STORAGE
            case MY_GET_ACCOUNTS: // android.permission.GET_ACCOUNTS
            case MY_READ_PHONE_STATE: // android.permission.READ_PHONE_STATE
            case MY_RECORD_AUDIO: // android.permission.RECORD_AUDIO
            {
                // Only a WRITE_EXTERNAL_STORAGE denial gets extra handling. Grants, denials of the
                // other codes and interrupted requests (empty arrays) go straight to Unity as "code@0/1".
                if (!myResult && (permisionCode==MY_WRITE_EXTERNAL_STORAGE) && (permissions.length > 0))
                {
                    // True means the system will still prompt, so the same permission is requested
                    // again and its result returns here. False sends the code to Unity's
                    // NotifyDeniedPermission instead.
                    boolean needShowPermissionNotice = shouldShowRequestPermissionRationale(permissions[0]);

                    if (needShowPermissionNotice)
                    {

                        requestPermissions(new String[]{permissions[0]}, permisionCode);
                    }
                    else
                    {
                        NotifyDeniedPermission(permisionCode);
                    }
                } else {
                    toUnityPermissionResult(permisionCode, myResult);
                }

                return;
            }
            default:
                // Request codes not handled here go to the Activity's default handling.
                super.onRequestPermissionsResult(permisionCode, permissions, grantResults);
                return;
        }

    }

    /**
     * Before Android M, known codes always report true because permissions are granted at install.
     * Unknown codes report false.
     */
    public boolean HasPermission(int permissionCode) {
        boolean result=true;
        String permision = ConvertPermission(permissionCode);

        // The identity check works because ConvertPermission returns the interned literal "" when
        // no code matches.
        if ( permision == "" ) {
            result=false;
        } else {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (checkSelfPermission(permision)==PackageManager.PERMISSION_DENIED)
                {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when a dialog was scheduled. The outcome reaches Unity later, through
     * ResultPermissionRequest or NotifyDeniedPermission. It returns false for unknown codes and
     * when the permission is already held, which includes every known code before Android M.
     */
    public boolean ReqPermission(int permisionCode, String deniedTitle, String deniedMsg, String buttonYes) {

        Log.d("Unity", String.format("ReqPermission() => per(%d) title(%s) msg(%s) yes(%s)",permisionCode, deniedTitle, deniedMsg, buttonYes));

        boolean needRequest=false;
        String permision = ConvertPermission(permisionCode);

        if (permision != "") {
            if (!HasPermission(permisionCode)) {
                NoFirstRequestPermission(permisionCode, permision, deniedTitle, deniedMsg, buttonYes);
                needRequest=true;
            }
        }

        return needRequest;
    }

    /**
     * An unknown code passes "" as the permission name.
     */
    public boolean ReqGetShouldShowRequestPermissionRationale(int permisionCode)
    {
        return shouldShowRequestPermissionRationale(ConvertPermission(permisionCode));
    }

    private void NoFirstRequestPermission(int permisionCode, String perName, String dTitle, String dMsg, String dBtn) {
        // Unity calls from its own thread; the dialog is built and shown on the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(UnityPlayer.currentActivity);

                // The dialog cannot be dismissed without its single button, so pressing it always
                // starts the request.
                dialog.setTitle(dTitle)
                      .setMessage(dMsg)
                      .setCancelable(false)
                      .setPositiveButton(dBtn, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                  requestPermissions(new String[]{perName}, permisionCode);
                              }
                          }
                      })
                      .create()
                      .show();
            }
        });
    }

    /**
     * Called from Unity off the UI thread. Pressing the button on Android M or later opens the
     * app's system settings page and then ends the app.
     */
    public void ShowDetailSettings(int permisionCode, String dTitle, String dMsg, String dBtn)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(UnityPlayer.currentActivity);
                dialog.setTitle(dTitle)
                        .setMessage(dMsg)
                        .setCancelable(false)
                        .setPositiveButton(dBtn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    GoDetailSetting();
                                }
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    private void GoDetailSetting() {
        Context curContext = UnityPlayer.currentActivity.getApplicationContext();
        if(curContext == null)
        {
            Log.d("Unity", "GoDetailSetting() Context is null");
        }
        else
        {
            Log.d("Unity", "GoDetailSetting() Show detail settins");

            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Needed because the settings screen is started from the application context, not from
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + curContext.getPackageName()));
            curContext.startActivity(intent);
            // After the settings screen is launched, the task goes to the background, the Activity
            // finishes and the process is killed.
            moveTaskToBack(true);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void NotifyDeniedPermission(int permisionCode)
    {
        NConnector.SendToUnity("NotifyDeniedPermission", Integer.toString(permisionCode));
    }
    private void CancelPermissionAlert(int permisionCode)
    {
        NConnector.SendToUnity("CancelPermissionAlert", Integer.toString(permisionCode));
    }

    /**
     * Sends "code@1" for a grant and "code@0" otherwise. For example, a WRITE_EXTERNAL_STORAGE
     * grant sends "1001@1".
     */
    private void toUnityPermissionResult(final int per, boolean _result) {
        int result = 0;

        if (_result) result=1;

        String msg = String.format("%s@%s", Integer.toString(per), Integer.toString(result));
        NConnector.SendToUnity("ResultPermissionRequest", msg);
    }
}
