package app.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.permission.PermissionHelper;

/**
 * Asks the user for the permissions an operation needs; the operation is the request code, so the
 * answer reaches the activity's onRequestPermissionsResult with it.
 */
public final class PermissionRequester {
    private PermissionRequester() {
    }

    /**
     * With onlyMissing false the whole set of the operation is asked for; with true only the
     * permissions not granted yet.
     */
    public static void request(Activity activity, int operation, boolean onlyMissing) {
        String[] permissions = PermissionHelper.getInstance().permissionsFor(operation);
        if (onlyMissing) {
            ArrayList<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            // When everything is granted already, the array is empty and no request is made.
            permissions = missing.toArray(new String[0]);
        }
        if (permissions.length > 0) {
            // With no request made, onRequestPermissionsResult is not called for this operation.
            ActivityCompat.requestPermissions(activity, permissions, operation);
        }
    }
}
