/*
 * Stand-in for com.pedro.rtplibrary.view.LightOpenGlView of the pedro library (not served by Maven
 * Central): a SurfaceView whose GL thread takes the camera's frames through a SurfaceTexture and
 * draws each one to the screen and, while one is attached, to an encoder's input surface.
 */
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * start() makes the camera texture ({@link #getSurfaceTexture()}, {@link #getSurface()}) and the GL
 * thread; stop() releases both. Where the device gives no EGL display, the texture is made detached
 * (API 26+) and frames are not drawn.
 */
public class LightOpenGlView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /** x, y, s, t of a quad covering the whole target */
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private final float[] texMatrix = new float[16];

    private HandlerThread glThread;
    private Handler glHandler;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;
    private EGLSurface pbuffer = EGL14.EGL_NO_SURFACE;
    private EGLSurface windowSurface = EGL14.EGL_NO_SURFACE;
    private EGLSurface encoderSurface = EGL14.EGL_NO_SURFACE;
    private int program;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int encoderWidth;
    private int encoderHeight;

    public LightOpenGlView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /** Makes the camera texture and the GL thread; returns once the texture exists. */
    public void start() {
        if (surfaceTexture != null) {
            return;
        }
        glThread = new HandlerThread("LightOpenGlView");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        runOnGlThread(this::setUpGl);
        surface = new Surface(surfaceTexture);
        Surface window = getHolder().getSurface();
        if (window != null && window.isValid()) {
            runOnGlThread(() -> windowSurface = createWindowSurface(window));
        }
    }

    /** Releases the camera texture, the attached surfaces and the GL thread. */
    public void stop() {
        if (glThread == null) {
            return;
        }
        runOnGlThread(this::tearDownGl);
        glThread.quitSafely();
        glThread = null;
        glHandler = null;
        if (surface != null) {
            surface.release();
            surface = null;
        }
        surfaceTexture = null;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public Surface getSurface() {
        return surface;
    }

    /** The size frames are drawn at on the encoder's surface. */
    public void setEncoderSize(int width, int height) {
        encoderWidth = width;
        encoderHeight = height;
    }

    /** From now on each frame is also drawn to this encoder input surface. */
    public void addMediaCodecSurface(Surface encoderInput) {
        runOnGlThread(() -> {
            releaseSurface(encoderSurface);
            encoderSurface = createWindowSurface(encoderInput);
        });
    }

    public void removeMediaCodecSurface() {
        runOnGlThread(() -> {
            releaseSurface(encoderSurface);
            encoderSurface = EGL14.EGL_NO_SURFACE;
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (surfaceTexture != null && holder.getSurface() != null) {
            runOnGlThread(() -> windowSurface = createWindowSurface(holder.getSurface()));
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The EGL surface must be gone before the window surface is.
        runOnGlThread(() -> {
            releaseSurface(windowSurface);
            windowSurface = EGL14.EGL_NO_SURFACE;
        });
    }

    private void runOnGlThread(Runnable task) {
        Handler handler = glHandler;
        if (handler == null) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void setUpGl() {
        if (!setUpEgl()) {
            // no GPU: the camera still gets a target, nothing is drawn
            tearDownGl();
            surfaceTexture = new SurfaceTexture(false);
            return;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        program = buildProgram();
        surfaceTexture = new SurfaceTexture(textures[0]);
        surfaceTexture.setOnFrameAvailableListener(texture -> drawFrame(), glHandler);
    }

    private boolean setUpEgl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == null || display == EGL14.EGL_NO_DISPLAY
                || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = EGL14.EGL_NO_DISPLAY;
            return false;
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
                || count[0] == 0 || configs[0] == null) {
            return false;
        }
        eglConfig = configs[0];
        eglContext = EGL14.eglCreateContext(display, eglConfig, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        pbuffer = EGL14.eglCreatePbufferSurface(display, eglConfig,
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        return eglContext != null && eglContext != EGL14.EGL_NO_CONTEXT && pbuffer != null
                && pbuffer != EGL14.EGL_NO_SURFACE
                && EGL14.eglMakeCurrent(display, pbuffer, pbuffer, eglContext);
    }

    private EGLSurface createWindowSurface(Surface target) {
        if (display == EGL14.EGL_NO_DISPLAY) {
            return EGL14.EGL_NO_SURFACE;
        }
        EGLSurface created = EGL14.eglCreateWindowSurface(display, eglConfig, target,
                new int[]{EGL14.EGL_NONE}, 0);
        return created != null ? created : EGL14.EGL_NO_SURFACE;
    }

    private void drawFrame() {
        if (surfaceTexture == null || display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        EGL14.eglMakeCurrent(display, pbuffer, pbuffer, eglContext);
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        if (windowSurface != EGL14.EGL_NO_SURFACE) {
            drawTo(windowSurface, getWidth(), getHeight());
            EGL14.eglSwapBuffers(display, windowSurface);
        }
        if (encoderSurface != EGL14.EGL_NO_SURFACE) {
            drawTo(encoderSurface, encoderWidth, encoderHeight);
            EGLExt.eglPresentationTimeANDROID(display, encoderSurface, surfaceTexture.getTimestamp());
            EGL14.eglSwapBuffers(display, encoderSurface);
        }
    }

    private void drawTo(EGLSurface target, int width, int height) {
        EGL14.eglMakeCurrent(display, target, target, eglContext);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private int buildProgram() {
        int built = GLES20.glCreateProgram();
        GLES20.glAttachShader(built, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(built, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(built);
        return built;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private void releaseSurface(EGLSurface eglSurface) {
        if (display != EGL14.EGL_NO_DISPLAY && eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, eglSurface);
        }
    }

    private void tearDownGl() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            releaseSurface(windowSurface);
            releaseSurface(encoderSurface);
            releaseSurface(pbuffer);
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, eglContext);
            }
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        windowSurface = encoderSurface = pbuffer = EGL14.EGL_NO_SURFACE;
    }
}
