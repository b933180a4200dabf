package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.ICommonCallback;
import com.syrovik.androidsdk.callbacks.IPermissionsCallback;
import com.syrovik.androidsdk.widgets.cameraview.CameraView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A screen that needs runtime permissions. They are checked on every resume; once all are granted
 * the callback hears {@code accessGranted()} and {@link #onPermissionsGranted()} runs. A denial is
 * told to the callback with the denied permissions, and a rationale dialog offers to ask again.
 */
public abstract class BaseActionFragment<T extends ICommonCallback & IPermissionsCallback> extends BaseFragment {

    private final ActivityResultLauncher<String[]> permissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), results -> onPermissionsResult());
    private boolean requesting;
    @Nullable
    private AlertDialog rationaleDialog;
    /** The camera of a screen that has one. */
    protected CameraView cvCamera;

    @Nullable
    @Override
    protected abstract T getCallback();

    protected abstract String[] getNeededPermissionsList();

    /**
     * Message of the dialog shown after a denial.
     */
    @StringRes
    protected abstract int getRationaleMessageId();

    /**
     * Runs each time the permissions are found granted, after the callback's {@code accessGranted()}.
     */
    protected void onPermissionsGranted() {
    }

    protected boolean hasCamera() {
        return requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    protected boolean hasMicrophone() {
        return requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen stops its devices on pause, and permissions may change while it is away: check
        // again, unless a request or the rationale is still open.
        if (!requesting && (rationaleDialog == null || !rationaleDialog.isShowing())) {
            checkPermissions();
        }
    }

    private void checkPermissions() {
        List<String> missing = missingPermissions();
        if (missing.isEmpty()) {
            permissionsGranted();
        } else {
            requesting = true;
            permissionsLauncher.launch(missing.toArray(new String[0]));
        }
    }

    private void onPermissionsResult() {
        requesting = false;
        List<String> denied = missingPermissions();
        if (denied.isEmpty()) {
            // On a device the answer arrives while paused; onResume then goes on.
            if (isResumed()) {
                permissionsGranted();
            }
        } else {
            if (getCallback() != null) {
                getCallback().accessForbidden(denied);
            }
            rationaleDialog = new AlertDialog.Builder(requireContext())
                    .setMessage(getRationaleMessageId())
                    .setPositiveButton(R.string.ui_permissions_ask_again, (dialog, which) -> checkPermissions())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    private void permissionsGranted() {
        if (getCallback() != null) {
            getCallback().accessGranted();
        }
        onPermissionsGranted();
    }

    private List<String> missingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : grantablePermissions()) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * The needed permissions in the form this Android version grants: from Android 13 on the
     * storage permissions are never granted; reading is asked per media type, writing needs none.
     */
    private List<String> grantablePermissions() {
        List<String> permissions = new ArrayList<>();
        for (String permission : getNeededPermissionsList()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permissions.add(permission);
            } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
                permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
            } else if (!Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                permissions.add(permission);
            }
        }
        return permissions;
    }
}
