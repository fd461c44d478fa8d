package android.support.v4.app;

import android.content.Context;

/**
 * Stand-in for the support library's ActivityCompat: the permission check and the callback type
 * that the app uses.
 */
public class ActivityCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
