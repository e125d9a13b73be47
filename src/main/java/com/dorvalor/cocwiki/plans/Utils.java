/*
 * Static helpers shared by the plan screens: checking connectivity, mapping a media content URI to
 * a file path, the log tag, and the highest level accepted for a plan.
 */
package com.dorvalor.cocwiki.plans;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class Utils {
    public static final String APP_TAG_LOG = "CoCPlans";

    /**
     * Inclusive upper bound on plan level, checked in the upload dialog.
     */
    public static final int COC_MAX_LEVEL = 11;

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Returns false when there is no active network, or when it is not both available and
        // connected.
        return ni != null && ni.isAvailable() && ni.isConnected();
    }

    /**
     * Looks up the DATA column of the first row for the URI. Returns an empty string when the
     * query yields no cursor or no row, and the finally block closes the cursor on every path,
     * including the early returns.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return "";
            }
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // The result of moveToFirst is not checked; on an empty cursor getString throws, and
            // that exception is caught below.
            cursor.moveToFirst();
            try {
                return cursor.getString(columnIndex);
            } catch (CursorIndexOutOfBoundsException e) {
                Log.w(APP_TAG_LOG, e.getMessage());
                return "";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
