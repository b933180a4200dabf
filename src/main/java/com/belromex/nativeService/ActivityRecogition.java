/*
 * Checks for and requests the runtime permission to recognize physical activity, which is needed
 * only from Android 10 onward.
 */
package com.belromex.nativeService;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class ActivityRecogition {
    /**
     * Passed to requestPermissions so the activity's permission result callback can tell this
     * request's answer apart from others.
     */
    public static final int ACTIVITY_RECOGNITION_REQUEST_CODE = 1008;
    public static boolean isHasPermission(Activity activity){
        try {
            boolean isGranted = false;
            // Before Android 10 this is not a runtime permission, so the check is skipped and
            // access is reported as allowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return true;
            }
            else isGranted = ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ACTIVITY_RECOGNITION)
                    == PackageManager.PERMISSION_GRANTED;


            return isGranted;
        }catch (Exception e){
            Log.e("rumble","ActivityRecogition isHasPermission");
            Log.e("rumble",e.toString());
            // Any failure during the check is logged and treated as not granted.
            return false;
        }
    }
    public  static void requestPermission(Activity activity){
        // Returns at once. The answer arrives later in the activity's onRequestPermissionsResult,
        // carrying the request code above.
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACTIVITY_RECOGNITION},ACTIVITY_RECOGNITION_REQUEST_CODE);
    }

}
