package com.syrovik.androidsdk.widgets.cameraview;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Build;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.log.ZLog;

import java.nio.ByteBuffer;

/**
 * Camera helpers shared by CameraView's controllers.
 */
public final class SyrovikCameraUtils {

    /** The ratio used until a camera has told its sizes. */
    public static final AspectRatio DEFAULT_ASPECT_RATIO = AspectRatio.of(16, 9);

    private SyrovikCameraUtils() {
    }

    /**
     * True when Camera2 is of no use here: below API 21, without cameras, or when every camera
     * reports the LEGACY hardware level (or none), which Camera2 passes over.
     */
    public static boolean isLegacyCamera2(@NonNull Context context) {
        // Camera2 arrived in API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // No camera service counts as legacy.
        if (manager == null) {
            return true;
        }
        try {
            for (String id : manager.getCameraIdList()) {
                Integer level = manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // One camera above LEGACY is enough to use Camera2.
                if (level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            // A failed read counts as legacy.
            ZLog.e(e, "Cannot read the cameras' hardware levels");
        }
        // Also reached with an empty camera list.
        return true;
    }

    /** Sensor orientation of the first back camera in degrees, 0 when there is none. */
    public static int getCameraOrientationCam2Back(@NonNull Context context) {
        return sensorOrientation(context, CameraCharacteristics.LENS_FACING_BACK);
    }

    /** Sensor orientation of the first front camera in degrees, 0 when there is none. */
    public static int getCameraOrientationCam2Front(@NonNull Context context) {
        return sensorOrientation(context, CameraCharacteristics.LENS_FACING_FRONT);
    }

    private static int sensorOrientation(Context context, int lensFacing) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return 0;
        }
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // The first matching camera in id-list order wins.
                if (facing != null && facing == lensFacing && orientation != null) {
                    return orientation;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            ZLog.e(e, "Cannot read the sensor orientation");
        }
        return 0;
    }

    /**
     * Copies a YUV_420_888 image into one NV21 array: the Y plane, then V and U interleaved, for
     * any row and pixel strides.
     */
    @NonNull
    public static byte[] YUV420toNV21(@NonNull Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // 4:2:0 gives one Y byte per pixel plus half as many chroma bytes. For 640x480 that is
        // 307200 + 153600 = 460800. Odd sides lose a chroma row or column.
        byte[] nv21 = new byte[width * height * 3 / 2];
        copyPlane(planes[0], width, height, nv21, 0, 1);
        // V first: NV21 is Y then VUVU...
        copyPlane(planes[2], width / 2, height / 2, nv21, width * height, 2);
        // U fills the odd bytes after Y, between the V bytes.
        copyPlane(planes[1], width / 2, height / 2, nv21, width * height + 1, 2);
        return nv21;
    }

    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset,
                                  int outStride) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int at = offset;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Absolute get leaves the buffer position alone. Row and pixel strides skip the
                // padding and interleaving of the source.
                out[at] = buffer.get(row * rowStride + col * pixelStride);
                // A stride of 2 leaves every other byte for the other chroma plane.
                at += outStride;
            }
        }
    }

    /**
     * The centred part of a width x height sensor array seen at this zoom: 2x zoom on 4000x3000 is
     * (1000, 750, 3000, 2250). Factors below 1 show the whole array.
     */
    @NonNull
    public static Rect getZoomRect(float zoom, int width, int height) {
        // A zoom of 0.5 or 1 both give the full array.
        float factor = Math.max(zoom, 1f);
        // Truncates: 4000 / 3 gives 1333.
        int cropWidth = (int) (width / factor);
        int cropHeight = (int) (height / factor);
        // Halving rounds down, so the right margin can be one pixel wider: 4000 at 3x gives left
        // 1333, right 2666.
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }
}
