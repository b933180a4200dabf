package com.syrovik.androidsdk.widgets.cameraview;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import androidx.annotation.NonNull;

/**
 * Follows the auto-focus and auto-exposure states of a still capture. States: 0 preview, 1 locking
 * focus, 2 focus locked, 3 precapture running, 4 waiting for exposure, 5 capturing. Once focus locks
 * with exposure settled, or precapture has run, it moves to 5 and calls onReady(); a lock whose
 * exposure is not settled yet calls onPrecaptureRequired().
 */
@SuppressWarnings("ConstantConditions")
abstract class PrecaptureCallback extends CameraCaptureSession.CaptureCallback {

    static final int STATE_PREVIEW = 0;
    static final int STATE_LOCKING = 1;
    static final int STATE_LOCKED = 2;
    static final int STATE_PRECAPTURE = 3;
    static final int STATE_WAITING = 4;
    static final int STATE_CAPTURING = 5;

    private int state = STATE_PREVIEW;

    /**
     * The value is not checked. Set STATE_LOCKING to start a capture and STATE_PRECAPTURE once
     * precapture is triggered. Results are ignored until then.
     */
    void setState(int state) {
        this.state = state;
    }

    @Override
    public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                    @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
        // Partial results go through the same steps, so a move can happen before the completed
        // result arrives. Results after that are read under the new state.
        process(partialResult);
    }

    @Override
    public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                   @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        process(result);
    }

    private void process(@NonNull CaptureResult result) {
        switch (state) {
            case STATE_LOCKING: {
                Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
                // No AF state in this result: wait for the next one.
                if (af == null) {
                    break;
                }
                // Only the two locked AF states move on. Scanning states keep waiting.
                if (af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                        || af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                    Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                    // A missing AE state counts as settled, so devices that report none still
                    // capture.
                    if (ae == null || ae == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        setState(STATE_CAPTURING);
                        onReady();
                    } else {
                        // STATE_LOCKED has no case below, so it stays put until the caller sets
                        // STATE_PRECAPTURE.
                        setState(STATE_LOCKED);
                        onPrecaptureRequired();
                    }
                }
                break;
            }
            case STATE_PRECAPTURE: {
                Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                // Any of these shows precapture has started or already finished. STATE_WAITING
                // then waits for AE to leave PRECAPTURE.
                if (ae == null || ae == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                        || ae == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                        || ae == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    setState(STATE_WAITING);
                }
                break;
            }
            case STATE_WAITING: {
                Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                if (ae == null || ae != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    setState(STATE_CAPTURING);
                    onReady();
                }
                break;
            }
            // PREVIEW, LOCKED and CAPTURING ignore results, so onReady() fires once per sequence
            // until the state is set again.
            default:
                break;
        }
    }

    /** Focus is locked but exposure is not settled: start the precapture sequence. */
    public abstract void onPrecaptureRequired();

    /** Focus and exposure are ready: take the picture. */
    public abstract void onReady();
}
