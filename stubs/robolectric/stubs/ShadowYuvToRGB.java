/*
 * Converts the NV21 input, a Y plane then one V/U pair per 2x2 block, into opaque RGBA bytes
 * copied to the output.
 */
package stubs;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for RenderScript's YUV to RGB intrinsic: NV21 to RGBA by BT.601. */
@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowYuvToRGB {
    private Allocation input;

    @Implementation
    protected void setInput (Allocation input) {
        this.input = input;
    }

    @Implementation
    protected void forEach (Allocation output) {
        final int width = input.getType().getX(), height = input.getType().getY();
        final byte[] yuv = new byte[input.getBytesSize()], rgba = new byte[width * height * 4];
        input.copyTo(yuv);
        for (int i = 0; i < width * height; i++) {
            final int chroma = width * height + i / width / 2 * width + i % width / 2 * 2;
            final double y = 1.164 * ((yuv[i] & 0xff) - 16), v = (yuv[chroma] & 0xff) - 128, u = (yuv[chroma + 1] & 0xff) - 128;
            rgba[i * 4] = clamp(y + 1.596 * v);
            rgba[i * 4 + 1] = clamp(y - 0.813 * v - 0.391 * u);
            rgba[i * 4 + 2] = clamp(y + 2.018 * u);
            rgba[i * 4 + 3] = (byte) 255;
        }
        output.copyFrom(rgba);
    }

    private static byte clamp (double value) {
        return (byte) Math.round(Math.max(0, Math.min(255, value)));
    }
}
