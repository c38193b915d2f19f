/*
 * Renders a blurred copy of content drawn through a Surface into a TextureView, using a background
 * thread that owns its own EGL context. Callers draw with lockCanvas and unlockCanvas onto a
 * Surface backed by an external texture. On the first requested frame the render thread copies
 * that image into a larger pyramid texture and extends its edges. For each of twelve stages it
 * then scales the pyramid down and runs separable Gaussian passes, keeping one result texture per
 * stage. Later wake-ups only draw the texture for the current blurLevel, or a transparent frame
 * while invisible. Thread lifetime follows the SurfaceTexture callbacks: each new thread joins the
 * one it replaces before touching EGL, and a stop means setting stopped and interrupting the
 * thread's sleep.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.db.Dimens;
import app.ui.BitmapUtils;
import app.ui.DebugLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Registers itself as its own SurfaceTextureListener in the constructor, so the callbacks below
 * decide when render threads start and stop.
 */
public final class BlurTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private Activity activity;
    /**
     * Holds the canvas between lockCanvas and unlockCanvas; unlockCanvas only posts when it is
     * non-null, so the two calls must be paired on the same thread.
     */
    private Canvas canvas;
    /**
     * The current render thread; it is replaced, not reused, on each surface availability or size
     * change, and the old one is kept only as the new one's previous.
     */
    private BlurRenderThread renderThread;
    ScreenBackgroundImageView backgroundView;
    private ImageView companionImageView;
    /**
     * Index into blurStages and into the render thread's stageTextures, read by drawFrame on the
     * render thread; setBlurLevel keeps it within 0..11.
     */
    public int blurLevel = 0;
    /**
     * Starts true, so frames are drawn with a collapsed quad and come out fully transparent until
     * setBlurLevel changes the level or setInvisible(false) is called.
     */
    private boolean invisible = true;
    /**
     * Twelve stages; the render thread's stageTextures, stageFbTextures and the 25 texture ids
     * allocated in setupGl match this count, so all of them must change together.
     */
    public BlurStage[] blurStages = new BlurStage[12];

    /**
     * Only sets up layout, the stage table and the listener; no GL work happens until
     * onSurfaceTextureAvailable starts a render thread.
     */
    public BlurTextureView(Activity activity) {
        super(activity);
        this.activity = activity;
        setOpaque(false);
        // Width matches the parent; height comes from the blurViewHeight dimension resource.
        setLayoutParams(new RelativeLayout.LayoutParams(-1, getResources().getDimensionPixelSize(Dimens.blurViewHeight)));
        // Each scale is divided by the screen density, so stage pixel sizes follow dp rather than
        // raw pixels. For example, at density 3 stage 0 has scale 0.95 / 3 ≈ 0.3167, and a 1080 px
        // wide view gives a stage width of round(1080 × 0.3167) = 342.
        float d = getResources().getDisplayMetrics().density;
        // Stages 0–4 only shrink the image further and use kernel 0 (three taps) with passCount 0,
        // which is one vertical and one horizontal pass each.
        this.blurStages[0] = new BlurStage(0.95f / d, 0, 0);
        this.blurStages[1] = new BlurStage(0.65f / d, 0, 0);
        this.blurStages[2] = new BlurStage(0.475f / d, 0, 0);
        this.blurStages[3] = new BlurStage(0.35f / d, 0, 0);
        this.blurStages[4] = new BlurStage(0.275f / d, 0, 0);
        // From stage 5 on, the scale settles near 0.25 / density while programIndex picks wider
        // kernels and passCount adds extra vertical+horizontal pairs; stage 9 runs kernel 4 (seven
        // taps) three times in each direction.
        this.blurStages[5] = new BlurStage(0.25f / d, 1, 0);
        this.blurStages[6] = new BlurStage(0.25f / d, 3, 0);
        this.blurStages[7] = new BlurStage(0.25f / d, 2, 1);
        this.blurStages[8] = new BlurStage(0.25f / d, 4, 1);
        this.blurStages[9] = new BlurStage(0.25f / d, 4, 2);
        this.blurStages[10] = new BlurStage(0.2f / d, 4, 2);
        this.blurStages[11] = new BlurStage(0.175f / d, 4, 2);
        setSurfaceTextureListener(this);
    }

    // Creates an external (OES) texture used as the target of the input surface
    private static int createBlurTexture() {
        int[] textures = new int[1];
        // Runs on the render thread after initEgl has made its context current, because GL calls
        // need a current context. The external binding is reset before the new id is bound and
        // given its filtering and wrap parameters.
        GLES20.glActiveTexture(33984);
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(36197, 0);
        GLES20.glBindTexture(36197, textures[0]);
        GLES20.glTexParameterf(36197, 10241, 9729.0f);
        GLES20.glTexParameterf(36197, 10240, 9729.0f);
        GLES20.glTexParameteri(36197, 10242, 33071);
        GLES20.glTexParameteri(36197, 10243, 33071);
        return textures[0];
    }

    /**
     * Creates a fresh thread for the given SurfaceTexture and links the old one as previous, so
     * the new thread's run() joins it before creating its own EGL objects on the same texture.
     */
    private void startRenderThread(SurfaceTexture texture, int width, int height) {
        BlurRenderThread previous = this.renderThread;
        this.renderThread = new BlurRenderThread(this, texture);
        this.renderThread.previous = previous;
        this.renderThread.viewHeight2 = getResources().getDimensionPixelSize(Dimens.blurViewHeight);
        if (this.renderThread != null) {
            // Width and height are assigned before start(), so the new thread's first reads of
            // these fields see them set.
            this.renderThread.viewWidth = width;
            this.renderThread.viewHeight = height;
        }
        this.renderThread.start();
    }

    /**
     * Sets stopped before interrupting: the interrupt ends drawFrame's sleep, and the while loop
     * in run() then sees stopped and falls through to releaseEgl. The caller does not wait for the
     * thread to finish.
     */
    private void stopRenderThread() {
        if (this.renderThread != null) {
            this.renderThread.stopped = true;
            this.renderThread.interrupt();
        }
    }

    /**
     * Returns a canvas on the render thread's input Surface. It returns null when no thread
     * exists, when the Surface is not yet created (run() creates it after initEgl), or when
     * locking throws; a throw also hides the view.
     */
    public Canvas lockCanvas() {
        this.canvas = null;
        if (this.renderThread != null && this.renderThread.surface != null) {
            try {
                this.canvas = this.renderThread.surface.lockCanvas(null);
            } catch (Exception ex) {
                DebugLog.error(this, "error while rendering view to gl: " + ex);
                this.renderThread.hideView();
            }
        }
        return this.canvas;
    }

    /**
     * Posts the drawn canvas and wakes the render thread. drawRequested is set before the post and
     * the interrupt so that the woken drawFrame sees it; with a null canvas nothing is posted and
     * the thread is not woken.
     */
    public void unlockCanvas() {
        if (this.canvas != null) {
            this.renderThread.drawRequested = true;
            this.renderThread.surface.unlockCanvasAndPost(this.canvas);
            this.renderThread.interrupt();
        }
        this.canvas = null;
    }

    /**
     * The texture size changed, so the old thread is asked to stop and a new one is started with
     * the new size; the new one waits for the old one in run() before touching EGL.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        stopRenderThread();
        startRenderThread(texture, width, height);
    }

    /**
     * Accepts only 0..getMaxBlurLevel() and ignores a level equal to the current one, so
     * setBlurLevel(12) and repeating the current level both leave invisible untouched. A real
     * change makes the view visible again and interrupts the render thread so drawFrame redraws
     * with the new stage texture.
     */
    public void setBlurLevel(int level) {
        if (level >= 0 && level <= this.blurStages.length - 1 && level != this.blurLevel) {
            this.blurLevel = level;
            this.invisible = false;
            if (this.renderThread != null) {
                this.renderThread.interrupt();
            }
        }
    }

    /**
     * Keeps the source view for run(), which marks it targetReady and invalidates it once the
     * input Surface exists.
     */
    public void setSource(ScreenBackgroundImageView virtualRawView) {
        this.backgroundView = virtualRawView;
        this.backgroundView.setTarget(this);
    }

    /**
     * True from thread creation until stopped is set, whether by stopRenderThread or by a GL or
     * EGL error inside the thread.
     */
    public boolean isRendering() {
        return this.renderThread != null && !this.renderThread.stopped;
    }

    /**
     * Equals 11 with the twelve stages set in the constructor.
     */
    public int getMaxBlurLevel() {
        return this.blurStages.length - 1;
    }

    /**
     * On first availability there is no previous thread, so the new one starts EGL setup without
     * waiting.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        startRenderThread(texture, width, height);
    }

    /**
     * Stops the thread without waiting; EGL teardown happens later on the render thread in
     * releaseEgl.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        stopRenderThread();
        // Returning false tells TextureView not to release the SurfaceTexture itself after this
        // callback.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    /**
     * Owns the EGL display, context and window surface for one SurfaceTexture. run() waits for the
     * previous thread, sets up EGL and the input Surface, then loops drawFrame until stopped.
     * drawFrame builds all stage textures once in setupGl on the first requested frame and
     * afterwards only draws the selected stage to the window. All GL work stays on this thread
     * because the context is made current only here.
     */
    private static class BlurRenderThread extends Thread {
        private EGLConfig eglConfig;
        private EGLContext eglContext;
        private EGLSurface eglSurface;
        private final FloatBuffer flippedTexCoordBuffer;
        float[] flippedTexCoords;
        private GL gl;
        private int horizontalFbo;
        private int horizontalSizeUniform;
        private int[] horizontalPrograms;
        private int externalProgram;
        private int externalTexture;
        private int fillHorizontalProgram;
        /**
         * Intermediate targets, one per stage: the vertical pass writes here and the horizontal
         * pass reads from here back into stageTextures. They are deleted at the end of setupGl.
         */
        int[] stageFbTextures = new int[12];
        private int fillVerticalProgram;
        private int positionAttrib;
        float[] positionCoords;
        private final FloatBuffer positionBuffer;
        private int texCoordAttrib;
        float[] texCoords;
        private final FloatBuffer texCoordBuffer;
        private EGLDisplay eglDisplay;
        private EGL10 egl;
        private int verticalFbo;
        private int[] verticalPrograms;
        private int verticalSizeUniform;
        private int outputProgram;
        /**
         * Large texture of textureWidth × textureHeight that receives the input image in its
         * top-left region plus the edge fills; its mipmaps feed drawScaleDown.
         */
        private int pyramidTexture;
        private int readPosUniform;
        private int viewHeight;
        private int viewWidth;
        private int visibleUniform;
        SurfaceTexture surfaceTexture;
        private boolean drawRequested;
        private boolean initialized;
        int bufferOffset;
        private final SurfaceTexture inputTexture;
        int scaledWidth;
        int scaledHeight;
        Surface surface;
        /**
         * These defaults stay in use only when viewWidth exceeds 8192 or the GL maximum texture
         * size; otherwise run() replaces them with a power-of-two width and a height a quarter of
         * it.
         */
        int textureWidth = 256;
        int textureHeight = 1024;
        int viewHeight2 = 0;
        boolean stopped = false;
        final float minValue = 0.0f;
        /**
         * Six one-sided Gaussian kernels: entry 0 is the centre weight, and each later entry is
         * applied twice, once on each side. Counted that way each row sums to 1, e.g. row 0 gives
         * 0.2941 + 2 × 0.3529 ≈ 1.0. Row lengths 2, 3, 3, 4, 4, 5 give 3, 5, 5, 7, 7 and 9 taps,
         * and a stage's programIndex selects the row.
         */
        private final double[][] gaussianWeights = {new double[]{0.29411765933036804d, 0.3529411852359772d}, new double[]{0.227027028799057d, 0.31621623039245605d, 0.07027027010917664d}, new double[]{0.20064856112003326d, 0.3032022714614868d, 0.09647344797849655d}, new double[]{0.17665225267410278d, 0.28103768825531006d, 0.11117973923683167d, 0.01945645548403263d}, new double[]{0.16225287318229675d, 0.2674497961997986d, 0.12258115410804749d, 0.02884262427687645d}, new double[]{0.14958243072032928d, 0.25304362177848816d, 0.1290026307106018d, 0.0373428650200367d, 0.005819667596369982d}};
        /**
         * Offsets in texels, matching gaussianWeights row by row; entry 0 is the centre and the
         * shader builders skip it, while the rest are divided by the stage width or height inside
         * the shader.
         */
        private final double[][] gaussianOffsets = {new double[]{0.0d, 1.3333333730697632d}, new double[]{0.0d, 1.384615421295166d, 3.230769157409668d}, new double[]{0.0d, 1.4117647409439087d, 3.2941176891326904d}, new double[]{0.0d, 1.4285714626312256d, 3.3333332538604736d, 5.238095283508301d}, new double[]{0.0d, 1.440000057220459d, 3.359999895095825d, 5.28000020980835d}, new double[]{0.0d, 1.4482758045196533d, 3.379310369491577d, 5.310344696044922d, 7.241379261016846d}};
        /**
         * Final blurred result of each stage, indexed by blurLevel in drawFrame; these survive
         * setupGl while the other textures it creates are deleted.
         */
        int[] stageTextures = new int[12];
        BlurTextureView owner;
        /**
         * The thread being replaced; run() joins it and then clears the reference.
         */
        BlurRenderThread previous;

        /**
         * Runs on the UI thread and fills the three vertex buffers, so they are ready before run()
         * starts.
         */
        BlurRenderThread(BlurTextureView owner, SurfaceTexture tex) {
            this.verticalPrograms = new int[this.gaussianWeights.length];
            this.horizontalPrograms = new int[this.gaussianWeights.length];
            // Six 2D clip-space points forming two triangles that cover -1..1 on both axes, drawn
            // as six vertices by each glDrawArrays call.
            this.positionCoords = new float[]{-1.0f, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f};
            this.texCoords = new float[]{0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f};
            // Same layout as texCoords with v inverted, used only when the external texture is
            // copied into the pyramid.
            this.flippedTexCoords = new float[]{0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
            // Direct buffers in native byte order, sized at four bytes per float, because
            // glVertexAttribPointer reads them from native memory; each is rewound to position 0
            // after filling so GL reads from the start.
            this.positionBuffer = ByteBuffer.allocateDirect(this.positionCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.texCoordBuffer = ByteBuffer.allocateDirect(this.texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.flippedTexCoordBuffer = ByteBuffer.allocateDirect(this.flippedTexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.inputTexture = tex;
            this.owner = owner;
            this.positionBuffer.put(this.positionCoords);
            ((Buffer) this.positionBuffer).position(0);
            this.texCoordBuffer.put(this.texCoords);
            ((Buffer) this.texCoordBuffer).position(0);
            this.flippedTexCoordBuffer.put(this.flippedTexCoords);
            ((Buffer) this.flippedTexCoordBuffer).position(0);
        }

        // Maps the target area inside the pyramid texture to texture coordinates
        private void updateTexCoords(int targetWidth, int targetHeight, int sourceOffset) {
            // Covers the top-left targetWidth × targetHeight texels of the pyramid, since v = 1 is
            // the top row where the input was copied. Example: textureWidth 2048, textureHeight
            // 512, a 1080 × 200 target and offset 0 give u 0..0.527 and v 0.609..1.0. A non-zero
            // offset moves the top edge down; an offset of 64 gives a top v of 0.875.
            float sourceOffsetNormal = sourceOffset == 0 ? 1.0f : 1.0f - (float) sourceOffset / this.textureHeight;
            this.texCoords = new float[]{0.0f, sourceOffsetNormal - ((float) targetHeight / this.textureHeight), (float) targetWidth / this.textureWidth, sourceOffsetNormal, 0.0f, sourceOffsetNormal, 0.0f, sourceOffsetNormal - ((float) targetHeight / this.textureHeight), (float) targetWidth / this.textureWidth, sourceOffsetNormal - ((float) targetHeight / this.textureHeight), (float) targetWidth / this.textureWidth, sourceOffsetNormal};
            ((Buffer) this.texCoordBuffer).clear();
            this.texCoordBuffer.put(this.texCoords);
            ((Buffer) this.texCoordBuffer).position(0);
        }

        /**
         * Rebinds the context and surface only when something else is current; a failed bind sets
         * stopped, so the run loop ends after the current frame.
         */
        private void makeCurrent() {
            if (!this.eglContext.equals(this.egl.eglGetCurrentContext()) || !this.eglSurface.equals(this.egl.eglGetCurrentSurface(12377))) {
                if (!this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
                    this.stopped = true;
                }
            }
        }

        private void checkEglError() {
            int eglError = this.egl.eglGetError();
            // Any code other than EGL_SUCCESS hides the view on the UI thread and stops the
            // loop.
            if (eglError != EGL10.EGL_SUCCESS) {
                DebugLog.error(this, "EGL error = 0x" + Integer.toHexString(eglError));
                hideView();
                this.stopped = true;
            }
        }

        /**
         * Reads one GL error code; any non-zero code logs it, hides the view and sets stopped.
         * Setting stopped does not return from the caller, so the rest of the current method still
         * runs and only the run loop ends.
         */
        private void checkGlError(String label) {
            int error = GLES20.glGetError();
            if (error != 0) {
                DebugLog.error(this, "GL error = 0x" + Integer.toHexString(error));
                hideView();
                this.stopped = true;
            }
        }

        private int[] eglConfigAttribs() {
            return new int[]{12352, 4, 12324, 8, 12323, 8, 12322, 8, 12321, 8, 12325, 0, 12326, 0, 12344};
        }

        /**
         * Asks EGL for at most one config matching eglConfigAttribs. It returns null when the call
         * fails (logged) or no config matches, and initEgl then sets stopped.
         */
        private EGLConfig chooseConfig() {
            EGLConfig[] configs = new EGLConfig[1];
            int[] num_config = new int[1];
            if (this.egl.eglChooseConfig(this.eglDisplay, eglConfigAttribs(), configs, configs.length, num_config)) {
                if (num_config[0] > 0) {
                    EGLConfig configuration = configs[0];
                    return configuration;
                }
                return null;
            }
            DebugLog.error(this, "eglChooseConfig failed " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
            return null;
        }

        /**
         * Builds one vertical and one horizontal program per Gaussian row, all sharing the given
         * vertex shader; index i of verticalPrograms and horizontalPrograms uses row i, which
         * BlurStage.programIndex selects.
         */
        private void createBlurPrograms(int vertexShader) {
            for (int i = 0; i < this.verticalPrograms.length; i++) {
                int shader = BitmapUtils.compileFragmentShader(buildVerticalShader(this.gaussianWeights[i], this.gaussianOffsets[i]));
                this.verticalPrograms[i] = BitmapUtils.createProgram(vertexShader, shader);
                int shader2 = BitmapUtils.compileFragmentShader(buildHorizontalShader(this.gaussianWeights[i], this.gaussianOffsets[i]));
                this.horizontalPrograms[i] = BitmapUtils.createProgram(vertexShader, shader2);
            }
        }

        /**
         * One iteration of the run loop: makes the context current, builds the stage textures on
         * the first requested frame, draws the selected stage to the window once set up, checks
         * EGL, then sleeps until interrupted.
         */
        private void drawFrame() {
            makeCurrent();
            // setupGl leaves initialized false while the size is still zero, so it is retried on
            // the next wake-up. Once initialized is true this call is skipped, and the stages keep
            // what the input Surface held when they were built.
            if (this.drawRequested && !this.initialized) {
                setupGl();
            }
            if (this.drawRequested && this.initialized) {
                // Invisible collapses all six vertices to the origin, so the triangles cover no
                // pixels and only the transparent clear below reaches the window.
                if (this.owner.invisible) {
                    this.positionCoords = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                } else {
                    this.positionCoords = new float[]{-1.0f, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f};
                }
                ((Buffer) this.positionBuffer).clear();
                this.positionBuffer.put(this.positionCoords);
                ((Buffer) this.positionBuffer).position(0);
                GLES20.glVertexAttribPointer(this.positionAttrib, 2, 5126, false, 0, this.positionBuffer);
                GLES20.glEnableVertexAttribArray(this.positionAttrib);
                // Relies on the texture-coordinate state left by setupGl, where the last
                // drawVerticalPass set texCoordBuffer to the full 0..1 range, so the whole stage
                // texture is stretched over the view.
                GLES20.glBindTexture(3553, this.stageTextures[this.owner.blurLevel]);
                // Framebuffer 0 is the EGL window surface, and the viewport is the full view size
                // rather than the stage size.
                GLES20.glBindFramebuffer(36160, 0);
                GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glClear(16384);
                GLES20.glUseProgram(this.outputProgram);
                GLES20.glDrawArrays(4, 0, 6);
                // A failed swap ends the loop after this frame.
                if (!this.egl.eglSwapBuffers(this.eglDisplay, this.eglSurface)) {
                    this.stopped = true;
                }
            }
            checkEglError();
            // Sleep until interrupted by a new frame or a blur level change
            try {
                // If the interrupt arrived while the frame was being drawn, the thread's interrupt
                // flag is already set and sleep throws at once, so a wake-up request is not lost.
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
            }
        }

        /**
         * Blurs along x, reading stageFbTextures (the vertical result) and writing back into
         * stageTextures through horizontalFbo. It does not reset texture coordinates and relies on
         * drawVerticalPass having just set them to the full 0..1 range.
         */
        private void drawHorizontalPass(int stageId, BlurStage paramBlurStage) {
            GLES20.glBindTexture(3553, this.stageFbTextures[stageId]);
            GLES20.glBindFramebuffer(36160, this.horizontalFbo);
            GLES20.glViewport(0, 0, paramBlurStage.width, paramBlurStage.height);
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.stageTextures[stageId], 0);
            GLES20.glUseProgram(this.horizontalPrograms[paramBlurStage.programIndex]);
            // u_tex_width is the stage width in pixels, so shader offsets are in texels; for
            // example an offset of 1.3846 at width 342 becomes 1.3846 / 342 ≈ 0.00405.
            GLES20.glUniform1f(this.horizontalSizeUniform, paramBlurStage.width);
            GLES20.glDrawArrays(4, 0, 6);
        }

        /**
         * Fills the region to the right of the copied image, from x = viewWidth to textureWidth
         * across the same rows, by sampling one fixed column of the external texture for every
         * pixel. It must run while the pyramid is attached to the bound framebuffer and the
         * external texture is bound, as set up just before in setupGl.
         */
        private void fillHorizontalVoid() {
            GLES20.glViewport(this.viewWidth, this.textureHeight - this.viewHeight, this.textureWidth - this.viewWidth, this.viewHeight);
            checkGlError("setup HorizVoidFill 1");
            GLES20.glUseProgram(this.fillHorizontalProgram);
            checkGlError("setup HorizVoidFill 2");
            // 1 − 1/(2 · viewWidth) is the centre of the last texel column; for a width of 1080
            // that is 1 − 1/2160 ≈ 0.99954.
            GLES20.glUniform1f(this.readPosUniform, 1.0f - (1.0f / this.viewWidth / 2.0f));
            checkGlError("setup HorizVoidFill 3");
            GLES20.glDrawArrays(4, 0, 6);
            checkGlError("setup HorizVoidFill 4");
        }

        /**
         * Regenerates the pyramid mipmaps, then draws the view-sized region of the pyramid into
         * stageTextures[stageId] at the stage's size through horizontalFbo, using the plain
         * outputProgram.
         */
        private void drawScaleDown(int stageId, BlurStage paramBlurStage) {
            // Same values as paramBlurStage.width and height; after the last stage they hold the
            // stage 11 size that captureFrame reads.
            this.scaledWidth = Math.round(this.viewWidth * paramBlurStage.scale);
            this.scaledHeight = Math.round(this.viewHeight * paramBlurStage.scale);
            // Selects only the top-left viewWidth × viewHeight part of the pyramid, so the edge
            // fills are not squeezed into the stage.
            updateTexCoords(this.viewWidth, this.viewHeight, 0);
            checkGlError("drawScaleDown 1");
            GLES20.glVertexAttribPointer(this.texCoordAttrib, 2, 5126, false, 0, this.texCoordBuffer);
            checkGlError("drawScaleDown 2");
            GLES20.glEnableVertexAttribArray(this.texCoordAttrib);
            checkGlError("drawScaleDown 3");
            GLES20.glBindTexture(3553, this.pyramidTexture);
            checkGlError("drawScaleDown 4");
            GLES20.glGenerateMipmap(3553);
            checkGlError("drawScaleDown 5");
            GLES20.glBindFramebuffer(36160, this.horizontalFbo);
            checkGlError("drawScaleDown 6");
            GLES20.glViewport(0, 0, paramBlurStage.width, paramBlurStage.height);
            checkGlError("drawScaleDown 7");
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.stageTextures[stageId], 0);
            checkGlError("drawScaleDown 8");
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            checkGlError("drawScaleDown 9");
            GLES20.glClear(16384);
            checkGlError("drawScaleDown 10");
            GLES20.glUseProgram(this.outputProgram);
            checkGlError("drawScaleDown 11");
            GLES20.glDrawArrays(4, 0, 6);
            checkGlError("drawScaleDown 12");
        }

        /**
         * Resets texture coordinates to the full 0..1 range, because drawScaleDown left them
         * covering only part of the pyramid. It then blurs along y from stageTextures[stageId]
         * into stageFbTextures[stageId] through verticalFbo.
         */
        private void drawVerticalPass(int stageId, BlurStage paramBlurStage) {
            this.texCoords = new float[]{0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f};
            ((Buffer) this.texCoordBuffer).clear();
            this.texCoordBuffer.put(this.texCoords);
            ((Buffer) this.texCoordBuffer).position(0);
            GLES20.glVertexAttribPointer(this.texCoordAttrib, 2, 5126, false, 0, this.texCoordBuffer);
            GLES20.glEnableVertexAttribArray(this.texCoordAttrib);
            GLES20.glBindTexture(3553, this.stageTextures[stageId]);
            GLES20.glBindFramebuffer(36160, this.verticalFbo);
            GLES20.glViewport(0, 0, paramBlurStage.width, paramBlurStage.height);
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.stageFbTextures[stageId], 0);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(16384);
            GLES20.glUseProgram(this.verticalPrograms[paramBlurStage.programIndex]);
            // u_tex_height is the stage height, so shader offsets are in texels.
            GLES20.glUniform1f(this.verticalSizeUniform, paramBlurStage.height);
            GLES20.glDrawArrays(4, 0, 6);
        }

        /**
         * Fills the rows below the copied image, from y = 0 to textureHeight − viewHeight and x =
         * 0 to viewWidth, with one fixed row of the external texture. textureHeight − viewHeight
         * is non-negative only when viewHeight does not exceed textureHeight.
         */
        private void fillVerticalVoid() {
            GLES20.glViewport(0, 0, this.viewWidth, this.textureHeight - this.viewHeight);
            checkGlError("setup VertVoidFill 1");
            GLES20.glUseProgram(this.fillVerticalProgram);
            checkGlError("setup VertVoidFill 2");
            // 1 − 1/(2 · viewHeight) is the centre of the texel row nearest v = 1; for viewHeight
            // 200 that is 0.9975.
            GLES20.glUniform1f(this.readPosUniform, 1.0f - (1.0f / this.viewHeight / 2.0f));
            checkGlError("setup VertVoidFill 3");
            GLES20.glDrawArrays(4, 0, 6);
            checkGlError("setup VertVoidFill 4");
        }

        /**
         * Runs on the render thread after the loop. It unbinds the context before destroying it
         * and the window surface, terminates the display, and then releases the input Surface and
         * SurfaceTexture on the UI thread.
         */
        private void releaseEgl() {
            this.egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            this.egl.eglDestroyContext(this.eglDisplay, this.eglContext);
            this.egl.eglDestroySurface(this.eglDisplay, this.eglSurface);
            this.egl.eglTerminate(this.eglDisplay);
            this.owner.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BlurRenderThread.this.releaseSurfaces();
                }
            });
        }

        /**
         * Releases and clears both fields; a second call finds them null and does nothing. On a
         * fresh thread, when run() calls it at start, both are already null.
         */
        public void releaseSurfaces() {
            if (this.surface != null) {
                this.surface.release();
            }
            if (this.surfaceTexture != null) {
                this.surfaceTexture.release();
            }
            this.surface = null;
            this.surfaceTexture = null;
        }

        /**
         * Generates a horizontal blur fragment shader from one kernel row: the centre sample with
         * weights[0], then for each later entry a pair of samples at ±offset / u_tex_width with
         * weights[i]. The first pair declares the float offset variable and later pairs reassign
         * it. Row 0 (two entries) yields three samples: the centre × 0.2941 and ±1.3333 texels ×
         * 0.3529 each.
         */
        private String buildHorizontalShader(double[] weights, double[] offsets) {
            String shader = "precision highp float;\n\nuniform sampler2D image;\nuniform float u_tex_width;\nvarying vec2 v_UV;\n\nvoid main()\n{\n    vec4 color = texture2D(image, v_UV) * " + formatDouble(weights[0]) + ";\n";
            for (int i = 1; i < weights.length; i++) {
                if (i == 1) {
                    shader = shader + "\n    float offset = " + formatDouble(offsets[i]) + " / u_tex_width;\n\n";
                } else {
                    shader = shader + "\n    offset = " + formatDouble(offsets[i]) + " / u_tex_width;\n\n";
                }
                shader = shader + "\n    color += texture2D(image, v_UV + vec2(offset, 0.0)) * " + formatDouble(weights[i]) + ";\n" + "    color += texture2D(image, v_UV - vec2(offset, 0.0)) * " + formatDouble(weights[i]) + ";\n";
            }
            return shader + "\n    gl_FragColor = vec4(color.rgb, 1.0);\n}";
        }

        /**
         * Vertical counterpart of buildHorizontalShader, offsetting v instead of u and dividing by
         * u_tex_height.
         */
        private String buildVerticalShader(double[] weights, double[] offsets) {
            String shader = "precision highp float;\n\nuniform sampler2D image;\nuniform float u_tex_height;\nvarying vec2 v_UV;\nvoid main()\n{\n    vec4 color = texture2D(image, v_UV) * " + formatDouble(weights[0]) + ";\n";
            for (int i = 1; i < weights.length; i++) {
                if (i == 1) {
                    shader = shader + "\n    float offset = " + formatDouble(offsets[i]) + " / u_tex_height;\n\n";
                } else {
                    shader = shader + "\n    offset = " + formatDouble(offsets[i]) + " / u_tex_height;\n\n";
                }
                shader = shader + "    color += texture2D(image, v_UV + vec2(0.0, offset)) * " + formatDouble(weights[i]) + ";\n" + "    color += texture2D(image, v_UV - vec2(0.0, offset)) * " + formatDouble(weights[i]) + ";\n";
            }
            return shader + "\n    gl_FragColor = vec4(color.rgb, 1.0);\n}";
        }

        /**
         * Gets the default display, initialises it, picks a config, creates a context and a window
         * surface on the SurfaceTexture given to the constructor, and makes them current. Failures
         * set stopped but do not return, so the later steps still run; the run loop then does not
         * execute.
         */
        private void initEgl() {
            this.egl = (EGL10) EGLContext.getEGL();
            this.eglDisplay = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (this.eglDisplay == EGL10.EGL_NO_DISPLAY) {
                this.stopped = true;
            }
            if (!this.egl.eglInitialize(this.eglDisplay, new int[2])) {
                this.stopped = true;
            }
            this.eglConfig = chooseConfig();
            if (this.eglConfig == null) {
                this.stopped = true;
            }
            this.eglContext = createContext(this.egl, this.eglDisplay, this.eglConfig);
            this.eglSurface = this.egl.eglCreateWindowSurface(this.eglDisplay, this.eglConfig, this.inputTexture, null);
            if (this.eglSurface == null || this.eglSurface == EGL10.EGL_NO_SURFACE) {
                int eglError = this.egl.eglGetError();
                // For this error only a log line is written; stopped is not set, and the method
                // returns before eglMakeCurrent and the GL lookup.
                if (eglError == 12299) {
                    DebugLog.error(this, "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
                    return;
                }
                DebugLog.error(this, "createWindowSurface failed " + GLUtils.getEGLErrorString(eglError));
                hideView();
                this.stopped = true;
            }
            if (!this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
                DebugLog.error(this, "eglMakeCurrent failed " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
                hideView();
                this.stopped = true;
            }
            this.gl = this.eglContext.getGL();
        }

        /**
         * Runs on the first requested frame with a non-zero size. It allocates textures and
         * framebuffers, compiles all programs, copies the latest input frame into the pyramid with
         * edge fills, then computes every stage's blurred texture. Only stageTextures survive, and
         * drawFrame then just picks one by blurLevel.
         */
        private void setupGl() {
            // Returns before allocating anything, so initialized stays false and drawFrame retries
            // later.
            if (this.viewWidth == 0 || this.viewHeight == 0) {
                return;
            }
            // Id layout: 0 is the pyramid, 1..12 are stageTextures and 13..24 are stageFbTextures,
            // which makes 1 + 2 × 12 = 25.
            int[] textures = new int[25];
            GLES20.glGenTextures(textures.length, textures, 0);
            checkGlError("setup 2.0");
            this.pyramidTexture = textures[0];
            int i = 0;
            while (true) {
                if (i >= this.owner.blurStages.length) {
                    break;
                }
                BlurStage paramBlurStage = this.owner.blurStages[i];
                // Stage sizes come from the view size at setup time; a scale of 0.3167 on a 1080 ×
                // 200 view gives 342 × 63.
                paramBlurStage.width = Math.round(this.viewWidth * paramBlurStage.scale);
                paramBlurStage.height = Math.round(this.viewHeight * paramBlurStage.scale);
                this.stageTextures[i] = textures[i + 1];
                GLES20.glBindTexture(3553, this.stageTextures[i]);
                GLES20.glTexParameteri(3553, 10241, 9729);
                GLES20.glTexParameteri(3553, 10240, 9729);
                GLES20.glTexParameteri(3553, 10242, 33071);
                GLES20.glTexParameteri(3553, 10243, 33071);
                // Both stage textures are allocated at the stage size with no initial data and
                // left unbound.
                GLES20.glTexImage2D(3553, 0, 6407, paramBlurStage.width, paramBlurStage.height, 0, 6407, 5121, null);
                GLES20.glBindTexture(3553, 0);
                this.stageFbTextures[i] = textures[i + 13];
                GLES20.glBindTexture(3553, this.stageFbTextures[i]);
                GLES20.glTexParameteri(3553, 10241, 9729);
                GLES20.glTexParameteri(3553, 10240, 9729);
                GLES20.glTexParameteri(3553, 10242, 33071);
                GLES20.glTexParameteri(3553, 10243, 33071);
                GLES20.glTexImage2D(3553, 0, 6407, paramBlurStage.width, paramBlurStage.height, 0, 6407, 5121, null);
                GLES20.glBindTexture(3553, 0);
                i++;
            }
            checkGlError("setup 2.1");
            try {
                GLES20.glBindTexture(3553, this.pyramidTexture);
                GLES20.glTexParameteri(3553, 10241, 9987);
                GLES20.glTexParameteri(3553, 10240, 9729);
                GLES20.glTexParameteri(3553, 10242, 33071);
                GLES20.glTexParameteri(3553, 10243, 33071);
                // Allocated at textureWidth × textureHeight with no data; an exception here is
                // ignored, and checkGlError below reports failures on the GL side.
                GLES20.glTexImage2D(3553, 0, 6407, this.textureWidth, this.textureHeight, 0, 6407, 5121, null);
                GLES20.glBindTexture(3553, 0);
            } catch (Exception ignore) {
            }
            checkGlError("setup 2.2");
            // Two framebuffers: verticalFbo is used for the copy into the pyramid and for vertical
            // passes, horizontalFbo for scale-downs and horizontal passes; a texture is attached
            // to them for each draw.
            int[] fbs = new int[2];
            GLES20.glGenFramebuffers(2, fbs, 0);
            checkGlError("setup 2.3");
            this.verticalFbo = fbs[0];
            this.horizontalFbo = fbs[1];
            // One vertex shader shared by every program; it passes a_Position straight through and
            // hands the texture coordinates to the fragment stage.
            int vertexShader = BitmapUtils.compileVertexShader("attribute vec4 a_Position;\nattribute vec2 a_TextureCoordinates;\nvarying vec2 v_UV;\n\nvoid main()\n{\n    v_UV = a_TextureCoordinates;\n    gl_Position = a_Position;\n}");
            checkGlError("setup 3.0");
            createBlurPrograms(vertexShader);
            checkGlError("setup 3.1");
            this.verticalSizeUniform = GLES20.glGetUniformLocation(this.verticalPrograms[0], "u_tex_height");
            checkGlError("setup 3.2");
            this.horizontalSizeUniform = GLES20.glGetUniformLocation(this.horizontalPrograms[0], "u_tex_width");
            checkGlError("setup 3.3");
            int fragmentShader = BitmapUtils.compileFragmentShader("#extension GL_OES_EGL_image_external : require\n\nprecision highp float;\n\nuniform samplerExternalOES u_Image;\nvarying vec2 v_UV;\nvoid main()\n{\n    vec4 c = texture2D(u_Image, v_UV);\n    gl_FragColor = vec4(c.rgb, 1.0);\n}");
            checkGlError("setup 3.4");
            this.externalProgram = BitmapUtils.createProgram(vertexShader, fragmentShader);
            checkGlError("setup 3.5");
            int fragmentShader2 = BitmapUtils.compileFragmentShader("precision highp float;\n\nuniform sampler2D image;\nvarying vec2 v_UV;\nvoid main()\n{\n    vec4 c = texture2D(image, v_UV);\n    gl_FragColor = vec4(c.rgb, 1.0);\n}");
            checkGlError("setup 3.6");
            this.outputProgram = BitmapUtils.createProgram(vertexShader, fragmentShader2);
            checkGlError("setup 3.7");
            int fragmentShader3 = BitmapUtils.compileFragmentShader("#extension GL_OES_EGL_image_external : require\n\nprecision highp float;\n\nuniform samplerExternalOES image;\nvarying vec2 v_UV;\nuniform float u_readpos;\nvoid main()\n{\n    vec2 coords = vec2(v_UV.x, u_readpos);\n    vec4 c = texture2D(image, coords);\n    gl_FragColor = vec4(c.rgb, 1.0);\n}");
            checkGlError("setup 3.8");
            this.fillVerticalProgram = BitmapUtils.createProgram(vertexShader, fragmentShader3);
            checkGlError("setup 3.9");
            int fragmentShader4 = BitmapUtils.compileFragmentShader("#extension GL_OES_EGL_image_external : require\n\nprecision highp float;\n\nuniform samplerExternalOES image;\nvarying vec2 v_UV;\nuniform float u_readpos;\nvoid main()\n{\n    vec2 coords = vec2(u_readpos, v_UV.y);\n    vec4 c = texture2D(image, coords);\n    gl_FragColor = vec4(c.rgb, 1.0);\n}");
            checkGlError("setup 4.0");
            this.fillHorizontalProgram = BitmapUtils.createProgram(vertexShader, fragmentShader4);
            checkGlError("setup 4.1");
            this.positionAttrib = GLES20.glGetAttribLocation(this.verticalPrograms[1], "a_Position");
            checkGlError("setup 4.2");
            this.texCoordAttrib = GLES20.glGetAttribLocation(this.verticalPrograms[1], "a_TextureCoordinates");
            checkGlError("setup 4.3");
            GLES20.glVertexAttribPointer(this.positionAttrib, 2, 5126, false, 0, this.positionBuffer);
            checkGlError("setup 4.4");
            GLES20.glEnableVertexAttribArray(this.positionAttrib);
            checkGlError("setup 4.5");
            this.readPosUniform = GLES20.glGetUniformLocation(this.fillVerticalProgram, "u_readpos");
            checkGlError("setup 4.6");
            this.positionAttrib = GLES20.glGetAttribLocation(this.externalProgram, "a_Position");
            checkGlError("setup 4.7");
            this.visibleUniform = GLES20.glGetUniformLocation(this.outputProgram, "u_visible");
            checkGlError("setup 4.8");
            GLES20.glVertexAttribPointer(this.positionAttrib, 2, 5126, false, 0, this.positionBuffer);
            checkGlError("setup 4.9");
            GLES20.glEnableVertexAttribArray(this.positionAttrib);
            checkGlError("setup 5.0");
            // Latches the newest frame posted to the input Surface into externalTexture. Any
            // exception, including one from a null surfaceTexture, is swallowed, and setup
            // continues with whatever the texture holds.
            try {
                synchronized (this) {
                    this.surfaceTexture.updateTexImage();
                }
            } catch (Exception ignore2) {
            }
            makeCurrent();
            // The copy into the pyramid uses the v-flipped coordinates.
            GLES20.glVertexAttribPointer(this.texCoordAttrib, 2, 5126, false, 0, this.flippedTexCoordBuffer);
            checkGlError("setup 6.0");
            GLES20.glEnableVertexAttribArray(this.texCoordAttrib);
            checkGlError("setup 6.1");
            GLES20.glBindTexture(36197, this.externalTexture);
            checkGlError("setup 6.2");
            GLES20.glActiveTexture(33984);
            checkGlError("setup 6.3");
            GLES20.glBindFramebuffer(36160, this.verticalFbo);
            checkGlError("setup 6.4");
            // The input is drawn into the top viewHeight rows and the left viewWidth columns of
            // the pyramid; textureHeight 512 and viewHeight 200 put it at rows 312..511.
            GLES20.glViewport(0, this.textureHeight - this.viewHeight, this.viewWidth, this.viewHeight);
            checkGlError("setup 6.5");
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.pyramidTexture, 0);
            checkGlError("setup 6.6");
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            checkGlError("setup 6.7");
            GLES20.glClear(16384);
            checkGlError("setup 6.8");
            GLES20.glUseProgram(this.externalProgram);
            checkGlError("setup 6.9");
            GLES20.glDrawArrays(4, 0, 6);
            checkGlError("setup 7.0");
            // Both fills draw with the external texture and the pyramid framebuffer still bound
            // from the copy above, so they must stay right after it.
            fillHorizontalVoid();
            fillVerticalVoid();
            int i2 = 0;
            while (true) {
                if (i2 >= this.owner.blurStages.length) {
                    break;
                }
                BlurStage paramBlurStage2 = this.owner.blurStages[i2];
                this.bufferOffset = (paramBlurStage2.programIndex + 1) * 4;
                // Each stage starts again from the pyramid rather than from the previous stage, so
                // stage sizes and kernels do not depend on each other.
                drawScaleDown(i2, paramBlurStage2);
                checkGlError("setup 9.0");
                drawVerticalPass(i2, paramBlurStage2);
                drawHorizontalPass(i2, paramBlurStage2);
                // One vertical+horizontal pair always runs, plus passCount more; stage 11 (kernel
                // 4, passCount 2) runs three pairs.
                for (int i3 = 0; i3 < paramBlurStage2.passCount; i3++) {
                    drawVerticalPass(i2, paramBlurStage2);
                    drawHorizontalPass(i2, paramBlurStage2);
                }
                i2++;
            }
            // Called while horizontalFbo still holds the last stage's texture, so the capture is
            // the stage 11 result at scaledWidth × scaledHeight.
            captureFrame();
            // Frees the intermediate targets, the pyramid (textures[0]) and the external texture;
            // stageTextures are kept for drawFrame.
            GLES20.glDeleteTextures(12, this.stageFbTextures, 0);
            GLES20.glDeleteTextures(1, textures, 0);
            GLES20.glDeleteTextures(1, new int[]{this.externalTexture}, 0);
            GLES20.glFlush();
            // From here on drawFrame only draws stageTextures[blurLevel]; setupGl does not run
            // again on this thread.
            this.initialized = true;
        }

        /**
         * Reads the currently bound framebuffer into a Bitmap and hands it to the companion
         * ImageView, when one is set.
         */
        private void captureFrame() {
            if (this.owner.companionImageView == null) {
                return;
            }
            // Example: density 3 on a 1080 × 200 view gives a stage 11 scale of about 0.0583 and a
            // 63 × 12 capture, so 756 pixels and a 3024-byte buffer.
            int size = this.scaledWidth * this.scaledHeight;
            ByteBuffer buffer = ByteBuffer.allocateDirect(size * 4);
            buffer.order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, this.scaledWidth, this.scaledHeight, 6408, 5121, buffer);
            int[] ia = new int[size];
            buffer.asIntBuffer().get(ia);
            // Swap red and blue channels
            for (int i = 0; i < size; i++) {
                // The mask keeps bits 8–15 and 24–31 in place while bits 0–7 and 16–23 trade
                // places.
                ia[i] = (((ia[i] & 255) << 16) | (ia[i] & (-16711936))) | ((16711680 & ia[i]) >> 16);
            }
            // setPixels below starts at the last row (offset size − scaledWidth, e.g. 756 − 63 =
            // 693) with a stride of −scaledWidth, because glReadPixels returns the bottom row
            // first.
            final Bitmap bitmap = Bitmap.createBitmap(this.scaledWidth, this.scaledHeight, Bitmap.Config.ARGB_8888);
            // Rows are written bottom-up to flip the GL image vertically
            bitmap.setPixels(ia, size - this.scaledWidth, -this.scaledWidth, 0, 0, this.scaledWidth, this.scaledHeight);
            // The ImageView must be updated on the UI thread; the bitmap is final so the Runnable
            // can capture it.
            this.owner.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BlurRenderThread.this.owner.companionImageView.setImageBitmap(bitmap);
                }
            });
        }

        /**
         * Creates a context for the chosen config that shares no objects with another context.
         */
        EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
            EGLContext context;
            int[] attrib_list = {12440, 2, 12344};
            context = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            return context;
        }

        /**
         * Thread body: waits for the previous thread, sets up EGL, sizes the pyramid, creates the
         * input Surface, signals the source view, loops drawFrame until stopped, and then tears
         * EGL down.
         */
        @Override
        public void run() {
            setName("BlurredTitleBarView");
            // Joins in a loop because an interrupt, such as one from setBlurLevel, ends join
            // early; this way this thread's EGL setup starts only after the previous thread has
            // left run().
            while (this.previous != null && this.previous.isAlive()) {
                try {
                    this.previous.join();
                } catch (InterruptedException e) {
                }
            }
            this.previous = null;
            initEgl();
            checkGlError("setup 1.0");
            int[] maxTextureSize = new int[1];
            GLES20.glGetIntegerv(3379, maxTextureSize, 0);
            checkGlError("setup 1.1");
            // Picks the smallest power-of-two width from 256 to 8192 that holds viewWidth, as long
            // as viewWidth is within the GL maximum texture size, with a height a quarter of it;
            // viewWidth 1080 and a maximum of 4096 give 2048 × 512.
            if (this.viewWidth <= maxTextureSize[0] && this.viewWidth <= 256) {
                this.textureWidth = 256;
                this.textureHeight = 64;
            } else if (this.viewWidth <= maxTextureSize[0] && this.viewWidth <= 512) {
                this.textureWidth = 512;
                this.textureHeight = 128;
            } else if (this.viewWidth <= maxTextureSize[0] && this.viewWidth <= 1024) {
                this.textureWidth = 1024;
                this.textureHeight = 256;
            } else if (this.viewWidth <= maxTextureSize[0] && this.viewWidth <= 2048) {
                this.textureWidth = 2048;
                this.textureHeight = 512;
            } else if (this.viewWidth <= maxTextureSize[0] && this.viewWidth <= 4096) {
                this.textureWidth = 4096;
                this.textureHeight = 1024;
            } else if (this.viewWidth <= maxTextureSize[0] && this.viewWidth <= 8192) {
                this.textureWidth = 8192;
                this.textureHeight = 2048;
            }
            releaseSurfaces();
            this.externalTexture = BlurTextureView.createBlurTexture();
            // A zero id means no texture was generated, and then no input Surface exists, so
            // lockCanvas keeps returning null.
            if (this.externalTexture > 0) {
                this.surfaceTexture = new SurfaceTexture(this.externalTexture);
                // The buffer size matches the view, so the copy in setupGl maps the input
                // one-to-one onto a viewWidth × viewHeight viewport.
                this.surfaceTexture.setDefaultBufferSize(this.viewWidth, this.viewHeight);
                this.surface = new Surface(this.surfaceTexture);
            }
            checkGlError("setup 1.2");
            // Marks the source view ready and posts an invalidate to the UI thread, now that the
            // Surface exists. The owner and backgroundView are checked again inside because
            // setSource can change backgroundView before the post runs.
            if (this.owner.backgroundView != null) {
                this.owner.backgroundView.targetReady = true;
                this.owner.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (BlurRenderThread.this.owner != null && BlurRenderThread.this.owner.backgroundView != null) {
                            BlurRenderThread.this.owner.backgroundView.invalidate();
                        }
                    }
                });
            }
            // Each drawFrame call ends asleep until interrupted, so this loop only turns when
            // something interrupts the thread or the sleep throws at once.
            while (!this.stopped) {
                drawFrame();
            }
            // Reached once stopped is set, whether by stopRenderThread or by an error.
            releaseEgl();
        }

        /**
         * Locale.US forces a '.' decimal separator, since a comma from another locale would
         * produce invalid GLSL; sixteen decimals keep the kernel values well beyond float
         * precision.
         */
        private String formatDouble(double val) {
            return String.format(Locale.US, "%.16f", Double.valueOf(val));
        }

        /**
         * Posts to the view's handler so setVisibility runs on the UI thread; the render thread
         * calls this on errors.
         */
        private void hideView() {
            this.owner.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    BlurRenderThread.this.owner.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Per-level settings: scale and kernel choice come from the constructor, while width and
     * height are filled in by setupGl from the view size.
     */
    public class BlurStage {
        float scale;
        int height;
        int width;
        int programIndex;
        /**
         * Extra vertical+horizontal pairs after the first one.
         */
        int passCount;

        public BlurStage(float scale, int programIndex, int passCount) {
            this.scale = scale;
            this.programIndex = programIndex;
            this.passCount = passCount;
        }
    }

    /**
     * When set, captureFrame in setupGl sends it a bitmap of the last, smallest stage.
     */
    public void setCompanionImageView(ImageView companionImageView) {
        this.companionImageView = companionImageView;
    }

    /**
     * Unlike setBlurLevel, this does not interrupt the render thread, so the change shows on its
     * next wake-up.
     */
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }
}
