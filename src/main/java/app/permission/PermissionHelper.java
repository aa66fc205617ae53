/*
 * Lazily creates one shared instance and maps permission request codes to the Android permissions
 * each code needs.
 */
package app.permission;

import android.Manifest;

import java.util.ArrayList;

public class PermissionHelper {

    private static PermissionHelper sInstance;

    /**
     * The method is synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized PermissionHelper getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionHelper();
        }
        return sInstance;
    }


    public String[] permissionsFor(int requestCode) {
        final String[] result;
        final ArrayList<String> permissions = new ArrayList<>(1);

        // Only code 5 has a case; any other code yields an empty array, not null.
        switch (requestCode) {
            // read storage request
            case 5:
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                break;

        }

        result = new String[permissions.size()];
        return permissions.toArray(result);
    }
}
