package com.dorvalor.cocwiki.plans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import plansite.PlansServer;

/** The upload of a new plan. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /** The device's media store: one picked image, with the path of a file. */
    public static class MediaStoreRows extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // For any URI and projection the cursor has one DATA column and one row: the absolute
            // path of the file the upload reads.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{new File("stubs/data/imgs/7.png").getAbsolutePath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the other methods below do nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static AlertDialog openUpload(MainActivity activity) throws Exception {
        PlanTest.tap(activity, R.id.upload);
        // The upload dialog is the latest dialog shown after the menu tap.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The upload dialog reuses the filter's level, name and spinner ids; type is a spinner
     * position, e.g. 2 for Defense.
     */
    static void fill(Dialog dialog, String level, String name, int type) {
        ((EditText) dialog.findViewById(R.id.level_filter)).setText(level);
        ((EditText) dialog.findViewById(R.id.name_filter)).setText(name);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(type);
    }

    static void send(AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One 10 ms pass of the main looper runs what the click posted.
        Host.waitFor(() -> true);
    }

    /** Answers the image picker with the media store's image. */
    static void pick(MainActivity activity) {
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        ShadowActivity.IntentForResult picker;
        // Other started activities are passed over until the ACTION_PICK one is found.
        do {
            picker = shadowOf(activity).getNextStartedActivityForResult();
        } while (!Intent.ACTION_PICK.equals(picker.intent.getAction()));
        // The picker result is a content URI under the media authority, answered by
        // MediaStoreRows.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    }

    static String title(Dialog dialog) {
        // The AppCompat alertTitle view holds an AlertDialog's title.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void grantedUploadPostsThePlanAndShowsSuccess() throws Exception {
        MainActivity activity = Host.launch().get();
        AlertDialog dialog = openUpload(activity);
        fill(dialog, "9", "Tower Ring", 2);
        send(dialog);

        // Access is asked for; granting it goes on to the picker.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The send asks for READ_EXTERNAL_STORAGE; the grant is made in the shadow and then handed
        // to the activity as the permission result.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        pick(activity);

        assertEquals("Sending…", ShadowToast.getTextOfLatestToast());
        // A new dialog, not the upload dialog, must appear titled Success.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && "Success".equals(title(ShadowDialog.getLatestDialog())));
        // The recent list shows the newest plan first, so the upload is entry 0 of page 0.
        Plan uploaded = Plan.requestMostUsedPlans(Plan.PlansLoadingMode.RECENT, 0)[0];
        assertEquals("Tower Ring", uploaded.getName());
        // Spinner position 2 becomes the Defense type.
        assertEquals(Plan.PlanType.Defense, uploaded.getType());
        assertEquals(9, uploaded.getLevel());
        try (InputStream image = new URL(uploaded.getLink()).openStream()) {
            // The image fetched from the plan's link must equal the picked file byte for byte.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/imgs/7.png")), PlansServer.readAll(image));
        }
    }

    @Test
    public void sendChecksLevelNameAndTypeInTurnAndKeepsTheDialogOpen() throws Exception {
        MainActivity activity = Host.launch().get();
        AlertDialog dialog = openUpload(activity);
        // Level, name and type are checked in that order: each case keeps the fields checked
        // before its own valid, so only the expected message can appear; levels run from 1 to 11.
        String[][] cases = {
                {"", "Tower", "2", "The level must be from 1 to 11"},
                {"12", "Tower", "2", "The level must be from 1 to 11"},
                {"11", " ", "2", "Enter a name"},
                {"11", "Tower", "0", "Select a type"},
        };
        for (String[] c : cases) {
            fill(dialog, c[0], c[1], Integer.parseInt(c[2]));
            send(dialog);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // No case passed the checks, so storage access was never asked for.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void uploadToAnUnreachableWebsiteShowsError() throws Exception {
        MainActivity activity = Host.launch().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Host.server.stop();
        AlertDialog dialog = openUpload(activity);
        fill(dialog, "3", "Lost", 1);
        send(dialog);
        pick(activity);

        // A new dialog titled Error reports the failed post.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && "Error".equals(title(ShadowDialog.getLatestDialog())));
    }
}
