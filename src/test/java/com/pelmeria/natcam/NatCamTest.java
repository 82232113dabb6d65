/*
 * Tests the plug-in end to end under Robolectric, with UnityExample as host and delegate and the
 * shadow camera streaming a 4x2 grey scene. Each test builds a fresh host through unity.start and
 * drives the main looper with await until the callbacks it checks have fired. Expected pixels are
 * the scene's grey levels, 0, 19, 37, 56 over 74, 93, 112, 130, turned and flipped as Orientation
 * and the converter require.
 */
package com.pelmeria.natcam;

import static com.pelmeria.natcam.UnityExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Looper;
import android.renderscript.Allocation;
import android.util.Size;

import com.pelmeria.natrender.Unmanaged;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NatCamTest {

    final UnityExample unity = new UnityExample();

    /**
     * Both cameras offer only 4x2, so the preview comes out at that size turned; returns once the
     * first frame has reached the delegate.
     */
    NatCam preview (int camera) throws Exception {
        final NatCam natCam = unity.start(new Size(4, 2));
        natCam.startPreview(new DeviceCamera(camera));
        await(() -> unity.frames > 0);
        return natCam;
    }

    /**
     * Expands grey levels into opaque RGBA pixels: grey(130, 56) gives 130, 130, 130, 255, 56, 56,
     * 56, 255.
     */
    static int[] grey (int... levels) {
        final int[] rgba = new int[levels.length * 4];
        for (int i = 0; i < rgba.length; i++) rgba[i] = i % 4 == 3 ? 255 : levels[i / 4];
        return rgba;
    }

    @Test
    public void cameraCount () throws Exception {
        // start always registers two cameras, back and front.
        assertEquals(2, unity.start().cameraCount());
    }

    @Test
    public void hasPermissions () throws Exception {
        final NatCam natCam = unity.start();
        final Activity host = UnityPlayer.currentActivity;
        assertTrue(natCam.hasPermissions());
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(natCam.hasPermissions());
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.getApplicationInfo().targetSdkVersion = 22;
        assertTrue(natCam.hasPermissions());
        // PermissionChecker also asks the app op
        shadowOf(host.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_CAMERA, host.getApplicationInfo().uid, host.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(natCam.hasPermissions());
    }

    @Test
    public void startPreview () throws Exception {
        assertTrue(preview(0).isRunning());
        // Portrait turns the back camera's 4x2 frame once, so the single start reports 2 wide by 4
        // high.
        assertArrayEquals(new int[] { 1, 2, 4 }, new int[] { unity.starts, unity.width, unity.height });
    }

    @Test
    public void stopPreviewStopsEachStartedCamera () throws Exception {
        final NatCam natCam = preview(0);
        // Waiting for the second start means both cameras have been opened before stopPreview
        // runs.
        natCam.startPreview(new DeviceCamera(1));
        await(() -> unity.starts > 1);
        natCam.stopPreview();
        assertFalse(natCam.isRunning());
        // A camera still streaming would fail here
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void captureFrame () throws Exception {
        // Equals the converter case for one quarter turn with a flip: the frame comes back turned
        // for Portrait and flipped top to bottom.
        assertArrayEquals(grey(130, 56, 112, 37, 93, 19, 74, 0), UnityExample.captureFrame(preview(0)));
    }

    @Test
    public void capturePhotoFromFrontCamera () throws Exception {
        preview(1).capturePhoto();
        await(() -> unity.photo != null);
        // The front photo takes three quarter turns in Portrait, so it reports 2 by 4 and matches
        // the converter case for three turns without a flip.
        assertArrayEquals(new int[] { 2, 4 }, new int[] { unity.width, unity.height });
        assertArrayEquals(grey(56, 130, 37, 112, 19, 93, 0, 74), unity.photo);
    }

    @Test
    public void onOrient () throws Exception {
        // Code 4 is LandscapeRight, two quarter turns, so the preview restarts at the unturned 4
        // by 2.
        orient(preview(0), 4);
        await(() -> unity.starts > 1);
        assertArrayEquals(new int[] { 4, 2 }, new int[] { unity.width, unity.height });
    }

    @Test
    public void orientationRotations () {
        String rotations = "";
        for (int i = 0; i < 6; i++) {
            final Orientation orientation = Orientation.fromInt(i);
            // Codes 0 and 5 fall outside 1 to 4 and give Portrait, so the first and last groups
            // match the second.
            rotations += " " + orientation.previewRotation(false) + orientation.previewRotation(true) + orientation.photoRotation(false) + orientation.photoRotation(true);
        }
        assertEquals(" 1313 1313 3131 0000 2222 1313", rotations);
    }

    @Test
    public void convertToRGBARotatesAndFlips () throws Exception {
        // Sets UnityPlayer.currentActivity, from which DeviceCamera's static RenderScript is
        // created when that class first loads.
        unity.start();
        final Allocation yuv = DeviceCamera.createAllocation(new Size(4, 2));
        yuv.copyFrom(SCENE);
        final int[][] expected = { { 0, 19, 37, 56, 74, 93, 112, 130 }, { 74, 93, 112, 130, 0, 19, 37, 56 },
            { 74, 0, 93, 19, 112, 37, 130, 56 }, { 130, 56, 112, 37, 93, 19, 74, 0 },
            { 130, 112, 93, 74, 56, 37, 19, 0 }, { 56, 37, 19, 0, 130, 112, 93, 74 },
            { 56, 130, 37, 112, 19, 93, 0, 74 }, { 0, 74, 19, 93, 37, 112, 56, 130 } };
        final ImageConverter converter = new ImageConverter();
        final ByteBuffer rgba = ByteBuffer.allocateDirect(32);
        for (int i = 0; i < 8; i++) {
            // i / 2 gives the turns 0 to 3 and i % 2 the flip; for i = 2, output row 0 reads
            // source (0, 1) = 74, then (0, 0) = 0.
            converter.convertToRGBA(yuv, rgba, i / 2, i % 2 == 1, null);
            assertArrayEquals(grey(expected[i]), pixels(Unmanaged.baseAddress(rgba), 32));
        }
    }

    @Test
    public void sizeChoice () throws Exception {
        // 3840x2160 exceeds the preview bound but wins for photos by area; 1920x1080 is the
        // largest size within the bound.
        unity.start(new Size(640, 480), new Size(3840, 2160), new Size(1920, 1080));
        final DeviceCamera camera = new DeviceCamera(0);
        assertArrayEquals(new int[] { 1920, 1080 }, camera.previewResolution());
        final Allocation[] photo = new Allocation[1];
        camera.startPreview(allocation -> {});
        // Runs the camera and session callbacks, so the session exists before capturePhoto.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow session delivers the still frame inside capture, so photo[0] is already set
        // when capturePhoto returns.
        camera.capturePhoto(allocation -> photo[0] = allocation);
        assertEquals(3840, photo[0].getType().getX());
    }
}
