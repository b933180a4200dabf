/*
 * Runs one camera through the Camera2 API and feeds its frames to a preview, to optional JPEG and
 * YUV image readers and to a recorder. start() waits until the preview surface is ready, then
 * picks a camera, gathers its sizes, creates the readers and opens the device. onOpened then sizes
 * the preview texture and starts a repeating preview session. startCaptureSession closes any
 * current session, builds a new requestBuilder and captureSession, and targets every available
 * surface. The focus, flash and zoom setters change that shared builder and send the repeating
 * request again. Still pictures go from focus lock through precaptureCallback to
 * captureStillPicture, and restartPreview then resumes the preview.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.pedro.encoder.video.FormatVideoEncoder;
import com.pedro.rtplibrary.view.LightOpenGlView;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.recorder.ZRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class Camera2 extends CameraViewImpl {

  /**
   * System camera service, used to list camera ids, read their characteristics and open the chosen
   * one.
   */
  private final CameraManager cameraManager;

  /**
   * Non-null only between onOpened and closeCamera; isCameraOpened reports exactly this.
   */
  private CameraDevice cameraDevice;
  /**
   * Characteristics of the camera chosen by selectCamera, including the fallback camera when no
   * facing matched.
   */
  private CameraCharacteristics characteristics;
  /**
   * Builder of the current session, replaced on every startCaptureSession; the focus, flash, zoom
   * and trigger code all write into it.
   */
  private CaptureRequest.Builder requestBuilder;
  /**
   * Null between sessions; onClosed clears it only when the closed session is still the current
   * one.
   */
  private CameraCaptureSession captureSession;
  /**
   * Both readers are created in start() before the device opens and closed in stop(); they exist
   * only while their feature flag is on.
   */
  private ImageReader photoReader;
  private ImageReader qrReader;

  /**
   * Released and cleared by releaseSurface.
   */
  protected Surface surface;

  private boolean startWhenReady;
  /**
   * Set and cleared by the preview callbacks; start() opens nothing while it is false.
   */
  private boolean surfaceReady;
  /**
   * Display rotation in degrees, used only to compute the JPEG orientation of still captures.
   */
  private int displayOrientation;

  /**
   * Sensor active region read in onOpened; zoom crop rectangles are computed from its width and
   * height.
   */
  private Rect activeArraySize;

  /**
   * Registers for preview surface events, so that the camera opens only once a surface exists.
   */
  Camera2(@NonNull CameraViewImpl.Callback callback, @NonNull CameraPreview preview, @NonNull Context context) {
    super(callback, preview);
    ZLog.d("constructor Camera2");
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    preview.setCallback(new CameraPreview.PreviewCallback() {
      @Override
      public void onSurfaceChanged() {
        ZLog.d("onSurfaceChanged. startWhenReady:%s", startWhenReady);
        surfaceReady = true;
        // startWhenReady stays true from start() until stop(), so every surface change while
        // started calls start() again, which opens the camera unless it is open.
        if (startWhenReady) {
          Camera2.this.start();
        }
      }

      @Override
      public void onSurfaceDestroyed() {
        ZLog.d("onSurfaceDestroyed");
        // Only the flag is cleared; the open device and its session are left as they are.
        surfaceReady = false;
      }
    });
  }

  /**
   * Fills the three size lists from the stream map, then keeps only preview aspect ratios that are
   * also offered for both JPEG and recording. For example, if the preview offers 4:3 and 16:9 but
   * the recorder offers only 16:9, then 4:3 is removed from the preview sizes.
   */
  private void collectSizes(StreamConfigurationMap map) {
    PreviewSizes.clear();
    for (android.util.Size size : map.getOutputSizes(preview.getOutputFormat())) {
      int width = size.getWidth();
      int height = size.getHeight();
      // Both limits apply as given, so 1920x1080 is kept, while 1080x1920 and 2560x1440 are
      // dropped.
      if (width <= 1920 && height <= 1080)
        PreviewSizes.add(new Size(width, height));
    }
    PictureSizes.clear();
    for (android.util.Size size : map.getOutputSizes(ImageFormat.JPEG)) {
      PictureSizes.add(new Size(size.getWidth(), size.getHeight()));
    }
    VideoSizes.clear();
    for (android.util.Size size : map.getOutputSizes(MediaRecorder.class)) {
      VideoSizes.add(new Size(size.getWidth(), size.getHeight()));
    }
    for (AspectRatio ratio : PreviewSizes.ratios()) {
      if (!PictureSizes.ratios().contains(ratio) || !VideoSizes.ratios().contains(ratio))
        PreviewSizes.remove(ratio);
    }
  }

  /**
   * Needs characteristics from selectCamera, and throws when the camera reports no stream map;
   * chooseSizes then works from the freshly collected lists.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void configureSizes() {
    StreamConfigurationMap map = characteristics
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    if (map == null)
      throw new IllegalStateException("Failed to get configuration map");

    collectSizes(map);
    chooseSizes();
  }

  /**
   * Sets up member variables related to camera.
   */
  private boolean selectCamera() {
    try {
      // Converts the view's facing constant to the Camera2 LENS_FACING value. SparseIntArray.get
      // returns 0 for a key it does not hold.
      int internalFacing = lensFacingMap.get(facing);
      String[] ids = cameraManager.getCameraIdList();
      if (ids.length == 0) { // No camera
        throw new RuntimeException("No camera available.");
      }
      // The first camera whose hardware level is known and not LEGACY, and whose lens matches,
      // wins; the method returns true at once.
      for (String id : ids) {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
        Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
          continue;
        }
        Integer internalFacingId = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (internalFacingId == null) {
          throw new NullPointerException("Unexpected state: LENS_FACING null");
        }
        if (internalFacingId == internalFacing) {
          cameraId = id;
          this.characteristics = characteristics;
          return true;
        }
      }
      // Not found
      cameraId = ids[0];
      // Outside the loop this name refers to the field, so the fallback to the first listed id
      // stores its characteristics for configureSizes and later use.
      characteristics = cameraManager.getCameraCharacteristics(cameraId);
      Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
      // A LEGACY or unreported fallback camera makes start() give up. cameraId and characteristics
      // stay set to that camera.
      if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
        return false;
      }
      Integer internalFacingId = characteristics.get(CameraCharacteristics.LENS_FACING);
      if (internalFacingId == null) {
        throw new NullPointerException("Unexpected state: LENS_FACING null");
      }
      // Reverse lookup, so facing reports what was actually opened. For example, if the front
      // camera was requested but ids[0] is a back lens, facing becomes FACING_BACK.
      for (int i = 0, count = lensFacingMap.size(); i < count; i++) {
        if (lensFacingMap.valueAt(i) == internalFacingId) {
          facing = lensFacingMap.keyAt(i);
          return true;
        }
      }
      // Unknown lens facing falls back to the back camera
      facing = CameraView.FACING_BACK;
      return true;
    } catch (CameraAccessException e) {
      throw new RuntimeException("Failed to get a list of camera devices", e);
    }
  }

  /**
   * Replaces any previous reader with a JPEG reader at pictureSize. With maxImages set to 1, only
   * one still can be held, so each image must be closed before the next is acquired.
   */
  private void setupPhotoReader() {
    if (photoReader != null) {
      photoReader.close();
    }
    photoReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, /* maxImages */1);
    // With a null handler, the listener runs on the looper of the thread that set it.
    photoReader.setOnImageAvailableListener(reader -> {
      ZLog.d("image for photo is available");
      try (Image image = reader.acquireNextImage()) {
        final Image.Plane[] planes = image.getPlanes();
        if (planes.length > 0) {
          // JPEG bytes are in the first plane, and they are copied out because the buffer becomes
          // invalid once the image is closed.
          ByteBuffer buffer = planes[0].getBuffer();
          byte[] data = new byte[buffer.remaining()];
          buffer.get(data);
          // Closed before the callback runs, so the single reader slot is free while
          // onPictureTaken handles the copied bytes.
          image.close();
          onPictureTaken(data);
        }
      }
    }, null);
  }

  /**
   * Starts opening the camera device chosen by {@link #selectCamera()}.
   */
  @SuppressLint("MissingPermission")
  private void openCamera() {
    try {
      ZLog.d("openCamera. cameraId:%s", cameraId);
      // Opening is asynchronous: cameraDevice stays null until onOpened, and the callbacks run on
      // the calling thread's looper.
      cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
          ZLog.d("onOpened. CameraDeviceId:%s", camera.getId());
          cameraDevice = camera;
          // The zoom range depends on the active array, so it is set up before anything reads the
          // zoom. applyZoom(1f) starts the camera unzoomed.
          activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
          applyZoom(1f);
          cameraProvider.getCamera(cameraId).getCharacteristics().setMaxZoom(getMaxZoom());
          // Told after the zoom range is stored: the listeners read it.
          callback.onCameraOpened();
          // The texture is sized before the session is built, because startCaptureSession adds the
          // preview surface only when the preview is ready.
          configureSurfaceTexture();
          startPreviewSession();
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
          ZLog.d("onClosed. CameraDeviceId:%s", camera.getId());
          callback.onCameraClosed();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
          ZLog.d("onDisconnected. CameraDeviceId:%s", camera.getId());
          // Clearing cameraDevice lets a later start() open the camera again.
          closeCamera();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
          String message = "onError. CameraId:" + camera.getId() + " Error:" + error;
          ZLog.e(message);
          // The device is closed before the error is reported, so the listener already sees the
          // camera as closed.
          closeCamera();
          callback.onError(new Exception(message));
        }
      }, null);
    } catch (CameraAccessException e) {
      throw new RuntimeException("Failed to open camera: " + cameraId, e);
    }
  }

  /**
   * Sizes both the on-screen preview and the texture buffer from videoSize, not previewSize. In
   * portrait the display size is swapped: a 1920x1080 video gives a 1080x1920 display, while the
   * buffer stays 1920x1080.
   */
  private void configureSurfaceTexture() {
    int width = videoSize.getWidth();
    int height = videoSize.getHeight();
    int orientation = SyrovikCameraUtils.getCameraOrientationCam2Back(preview().getContext());
    ZLog.d("startPreview. w:%s h:%s r:%s", width, height, orientation);
    boolean isPortrait = preview().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    if (isPortrait) {
      preview.setDisplaySize(height, width);
    } else {
      preview.setDisplaySize(width, height);
    }
    preview.prepareSurface();
    preview.getSurfaceTexture().setDefaultBufferSize(width, height);
  }

  /**
   * Replaces any previous reader with a one-image YUV reader at previewSize. Each frame is
   * converted to NV21 and passed to qrDecoder with the preview dimensions.
   */
  private void setupQrReader() {
    if (qrReader != null) {
      qrReader.close();
    }
    qrReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, /* maxImages */1);
    qrReader.setOnImageAvailableListener(reader -> {
      ZLog.d("image for qr is available");
      try (Image image = reader.acquireNextImage()) {
        if (image.getPlanes().length > 0) {
          qrDecoder.decode(SyrovikCameraUtils.YUV420toNV21(image), previewSize.getWidth(), previewSize.getHeight());
        }
      }
    }, null);
  }

  /**
   * Builds a preview-template session with no recorder surface. The recording path uses the same
   * builder with TEMPLATE_RECORD.
   */
  private void startPreviewSession() {
    startCaptureSession(CameraDevice.TEMPLATE_PREVIEW, null, new CameraCaptureSession.StateCallback() {
      @Override
      public void onConfigured(@NonNull CameraCaptureSession session) {
        ZLog.d("onConfigured");
        // The device may have been closed while the session was being configured; in that case the
        // session is not adopted.
        if (cameraDevice == null) {
          return;
        }
        captureSession = session;
        // A fresh template builder carries neither the chosen focus mode nor the flash mode, so
        // both are applied before the first repeating request.
        updateAutoFocus();
        updateAutoExposureAndFlash();
        try {
          // precaptureCallback receives every preview result, which is how it follows the focus
          // and exposure states during a picture.
          captureSession.setRepeatingRequest(requestBuilder.build(), precaptureCallback, null);
        } catch (CameraAccessException e) {
          ZLog.e(e, "Failed to start camera preview because it couldn't access camera");
          callback.onError(new Exception("Failed to start camera preview because it couldn't access camera"));
        } catch (IllegalStateException e) {
          ZLog.e(e, "Failed to start camera preview.");
          callback.onError(new Exception("Failed to start camera preview."));
        }
      }

      @Override
      public void onConfigureFailed(@NonNull CameraCaptureSession session) {
        ZLog.e("Failed to configure capture session.");
        callback.onError(new Exception("Failed to configure capture session."));
      }

      @Override
      public void onClosed(@NonNull CameraCaptureSession session) {
        ZLog.d("onClosed");
        if (captureSession != null && captureSession.equals(session)) {
          captureSession = null;
        }
      }
    });
  }

  /**
   * Records through a TEMPLATE_RECORD session that targets the recorder surface as well as the
   * preview and reader surfaces.
   */
  private void startRecordingSession() {
    startCaptureSession(CameraDevice.TEMPLATE_RECORD, mediaRecorder.getSurface(), new CameraCaptureSession.StateCallback() {
      @Override
      public void onConfigured(@NonNull CameraCaptureSession session) {
        captureSession = session;
        // The recorder starts once the session exists. recording becomes true only after the
        // repeating request is accepted and the listener has been told.
        mediaRecorder.start();
        try {
          requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
          captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
          callback.onRecordingStarted();
          recording = true;
        } catch (CameraAccessException e) {
          ZLog.e(e.toString());
          callback.onError(new Exception("Failed to create capture session. " + e.toString()));
        }
      }

      @Override
      public void onConfigureFailed(@NonNull CameraCaptureSession session) {
        callback.onError(new Exception("Failed to configure record session."));
      }
    });
  }

  private void lockFocus() {
    // The START trigger stays in requestBuilder until restartPreview replaces it with CANCEL and
    // then IDLE.
    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
    try {
      precaptureCallback.setState(PrecaptureCallback.STATE_LOCKING);
      // This is a one-shot AF trigger. precaptureCallback then follows the focus state from
      // STATE_LOCKING.
      captureSession.capture(requestBuilder.build(), precaptureCallback, null);
    } catch (CameraAccessException e) {
      ZLog.e(e, "Failed to lock focus.");
    }
  }

  /**
   * Closes the current session first, and returns without a session when no device is open. The
   * preview, QR and photo surfaces are added only when the preview is ready, and the reader
   * surfaces require the readers created in start(). Access failures are rethrown unchecked.
   */
  private void startCaptureSession(int template, @Nullable Surface recorderSurface, @NonNull CameraCaptureSession.StateCallback callback) {
    stopSession();
    if (!isCameraOpened()) {
      return;
    }
    try {
      requestBuilder = cameraDevice.createCaptureRequest(template);
      List<Surface> surfaces = new ArrayList<>();
      if (recorderSurface != null) {
        surfaces.add(recorderSurface);
        requestBuilder.addTarget(recorderSurface);
      }
      if (preview.isReady()) {
        // Matches the buffer size set in configureSurfaceTexture, so the preview stream is
        // videoSize.
        preview.setBufferSize(videoSize.getWidth(), videoSize.getHeight());
        Surface surface = preview.getSurface();
        surfaces.add(surface);
        requestBuilder.addTarget(surface);
        if (isQrScannerEnabled()) {
          surfaces.add(qrReader.getSurface());
          requestBuilder.addTarget(qrReader.getSurface());
        }
        if (isPhotoEnabled()) {
          surfaces.add(photoReader.getSurface());
          requestBuilder.addTarget(photoReader.getSurface());
        }
      }
      // With no surfaces no session is requested, so none of the given callbacks will fire.
      if (!surfaces.isEmpty()) {
        cameraDevice.createCaptureSession(surfaces, callback, null);
      } else {
        ZLog.e("startCaptureSession - no surfaces to target");
      }
    } catch (CameraAccessException e) {
      throw new RuntimeException("Failed to start camera session:" + e.toString());
    }
  }

  private void stopSession() {
    if (captureSession != null) {
      ZLog.d("stopSession");
      captureSession.close();
      captureSession = null;
    }
  }

  /**
   * Unlocks the auto-focus and restart camera preview. This is supposed to be called after
   * capturing a still picture.
   */
  private void restartPreview() {
    // CANCEL is sent once to release the focus lock. The trigger is then set to IDLE before the
    // repeating request, so the preview does not cancel again on every frame. The state returns to
    // STATE_PREVIEW last.
    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
    try {
      captureSession.capture(requestBuilder.build(), precaptureCallback, null);
      updateAutoFocus();
      updateAutoExposureAndFlash();
      requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
      captureSession.setRepeatingRequest(requestBuilder.build(), precaptureCallback, null);
      precaptureCallback.setState(PrecaptureCallback.STATE_PREVIEW);
    } catch (CameraAccessException e) {
      ZLog.e(e, "Failed to restart camera preview.");
    }
  }

  /**
   * Updates the internal state of auto-focus to {@link #autoFocus}.
   */
  private void updateAutoFocus() {
    // When the camera offers no focus modes, or only OFF, the flag itself is cleared as well, so
    // later takePicture calls skip the focus lock.
    if (autoFocus) {
      int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
      // Auto focus is not supported
      if (modes == null || modes.length == 0 ||
              (modes.length == 1 && modes[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF)) {
        autoFocus = false;
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
      } else {
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
      }
    } else {
      requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
    }
  }

  /**
   * Updates the internal state of flash to {@link #flashMode}.
   */
  private void updateAutoExposureAndFlash() {
    // FLASH_ON and the auto modes are carried out by the AE mode, while the torch uses
    // FLASH_MODE_TORCH with plain AE. A flashMode value outside these cases leaves the builder
    // unchanged.
    switch (flashMode) {
      case CameraView.FLASH_OFF:
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        break;
      case CameraView.FLASH_ON:
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        break;
      case CameraView.FLASH_TORCH:
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
        break;
      case CameraView.FLASH_AUTO:
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        break;
      case CameraView.FLASH_RED_EYE:
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
        requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        break;
    }
  }

  /**
   * Captures a still picture and restarts the preview once the capture completes.
   */
  private void captureStillPicture() {
    try {
      // A separate builder that targets only the photo reader; it copies the preview's AF mode so
      // that the capture keeps the current focus behaviour.
      CaptureRequest.Builder captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      captureRequestBuilder.addTarget(photoReader.getSurface());
      captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
              requestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
      // Set up ae mode
      switch (flashMode) {
        // Unlike the preview, only FLASH_OFF and FLASH_TORCH set FLASH_MODE here, and
        // FLASH_RED_EYE is captured with plain auto flash.
        case CameraView.FLASH_OFF:
          captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                  CaptureRequest.CONTROL_AE_MODE_ON);
          captureRequestBuilder.set(CaptureRequest.FLASH_MODE,
                  CaptureRequest.FLASH_MODE_OFF);
          break;
        case CameraView.FLASH_ON:
          captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                  CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
          break;
        case CameraView.FLASH_TORCH:
          captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                  CaptureRequest.CONTROL_AE_MODE_ON);
          captureRequestBuilder.set(CaptureRequest.FLASH_MODE,
                  CameraMetadata.FLASH_MODE_TORCH);
          break;
        case CameraView.FLASH_AUTO:
        case CameraView.FLASH_RED_EYE:
          captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                  CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
          break;
      }
      int captureSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      // Front lenses add the display rotation and back lenses subtract it; the added 360 keeps the
      // value non-negative before the modulo. For example, back sensor 90 with display 90 gives
      // (90-90+360)%360 = 0, and front sensor 270 with display 90 gives (270+90+360)%360 = 0.
      int relativeRotation = (captureSensorOrientation + displayOrientation * (facing == CameraView.FACING_FRONT ? 1 : -1) + 360) % 360;
      captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, relativeRotation);
      // The preview stops repeating during the still capture; restartPreview restores it when the
      // capture completes.
      captureSession.stopRepeating();
      captureSession.capture(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
          restartPreview();
        }
      }, null);
    } catch (CameraAccessException e) {
      ZLog.e(e, "Cannot capture a still picture.");
    }
  }

  /**
   * States set here: STATE_PREVIEW, STATE_LOCKING (waiting for the focus lock), STATE_PRECAPTURE.
   * onReady leads to the still capture.
   */
  private final PrecaptureCallback precaptureCallback = new PrecaptureCallback() {
    @Override
    public void onPrecaptureRequired(){
      ZLog.d("onPrecaptureRequired");
      // The state is set before the capture is sent, so the results of this capture are read in
      // STATE_PRECAPTURE. The trigger goes back to IDLE right away, so later builds do not start
      // precapture again.
      requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
      setState(STATE_PRECAPTURE);
      try {
        captureSession.capture(requestBuilder.build(), this, null);
        requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
      } catch (CameraAccessException e) {
        ZLog.e(e, "Failed to run precapture sequence.");
        callback.onError(new Exception("Failed to run precapture sequence."));
      }
    }

    @Override
    public void onReady() {
      ZLog.d("onReady");
      // Reached after focus and exposure have settled; the still capture takes over from here.
      captureStillPicture();
    }
  };

  @Override
  void setAutoFocus(boolean autoFocus) {
    if (this.autoFocus == autoFocus) {
      return;
    }
    this.autoFocus = autoFocus;
    if (requestBuilder != null) {
      updateAutoFocus();
      if (captureSession != null) {
        try {
          captureSession.setRepeatingRequest(requestBuilder.build(), precaptureCallback, null);
        } catch (CameraAccessException e) {
          // Only the flag is restored here; requestBuilder keeps the AF mode written by
          // updateAutoFocus.
          this.autoFocus = !this.autoFocus; // Revert
        }
      }
    }
  }

  @Override
  void setDisplayOrientation(int displayOrientation) {
    ZLog.d("setDisplayOrientation:%s", displayOrientation);
    this.displayOrientation = displayOrientation;
    if (preview instanceof TextureViewPreview) {
      var orientation = SyrovikCameraUtils.getCameraOrientationCam2Back(preview().getContext());
      preview.setDisplayOrientation(orientation == 0 ? 270 : orientation - 90);
    } else {
      preview.setDisplayOrientation(displayOrientation);
    }
  }

  /**
   * The orientation hint comes from the helper for the current facing; the video size, bitrates,
   * duration and output path come from the base class state.
   */
  ZRecorder createRecorder(@NonNull String outputPath, int maxDuration) throws IOException {
    int orientationHint = facing == CameraView.FACING_BACK
            ? SyrovikCameraUtils.getCameraOrientationCam2Back(preview().getContext())
            : SyrovikCameraUtils.getCameraOrientationCam2Front(preview().getContext());
    return new ZRecorder.Builder()
            .setVideoSize(videoSize)
            .setVideoBitrate(getVideoBitrate())
            .setAudioBitrate(audioBitrate)
            .setAudioSampleRate(audioSampleRate)
            .setMaxDurationMillis(maxDuration)
            .setOutputPath(outputPath)
            .setOrientationHint(orientationHint)
            .setOnInfoListener((mr, what, extra) -> {
              if (onInfoListener != null) {
                onInfoListener.onInfo(mr, what, extra);
              }
              // When the maximum duration is reached, the recorder is stopped, the preview session
              // is rebuilt without the recorder surface and the output is reported.
              if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                stopRecording();
              }
            })
            .setOnErrorListener((mr, what, extra) -> {
              if (onErrorListener != null) {
                onErrorListener.onError(mr, what, extra);
              }
              // Every recorder error reaches the camera callback, whether or not onErrorListener
              // is set.
              callback.onError(new Exception("Media recorder error. What:" + what + " Extra:" + extra));
            })
            .build();
  }

  @Override
  void setFacing(int facing) {
    super.setFacing(facing);
    if (isCameraOpened()) {
      stop();
      start();
    }
  }

  @Override
  void setFlashMode(int flashMode) {
    if (this.flashMode == flashMode) {
      return;
    }
    // Keeps the previous mode so it can be restored if the camera rejects the updated repeating
    // request.
    int saved = this.flashMode;
    this.flashMode = flashMode;
    if (requestBuilder != null) {
      updateAutoExposureAndFlash();
      if (captureSession != null) {
        try {
          captureSession.setRepeatingRequest(requestBuilder.build(), precaptureCallback, null);
        } catch (CameraAccessException e) {
          this.flashMode = saved; // Revert
        }
      }
    }
  }

  @Override
  boolean start() {
    ZLog.d("start");
    // This is set before the surface check, so a start() that arrives too early is repeated from
    // onSurfaceChanged. An open camera is kept, with its session and readers.
    startWhenReady = true;
    // Opens only when a surface exists and no device is open. A call made too early still returns
    // true, and the camera is opened from onSurfaceChanged instead.
    if (surfaceReady && !isCameraOpened()) {
      if (!selectCamera()) {
        return false;
      }
      configureSizes();
      // The readers must exist before openCamera, because the session built after onOpened reads
      // their surfaces.
      if (isPhotoEnabled()) {
        setupPhotoReader();
      }
      if (isQrScannerEnabled()) {
        setupQrReader();
      }
      openCamera();
    }
    return true;
  }

  @Override
  void startRecording(@NonNull String outputFile, int maxDuration) {
    super.startRecording(outputFile, maxDuration);
    // Only with an open camera and a ready preview; otherwise nothing beyond the base class call
    // happens. The recording session replaces the preview session.
    if (isCameraOpened() && preview.isReady()) {
      try {
        mediaRecorder = createRecorder(outputFile, maxDuration);
        if (mediaRecorder != null) {
          startRecordingSession();
        }
      } catch (IOException e) {
        callback.onError(new Exception("Failed to create media recorder. " + e.toString()));
      }
    }
  }

  @Override
  void stop() {
    ZLog.d("stop");
    // Teardown runs in this order: recording, surface, readers, session, preview, then device.
    // Clearing startWhenReady last stops a later surface change from reopening the camera.
    if (mediaRecorder != null) {
      stopRecording();
    }
    releaseSurface();
    closePhotoReader();
    closeQrReader();
    stopSession();
    preview.release();
    closeCamera();
    startWhenReady = false;
  }

  @Override
  public boolean prepareGlView() {
    // After the base class prepares the view, the encoder's input surface is attached as an extra
    // render target. This requires the preview view to be a LightOpenGlView.
    var prepared = super.prepareGlView();
    ((LightOpenGlView) preview.getView()).addMediaCodecSurface(encoder.getInputSurface());
    return prepared;
  }

  @Override
  protected void releaseSurface() {
    super.releaseSurface();
    if (surface != null) {
      surface.release();
      surface = null;
    }
  }

  @Override
  void resumePreview() {
    // Rebuilds a plain preview session, which drops the recorder surface, and then reports the
    // recorded file's path.
    releaseSurface();
    startPreviewSession();
    callback.onVideoRecorded(outputPath);
  }

  @Override
  void setZoom(float zoom) {
    super.setZoom(zoom);
    try {
      // Needs an open camera and a live session, because activeArraySize, requestBuilder and
      // captureSession are used without checks. this.zoom is assigned only after the request is
      // accepted.
      requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, SyrovikCameraUtils.getZoomRect(zoom, activeArraySize.width(), activeArraySize.height()));
      captureSession.setRepeatingRequest(requestBuilder.build(), precaptureCallback, null);
      this.zoom = zoom;
    } catch (CameraAccessException e) {
      ZLog.e(e);
    }
  }

  @Override
  public void onRecordingStopped() {
    super.onRecordingStopped();
    ((LightOpenGlView) preview.getView()).removeMediaCodecSurface();
  }

  @Override
  void takePicture(@NonNull String outputFile) {
    super.takePicture(outputFile);
    // With autofocus, the focus lock starts the chain that precaptureCallback ends in onReady.
    // Without it, the still is taken at once.
    if (autoFocus) {
      lockFocus();
    } else {
      captureStillPicture();
    }
  }

  @Override
  protected void setAspectRatio(@NonNull AspectRatio ratio) {
    super.setAspectRatio(ratio);
    // Uses the last entry of the size set for the ratio, so the result follows that set's
    // ordering.
    previewSize = PreviewSizes.sizesFor(ratio).last();
  }

  @Override
  boolean isAutoFocus() {
    return autoFocus;
  }

  @Override
  int getFacing() {
    return facing;
  }

  @Override
  int getFlashMode() {
    return flashMode;
  }

  @Override
  public float getMaxZoom() {
    if (characteristics != null) {
      // Returns 0 until a camera has been selected.
      return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    } else {
      return 0;
    }
  }

  @Override
  public int getCameraCount() {
    try {
      // Counts every listed camera, including LEGACY ones that selectCamera skips; returns 0 when
      // the list cannot be read.
      return cameraManager.getCameraIdList().length;
    } catch (CameraAccessException e) {
      ZLog.e(e);
      return 0;
    }
  }

  @Override
  protected int getSensorOrientation() {
    // Uses the back camera's helper whatever the current facing is.
    return SyrovikCameraUtils.getCameraOrientationCam2Back(preview().getContext());
  }

  @Override
  @Nullable
  MediaRecorder getMediaRecorder() {
    return mediaRecorder;
  }

  @Override
  Set<AspectRatio> getSupportedAspectRatios() {
    return PreviewSizes.ratios();
  }

  @Override
  FormatVideoEncoder getVideoFormat() {
    // The video encoder receives its frames through an input surface.
    return FormatVideoEncoder.SURFACE;
  }

  @Override
  boolean isCameraOpened() {
    ZLog.d("isCameraOpened:%s", cameraDevice != null);
    return cameraDevice != null;
  }

  /**
   * Holds two entries mapping the view's facing constants to Camera2 LENS_FACING values;
   * selectCamera reads it in both directions.
   */
  private static final SparseIntArray lensFacingMap = new SparseIntArray();

  static {
    lensFacingMap.put(CameraView.FACING_BACK, CameraCharacteristics.LENS_FACING_BACK);
    lensFacingMap.put(CameraView.FACING_FRONT, CameraCharacteristics.LENS_FACING_FRONT);
  }

  @MainThread
  private void closeCamera() {
    // The field is cleared at once, so isCameraOpened turns false before the asynchronous onClosed
    // reaches the listener.
    if (cameraDevice != null) {
      cameraDevice.close();
      cameraDevice = null;
    }
  }

  private void closePhotoReader() {
    // Each reader closer is safe to call repeatedly, because the field is cleared after closing.
    if (photoReader != null) {
      photoReader.close();
      photoReader = null;
    }
  }

  private void closeQrReader() {
    if (qrReader != null) {
      qrReader.close();
      qrReader = null;
    }
  }
}
