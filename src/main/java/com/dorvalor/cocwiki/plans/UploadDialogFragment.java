/*
 * Collects a plan's name, level and type from a dialog, checks them, gets read access to external
 * storage when needed, lets the user pick an image, then hands everything to an UploadPlanTask
 * that runs the upload. Control goes from the Send button wired in onStart to uploadPlan, which
 * may detour through a permission request whose result re-enters uploadPlan. It ends in
 * onActivityResult once the image picker returns. The checked values name, level and type are kept
 * on the fragment and saved across recreation, because they must still be present when the picker
 * result arrives.
 */
package com.dorvalor.cocwiki.plans;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class UploadDialogFragment extends DialogFragment {
    /**
     * Ties the permission request to its callback in onRequestPermissionsResult; the image picker
     * uses the separate code 7021.
     */
    private static final int READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 12;

    /**
     * Checked inputs written by uploadPlan and read by onActivityResult; until a first valid Send,
     * name and type are null and level is 0.
     */
    String name = null;
    int level;
    Plan.PlanType type;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation, restores the values written by onSaveInstanceState, so a picker result
        // delivered to the new instance still has them.
        if (savedInstanceState != null) {
            name = savedInstanceState.getString("up_name", null);
            level = savedInstanceState.getInt("up_level", 0);
            type = (Plan.PlanType) savedInstanceState.getSerializable("up_type");
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_new_plan)
                .setCancelable(true)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setView(createView(getActivity(), null))
                .create();
    }

    /**
     * Inflates the dialog layout and fills the type spinner from a string array resource; the
     * order of that array matters, because uploadPlan maps spinner positions to plan type
     * ordinals.
     */
    public View createView(Context context, ViewGroup container) {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_upload, container, false);

        Spinner spinner = (Spinner) layout.findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.spinner_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // super.onStart has shown the dialog by this point, so its positive button exists and can
        // be rewired here.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positive = d.getButton(Dialog.BUTTON_POSITIVE);
            // Replacing the button's own click listener keeps the dialog open; it is dismissed
            // only in onActivityResult after an image is picked.
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).getFirebaseAnalytics().logEvent("begin_upload", new Bundle());
                    }
                    uploadPlan();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("up_name", name);
        bundle.putInt("up_level", level);
        bundle.putSerializable("up_type", type);
    }

    /**
     * Checks level, then name, then type, showing a toast and returning at the first failure, and
     * only then checks storage permission and opens the picker. Example: level text "12" exceeds
     * COC_MAX_LEVEL of 11 and is thrown into the same handler as non-numeric text, so both show
     * the level message.
     */
    private void uploadPlan() {
        try {
            level = Integer.valueOf(((EditText) getDialog().findViewById(R.id.level_filter)).getText().toString());
            if (level < 1 || level > Utils.COC_MAX_LEVEL) throw new NumberFormatException();
        } catch (NumberFormatException exc) {
            Toast.makeText(getActivity(), R.string.incorrent_level, Toast.LENGTH_SHORT).show();
            return;
        }

        // Surrounding spaces are trimmed, so a name of only spaces counts as empty.
        name = ((EditText) getDialog().findViewById(R.id.name_filter)).getText().toString();
        name = name.trim();
        if (name.length() == 0) {
            Toast.makeText(getActivity(), R.string.enter_name, Toast.LENGTH_SHORT).show();
            return;
        }

        int position = ((Spinner) getDialog().findViewById(R.id.spinner)).getSelectedItemPosition();
        // Position 0 is treated as no selection; any other position p becomes the plan type with
        // ordinal p, so position 2 maps to values()[2].
        if (position == 0) {
            Toast.makeText(getActivity(), R.string.select_type, Toast.LENGTH_SHORT).show();
            return;
        }
        type = Plan.PlanType.values()[position];

        // Asks for permission only when it is missing and the device runs API 23 or later; earlier
        // versions go straight to the picker.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If the system suggests explaining, shows a message first; both accepting and
            // cancelling it lead to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(getActivity())
                        .setCancelable(true)
                        .setMessage(R.string.need_grant_access)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                                uploadPlan();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                            }
                        })
                        .create().show();
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
            }
            // The picker is not opened on this path; onRequestPermissionsResult calls uploadPlan
            // again once access is granted.
            return;
        }

        // The result for code 7021 is handled in onActivityResult.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, 7021);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE: {
                // Only a grant restarts the flow, which repeats every check from the dialog
                // fields; a denial or an empty result leaves the dialog open with no message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    uploadPlan();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // A cancelled pick or any other request code does nothing, so the dialog stays open.
        if (requestCode == 7021 && resultCode == Activity.RESULT_OK) {
            // The keys image, type, name and level are the ones UploadPlanTask reads back.
            Bundle bundle = new Bundle();

            Uri selectedImage = imageReturnedIntent.getData();
            // Turns the content URI into a file path, because the task uploads from a File.
            String imagePath = Utils.getRealPathFromURI(getActivity(), selectedImage);
            bundle.putString("image", imagePath);

            bundle.putSerializable("type", type);
            bundle.putString("name", name);
            bundle.putInt("level", level);

            // The task is kept in a static field on MainActivity and reports to the activity, so
            // its result is delivered there rather than to this fragment, which is dismissed
            // below.
            MainActivity.task = new UploadPlanTask();
            MainActivity.task.setListener((MainActivity) getActivity());
            MainActivity.task.execute(bundle);

            Toast.makeText(getActivity(), R.string.sending___, Toast.LENGTH_SHORT).show();
            if (getActivity() != null) {
                ((MainActivity) getActivity()).getFirebaseAnalytics().logEvent("uploaded", new Bundle());
            }
            dismiss();
        }
    }
}
