/*
 * Checks and requests runtime permissions for external storage and the microphone on behalf of a
 * given activity. init must run first, because every method uses the stored context or activity.
 * Below API 23, the checks report granted and the ask methods do nothing, as permissions there are
 * granted at install time. The ask methods may show a toast when the system says a rationale is
 * due, then in both branches call a private helper that issues requestPermissions with
 * RETURN_CODE. The answer arrives later in the activity's permission-result callback, so no ask
 * method reports the outcome.
 */
package pl.velrevia.unityplugins;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

public class PermissionsPlugin {

    Activity activity;
    Context context;
    /**
     * Storage and microphone requests share this code, so a result handler cannot tell them apart
     * by code alone.
     */
    static int RETURN_CODE = 1024;

    public void init(Context ctx, Activity act) {
        context = ctx;
        activity = act;
    }

    /**
     * Both read and write must be granted; for example, write granted but read denied gives false.
     */
    public boolean hasStoragePermission()
    {
        boolean hasHardPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermission = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (writePermission != PackageManager.PERMISSION_GRANTED ||
                readPermission != PackageManager.PERMISSION_GRANTED) {
                hasHardPermission = false;
            }
        }
        return hasHardPermission;
    }

    public boolean hasMicrophonePermission()
    {
        // Overwritten in both branches below.
        int microphonePermission = PackageManager.PERMISSION_GRANTED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            microphonePermission = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        }
        else
        {
            microphonePermission = PackageManager.PERMISSION_GRANTED;
        }

        return microphonePermission == PackageManager.PERMISSION_GRANTED;
    }

    public void askForMicrophonePermission(String message )
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The system returns true after the user has denied an earlier request for this
            // permission.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                Log.d(Config.TAG, "askForStoragePermission() - need to show rationale");

                // A null, empty or one-character message skips the toast, but the request below is
                // still made.
                if (message != null && message.length() > 1) {
                    // show message so user could understand why we ask for permission
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
                _askForMicrophone();

            }else{
                Log.d(Config.TAG, "askForStoragePermission() - rationale not required");
                _askForMicrophone();
            }
        }
    }

    public void askForStoragePermission(String message, String param)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the write permission is checked for a rationale, though both read and write are
            // requested.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain to the user why we need storage access
            Log.d(Config.TAG, "askForStoragePermission() - need to show rationale");

                if (message != null && message.length() > 1) {
                // show message so user could understand why we ask for permission
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
              _askForStorage();

        }else{
                // rationale is not required
                Log.d(Config.TAG, "askForStoragePermission() - rationale not required");
                _askForStorage();
            }
        }
    }


    private void _askForStorage()
    {
        // The helper repeats the version guard, because requestPermissions exists only from API
        // 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // hasStoragePermission needs both, so both are asked for.
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, RETURN_CODE);
        }
    }


    private void _askForMicrophone()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Uses the same RETURN_CODE as storage requests.
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RETURN_CODE);
        }
    }
}
