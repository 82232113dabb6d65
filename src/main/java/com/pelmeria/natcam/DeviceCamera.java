/*
 * Wraps one camera2 camera and streams its YUV frames into RenderScript allocations. The
 * constructor picks a camera id by index and chooses a preview size and a photo size. startPreview
 * makes one allocation per size and opens the camera, and the rest happens in callbacks on the
 * main looper: onOpened creates a session over both surfaces, and onConfigured starts repeating
 * preview requests. capturePhoto then sends one still request to the photo allocation. device and
 * session stay null until those callbacks run, so capturePhoto and stopPreview need the main
 * looper to have processed them first.
 */
package com.pelmeria.natcam;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.util.Log;
import android.util.Size;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

/** A device camera, streaming YUV frames into RenderScript allocations */
public final class DeviceCamera {

    //Members
    public static final RenderScript rs = RenderScript.create(UnityPlayer.currentActivity);
    /**
     * Read from UnityPlayer.currentActivity when each object is built, as rs is when the class
     * loads, so the host must set that activity before the first DeviceCamera.
     */
    private final CameraManager manager = (CameraManager)UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
    /**
     * Every camera and session callback and every request runs on the main looper through this
     * handler, so nothing after openCamera happens until that looper runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String cameraId;
    private boolean frontFacing;
    /**
     * previewSize is the largest YUV size within 1920x1080, falling back to photoSize; photoSize
     * is the largest of all by area.
     */
    private Size previewSize, photoSize;
    private Allocation previewAllocation, photoAllocation;
    /**
     * Set in onOpened and onConfigured respectively, and null until then.
     */
    private CameraDevice device;
    private CameraCaptureSession session;

    //Callback handlers
    private final CameraDevice.StateCallback cameraCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened (CameraDevice camera) {
            device = camera;
            try {
                // A camera2 request may only target surfaces the session was configured with, so
                // the photo surface is registered here even though only preview streams at first.
                camera.createCaptureSession(Arrays.asList(previewAllocation.getSurface(), photoAllocation.getSurface()), sessionCallback, handler);
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Cannot configure camera", ex);
            }
        }

        @Override
        public void onDisconnected (CameraDevice camera) {
            camera.close();
        }

        @Override
        public void onError (CameraDevice camera, int error) {
            camera.close();
        }
    };
    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured (CameraCaptureSession configured) {
            session = configured;
            // Preview starts only once the session exists; the repeating request keeps filling
            // previewAllocation until the device closes or another repeating request replaces it.
            request(CameraDevice.TEMPLATE_PREVIEW, previewAllocation, true);
        }

        @Override
        public void onConfigureFailed (CameraCaptureSession configured) {
            Log.e("Unity", "NatCam Error: Cannot configure camera");
        }
    };

    /** Create the camera at an index into the device's camera list */
    public DeviceCamera (int index) {
        try {
            cameraId = manager.getCameraIdList()[index];
            final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            frontFacing = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
            // With sizes 640x480, 3840x2160 and 1920x1080, photoSize ends at 3840x2160 and
            // previewSize at 1920x1080: 3840x2160 exceeds the bound, and 1920x1080 beats 640x480
            // by area.
            for (Size size : characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888)) {
                photoSize = larger(photoSize, size);
                if (size.getWidth() <= 1920 && size.getHeight() <= 1080) previewSize = larger(previewSize, size);
            }
            // When no offered size fits within 1920x1080, preview uses the photo size.
            if (previewSize == null) previewSize = photoSize;
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Cannot read camera", ex);
        }
    }

    /** Check whether the camera faces the user */
    public boolean isFrontFacing () {
        return frontFacing;
    }

    /** Get the preview size as {width, height} */
    public int[] previewResolution () {
        return new int[] { previewSize.getWidth(), previewSize.getHeight() };
    }

    /** Open the camera and stream preview frames to the listener */
    public void startPreview (Allocation.OnBufferAvailableListener listener) {
        // Both allocations are made afresh on every start, and their surfaces reach the session
        // only later, in onOpened.
        previewAllocation = createAllocation(previewSize);
        photoAllocation = createAllocation(photoSize);
        previewAllocation.setOnBufferAvailableListener(listener);
        try {
            manager.openCamera(cameraId, cameraCallback, handler);
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Cannot open camera", ex);
        }
    }

    /** Close the camera */
    public void stopPreview () {
        // Closing the device also ends its session and the repeating request; the allocations are
        // kept.
        device.close();
    }

    /** Capture one photo and send it to the listener */
    public void capturePhoto (Allocation.OnBufferAvailableListener listener) {
        photoAllocation.setOnBufferAvailableListener(listener);
        // One still frame; the repeating preview request keeps running alongside it.
        request(CameraDevice.TEMPLATE_STILL_CAPTURE, photoAllocation, false);
    }

    private void request (int template, Allocation target, boolean repeating) {
        try {
            final CaptureRequest.Builder builder = device.createCaptureRequest(template);
            builder.addTarget(target.getSurface());
            // setRepeatingRequest replaces any earlier repeating request on the session. No
            // capture callback is passed, so frames are noticed only through the allocation
            // listeners.
            if (repeating) session.setRepeatingRequest(builder.build(), null, handler);
            else session.capture(builder.build(), null, handler);
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Cannot send camera request", ex);
        }
    }

    static Allocation createAllocation (Size size) {
        final Type type = new Type.Builder(rs, Element.YUV(rs)).setX(size.getWidth()).setY(size.getHeight()).setYuvFormat(ImageFormat.YUV_420_888).create();
        // USAGE_IO_INPUT gives the allocation a surface that the camera can fill, and USAGE_SCRIPT
        // lets kernels read it.
        return Allocation.createTyped(rs, type, Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);
    }

    private static Size larger (Size current, Size size) {
        // Area decides and a tie keeps current: 1920x1080 (2,073,600 pixels) replaces 640x480
        // (307,200), and a null current takes any size.
        return current == null || size.getWidth() * size.getHeight() > current.getWidth() * current.getHeight() ? size : current;
    }
}
