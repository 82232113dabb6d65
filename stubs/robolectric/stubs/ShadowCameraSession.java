package stubs;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

/** Stand-in for the camera device: streams frames of a scene (NV21 bytes) to the surfaces that a request targets. */
@Implements(CameraCaptureSessionImpl.class)
public class ShadowCameraSession extends ShadowCameraCaptureSessionImpl {
    public static byte[] scene;
    @RealObject private CameraCaptureSessionImpl realObject;
    private CaptureRequest repeating;

    @Implementation
    protected int capture (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        if (open()) for (Surface surface : request.getTargets()) ShadowDataAllocation.deliver(surface, scene);
        // Always returns 1 and never calls the callback, unlike camera2, which returns a new
        // sequence id per request and reports each capture to it.
        return 1;
    }

    @Implementation
    protected int setRepeatingRequest (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        repeating = request;
        stream(request, handler);
        return 1;
    }

    private void stream (CaptureRequest request, Handler handler) {
        if (repeating != request || !open()) return;
        capture(request, null, handler);
        handler.postDelayed(() -> stream(request, handler), 33);
    }

    private boolean open () {
        return !(Boolean) ReflectionHelpers.callInstanceMethod(realObject.getDevice(), "isClosed");
    }
}
