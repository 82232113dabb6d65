/*
 * Plays the Unity host for the tests. start installs a Robolectric activity with camera permission
 * and two shadow cameras, then builds the plug-in and sets Portrait. The delegate methods record
 * starts, frames, sizes and photo pixels in fields that tests poll through await, which also
 * advances the main looper that the camera callbacks run on. run walks one whole session and
 * prints each callback.
 */
package com.pelmeria.natcam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;

import stubs.ShadowCameraSession;
import com.pelmeria.natrender.RenderDispatch;
import com.pelmeria.natrender.Unmanaged;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Does Unity's part: mvn -B test -Dtest=UnityExample */
@RunWith(RobolectricTestRunner.class)
public class UnityExample implements NatCamDelegate {

    /**
     * A 4x2 NV21 frame: eight luma bytes from 16 to 128, then four chroma bytes of 128, so u and v
     * are 0 in ShadowYuvToRGB and every pixel is grey; 16 gives 1.164 * 0 = 0 and 128 gives 1.164
     * * 112 ≈ 130.
     */
    static final byte[] SCENE = { 16, 32, 48, 64, 80, 96, 112, (byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128 };
    /**
     * volatile so that await, polling on the test thread, sees writes that callbacks make on other
     * threads.
     */
    volatile int starts, frames, width, height;
    volatile int[] photo;

    @Test
    public void run () throws Exception {
        final NatCam natCam = start(new Size(4, 2));
        System.out.println("cameraCount: " + natCam.cameraCount() + ", hasPermissions: " + natCam.hasPermissions() + ", isRunning: " + natCam.isRunning());
        natCam.startPreview(new DeviceCamera(0));
        await(() -> frames > 0);
        System.out.println("isRunning: " + natCam.isRunning() + ", captureFrame: " + Arrays.toString(captureFrame(natCam)));
        orient(natCam, 3);
        await(() -> starts > 1);
        natCam.capturePhoto();
        await(() -> photo != null);
        natCam.stopPreview();
        System.out.println("isRunning: " + natCam.isRunning());
    }

    /** Host with back camera 0 and front camera 1 of these sizes, then the plug-in in Portrait */
    NatCam start (Size... sizes) throws Exception {
        // Assigned first, since DeviceCamera and the plug-in read UnityPlayer.currentActivity.
        final Activity host = UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        for (int camera = 0; camera < 2; camera++) {
            final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            final StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
            for (Size size : sizes) map.addOutputSize(ImageFormat.YUV_420_888, size);
            // LENS_FACING 1 is back and 0 is front, so camera 0 is the back camera and camera 1
            // the front one, as the tests assume.
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, 1 - camera);
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
            shadowOf(host.getSystemService(CameraManager.class)).addCamera("" + camera, characteristics);
        }
        // One static scene is shared by every shadow session.
        ShadowCameraSession.scene = SCENE;
        final NatCam natCam = new NatCam(this, new RenderDispatch());
        orient(natCam, 1);
        return natCam;
    }

    /** As Unity's JNI does */
    static void orient (NatCam natCam, int orientation) throws Exception {
        final Method onOrient = NatCam.class.getDeclaredMethod("onOrient", int.class);
        // getDeclaredMethod with setAccessible reaches onOrient whatever its access.
        onOrient.setAccessible(true);
        onOrient.invoke(natCam, orientation);
    }

    /** Runs the main looper, as Unity's Android thread does */
    static void await (BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each advancing the main looper's clock by 10 ms and sleeping 10 ms of
        // real time so other threads can work. On timeout it returns quietly and the caller's
        // assertion fails instead. The shadow session streams every 33 ms of looper time, so a
        // frame arrives about every fourth round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static int[] captureFrame (NatCam natCam) {
        // 32 bytes hold the eight RGBA pixels of a 4x2 frame.
        final ByteBuffer frame = ByteBuffer.allocateDirect(32);
        natCam.captureFrame(Unmanaged.baseAddress(frame));
        return pixels(Unmanaged.baseAddress(frame), 32);
    }

    static int[] pixels (long address, int size) {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        Unmanaged.memcpy(Unmanaged.baseAddress(buffer), address, size);
        final int[] values = new int[size];
        // Masking reads each byte as 0 to 255 instead of signed.
        for (int i = 0; i < size; i++) values[i] = buffer.get(i) & 0xff;
        return values;
    }

    @Override
    public void onStart (int texture, int width, int height) {
        System.out.println("onStart: texture " + texture + ", " + width + "x" + height);
        this.width = width;
        this.height = height;
        starts++;
    }

    @Override
    public void onFrame (int texture, long timestamp) {
        System.out.println("onFrame: texture " + texture + ", " + timestamp);
        frames++;
    }

    @Override
    public void onPhoto (long pixelBuffer, int size, int width, int height) {
        this.width = width;
        this.height = height;
        // Copied before returning, since the delegate contract frees this memory after the call;
        // width and height now hold the photo's size, which the photo test checks.
        photo = pixels(pixelBuffer, size);
        System.out.println("onPhoto: " + width + "x" + height + ", " + Arrays.toString(photo));
    }
}
