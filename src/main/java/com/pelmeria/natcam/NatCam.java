/*
 * Camera frames arrive through the preview callback, which converts them to rotated RGBA in the
 * shared rgbaBuffer and fires the render trigger. onRender, running on the render context's
 * thread, uploads that buffer into a GL texture and reports it to the delegate. stateFence guards
 * the camera, orientation and firstFrame state; frameFence guards the buffer's contents and
 * replacement. Photos take a separate path into a fresh buffer and native memory. The orientation
 * must be set before the first frame arrives, since both callbacks and onRender dereference it.
 */
package com.pelmeria.natcam;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.opengl.GLES20;
import android.os.Build;
import android.renderscript.Allocation;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.pelmeria.natrender.GLBlitEncoder;
import com.pelmeria.natrender.GLRenderContext;
import com.pelmeria.natrender.RenderContextDelegate;
import com.pelmeria.natrender.RenderDispatch;
import com.pelmeria.natrender.RenderTrigger;
import com.pelmeria.natrender.Unmanaged;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Handles camera setup and preview, rendering, capture, orientation, and permissions
 */
public class NatCam implements RenderContextDelegate {

    //Members
    private final ImageConverter converter;
    /**
     * Receives onStart, onFrame and onPhoto.
     */
    private final NatCamDelegate delegate;
    /**
     * Shared with the render context built in the constructor; the preview callback fires it after
     * each converted frame.
     */
    private final RenderTrigger renderTrigger;
    private GLRenderContext previewRenderer;
    private DeviceCamera activeCamera;
    private Orientation orientation;
    /**
     * Stays 0 until the first render that sees firstFrame; after that the same texture is reused.
     */
    private int previewTexture;
    /**
     * Set on preview start and on orientation change, so the next render reallocates texture
     * storage at the current size and emits onStart.
     */
    private boolean firstFrame;
    private final Object frameFence = new Object();
    private final Object stateFence = new Object();
    private ByteBuffer rgbaBuffer;

    //Callback handlers
    private final Allocation.OnBufferAvailableListener previewCallback = new Allocation.OnBufferAvailableListener() {
        @Override
        public void onBufferAvailable (Allocation allocation) {
            // Latches the newest camera frame into the allocation before it is read.
            allocation.ioReceive();
            final int previewRotation;
            final boolean flip;
            // Rotation and flip are read together under stateFence so one frame uses consistent
            // values; flip is true for back-facing cameras.
            synchronized (stateFence) {
                previewRotation = orientation.previewRotation(activeCamera.isFrontFacing());
                flip = !activeCamera.isFrontFacing();
            }
            synchronized (frameFence) {
                // Four bytes per RGBA pixel; for example, 640x480 gives 1,228,800. Rotation swaps
                // the axes but keeps the product.
                final int capacity = allocation.getType().getX() * allocation.getType().getY() * 4;
                // The buffer is replaced only on a size change, and under frameFence, so readers
                // never see a half-replaced buffer.
                if (rgbaBuffer == null || rgbaBuffer.capacity() != capacity)
                    rgbaBuffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
            }
            // frameFence is passed as the lock so the converter's write excludes onRender and
            // captureFrame.
            converter.convertToRGBA(allocation, rgbaBuffer, previewRotation, flip, frameFence);
            renderTrigger.trigger();
        }
    };
    private final Allocation.OnBufferAvailableListener photoCallback = new Allocation.OnBufferAvailableListener() {
        @Override
        public void onBufferAvailable (Allocation allocation) {
            allocation.ioReceive();
            final int photoRotation;
            final boolean flip;
            synchronized (stateFence) {
                photoRotation = orientation.photoRotation(activeCamera.isFrontFacing());
                flip = !activeCamera.isFrontFacing();
            }
            // A fresh buffer per photo keeps photo conversion away from the preview buffer, so no
            // lock is needed.
            final ByteBuffer rgba = ByteBuffer.allocateDirect(allocation.getType().getX() * allocation.getType().getY() * 4).order(ByteOrder.nativeOrder());
            converter.convertToRGBA(allocation, rgba, photoRotation, flip, null);
            // The pixels are copied to native memory, which is freed as soon as onPhoto returns,
            // so the delegate must copy anything it keeps.
            final long pixelBuffer = Unmanaged.memcpy(Unmanaged.malloc(rgba.capacity()), Unmanaged.baseAddress(rgba), rgba.capacity());
            // Odd rotations swap the axes; for example, a 1920x1080 frame at rotation 1 reports
            // 1080x1920.
            final int width = (photoRotation % 2 == 1) ? allocation.getType().getY() : allocation.getType().getX();
            final int height = (photoRotation % 2 == 1) ? allocation.getType().getX() : allocation.getType().getY();
            delegate.onPhoto(pixelBuffer, rgba.capacity(), width, height);
            Unmanaged.free(pixelBuffer);
        }
    };

    /**
     * Construct a NatCam instance
     * @param delegate Frame callbacks
     * @param dispatcher Rendering dispatch
     */
    public NatCam (final NatCamDelegate delegate, final RenderDispatch dispatcher) {
        this.delegate = delegate;
        converter = new ImageConverter();
        renderTrigger = new RenderTrigger();
        // The render context is created and started on the dispatcher's thread, with this object
        // as its delegate.
        dispatcher.dispatch(new Runnable() {
            @Override
            public void run () {
                previewRenderer = new GLRenderContext(dispatcher.getContext(), 128, 128, renderTrigger);
                previewRenderer.start(NatCam.this);
            }
        });
    }

    /**
     * Check whether the camera is currently running
     * @return `true` when the camera is running, `false` otherwise
     */
    public boolean isRunning () {
        synchronized (stateFence) {
            return activeCamera != null;
        }
    }

    /**
     * Start the camera preview, stopping any running preview first.
     * @param camera Camera instance
     */
    public void startPreview (DeviceCamera camera) {
        // Any running camera is stopped before the new one is installed.
        if (isRunning()) stopPreview();
        synchronized (stateFence) {
            activeCamera = camera;
            firstFrame = true;
        }
        // The camera is started outside the lock, after firstFrame is armed.
        camera.startPreview(previewCallback);
    }

    /**
     * Stop the camera preview
     */
    public void stopPreview () {
        // The camera is stopped before the reference is cleared, so later renders see null and
        // return early.
        activeCamera.stopPreview();
        synchronized (stateFence) {
            activeCamera = null;
        }
    }

    /**
     * Copy the current preview frame
     * @param pixelBuffer Pinned pixel buffer to write frame into
     */
    public void captureFrame (long pixelBuffer) {
        synchronized (frameFence) {
            // Copies the whole current buffer; pixelBuffer must hold at least its capacity, and a
            // preview frame must already have arrived.
            Unmanaged.memcpy(pixelBuffer, Unmanaged.baseAddress(rgbaBuffer), rgbaBuffer.capacity());
        }
    }

    /**
     * Take a photo and emit the photo callback
     */
    public void capturePhoto () {
        activeCamera.capturePhoto(photoCallback);
    }

    /**
     * Query the number of cameras on the device
     * @return Number of cameras
     */
    public int cameraCount () {
        final CameraManager manager = (CameraManager)UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Counts the camera IDs; returns 0 if the camera service throws.
            return manager.getCameraIdList().length;
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Cannot determine number of cameras on device", ex);
            return 0;
        }
    }

    /**
     * Receive a device orientation change notification
     * @param intOrientation Orientation, represented as an integer
     */
    private void onOrient (int intOrientation) {
        synchronized (stateFence) {
            // Arming firstFrame makes the next render reallocate the texture with the new,
            // possibly swapped, size.
            orientation = Orientation.fromInt(intOrientation);
            firstFrame = true;
        }
    }

    /**
     * Check whether the app has the camera permission.
     * Below Android M, this is always true.
     * @return Whether the device runs below Android M, OR the camera permission is granted
     */
    public boolean hasPermissions () {
        final int targetSDK;
        try {
            targetSDK = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("Unity", "NatCam Error: Unable to check for camera permission", ex);
            return false;
        }
        // Below Android M this returns true; otherwise the activity check is used for apps
        // targeting M or above, and the support PermissionChecker for the rest.
        return  Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (
                targetSDK >= Build.VERSION_CODES.M ?
                UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED :
                PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED);
    }

    //OpenGL rendering
    @Override
    public void onRender () {
        final boolean firstFrame;
        final int width, height;
        synchronized (stateFence) {
            // firstFrame is read and cleared in one locked step, so onStart fires once per start
            // or orientation change.
            firstFrame = this.firstFrame;
            this.firstFrame = false;
            if (activeCamera == null) return;
            /**
             * Get the preview size
             */
            final int rotation = orientation.previewRotation(activeCamera.isFrontFacing());
            // Odd rotations select index 1 as the width; for example, [1280, 720] becomes
            // 720x1280.
            final int swap = (rotation % 2 == 1) ? 1 : 0;
            final int[] resolution = activeCamera.previewResolution();
            width = resolution[swap];
            height = resolution[swap ^ 1];
        }
        /**
         * Create the preview texture if it hasn't been created already
         */
        if (firstFrame) {
            // The texture is created on first use and rebound afterwards; glTexImage2D with null
            // data then reallocates its storage at the new size.
            if (previewTexture == 0) previewTexture = GLBlitEncoder.getTexture();
            else GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previewTexture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        /**
         * Send the pixel data to the texture
         */
        synchronized (frameFence) {
            ((Buffer) rgbaBuffer).clear();
            // clear() resets the position to 0, so GL reads from the start of the buffer.
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbaBuffer);
        }
        // Submits the upload before the delegate uses the texture.
        GLES20.glFlush();
        /**
         * Send our internal callbacks
         */
        if (firstFrame) delegate.onStart(previewTexture, width, height);
        // onStart carries the texture and size only on first frames; onFrame fires on every render
        // with a nanosecond timestamp.
        delegate.onFrame(previewTexture, System.nanoTime());
    }

    @Override
    public void onStart () {}

    @Override
    public void onStop () {}
}
