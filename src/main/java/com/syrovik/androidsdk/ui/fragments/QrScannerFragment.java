/*
 * Runs the camera view in QR mode and needs only the camera permission. Every scanner event is
 * first passed to the default handler and then forwarded, if present, to the callback held by the
 * QR scanner config. That callback is looked up again on each call. A successful decode sets
 * decoded, so a later Back press does not report a cancel. If the config asks for it, a decode
 * also detaches the scanner callback and finishes the activity. loadConfigs must run before any
 * decode, because onDecoded reads qrScannerConfig.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.qr.IQrScanner;
import com.syrovik.androidsdk.qr.QrScannerCallback;
import com.syrovik.androidsdk.qr.QrScannerConfig;

import java.util.List;

/**
 * Forwards camera scanner events to the callback from the Syrovik QR scanner config.
 */
public class QrScannerFragment extends BaseActionFragment<IQrScanner.Callback> {

    /**
     * Built from the class's simple name, so it changes if the class is renamed.
     */
    public static final String TAG = QrScannerFragment.class.getSimpleName();

    /**
     * Becomes true on the first decoded result and is never reset, so only a Back press before any
     * decode counts as a cancel.
     */
    private boolean decoded;
    private QrScannerConfig qrScannerConfig;

    @Override
    protected IQrScanner.Callback getCallback() {
        return syrovik.getQrScannerConfig().getCallback();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_qr_scanner;
    }

    @Override
    protected String[] getNeededPermissionsList() {
        return new String[] { Manifest.permission.CAMERA };
    }

    @Override
    protected int getRationaleMessageId() {
        return R.string.qr_permission_rationale;
    }

    @Override
    protected void initViews() {
        super.initViews();

        cvCamera = root.findViewById(R.id.cv_qr_scanner);
        // QR scanning is turned on before the callback is set, so the view is already in scanner
        // mode when its events start to arrive.
        cvCamera.setEnableQrScanner(true);
        cvCamera.setQrScannerCallback(new QrScannerCallback() {
            @Override
            public void accessForbidden(@NonNull List<String> permissions) {
                super.accessForbidden(permissions);
                if (QrScannerFragment.this.getCallback() != null) {
                    QrScannerFragment.this.getCallback().accessForbidden(permissions);
                }
            }

            @Override
            public void accessGranted() {
                super.accessGranted();
                if (QrScannerFragment.this.getCallback() != null) {
                    QrScannerFragment.this.getCallback().accessGranted();
                }
            }

            @Override
            public void error(@NonNull Throwable error) {
                super.error(error);
                if (QrScannerFragment.this.getCallback() != null) {
                    QrScannerFragment.this.getCallback().error(error);
                }
            }

            @Override
            public void hasCamera() {
                super.hasCamera();
                if (QrScannerFragment.this.getCallback() != null) {
                    QrScannerFragment.this.getCallback().hasCamera();
                }
            }

            @Override
            public void hasMicrophone() {
                super.hasMicrophone();
                if (QrScannerFragment.this.getCallback() != null) {
                    QrScannerFragment.this.getCallback().hasMicrophone();
                }
            }

            @Override
            public void loaded() {
                super.loaded();
                if (QrScannerFragment.this.getCallback() != null) {
                    QrScannerFragment.this.getCallback().loaded();
                }
            }

            @Override
            public void noCamera() {
                super.noCamera();
                if (QrScannerFragment.this.getCallback() != null) {
                    QrScannerFragment.this.getCallback().noCamera();
                }
            }

            @Override
            public void noMicrophone() {
                super.noMicrophone();
                if (QrScannerFragment.this.getCallback() != null) {
                    QrScannerFragment.this.getCallback().noMicrophone();
                }
            }

            @Override
            public void onDecoded(@NonNull String data) {
                super.onDecoded(data);
                decoded = true;
                if (QrScannerFragment.this.getCallback() != null) {
                    QrScannerFragment.this.getCallback().onDecoded(data);
                }
                if (qrScannerConfig.getShouldCloseAfterSuccessfulScan()) {
                    cvCamera.setQrScannerCallback(null);
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    protected void loadConfigs(@Nullable Bundle bundle) {
        super.loadConfigs(bundle);
        qrScannerConfig = syrovik.getQrScannerConfig();
    }

    @Override
    public boolean onBackPressed() {
        if (!decoded && getCallback() != null) {
            getCallback().canceledByUser();
        }
        return super.onBackPressed();
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        if (hasCamera()) {
            if (getCallback() != null) {
                getCallback().hasCamera();
            }
            cvCamera.start();
        } else {
            if (getCallback() != null) {
                getCallback().noCamera();
            }
        }
    }
}
