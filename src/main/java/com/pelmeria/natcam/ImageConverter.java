package com.pelmeria.natcam;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.support.annotation.Nullable;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Image converter using RenderScript
 */
final class ImageConverter {

    //Members
    private final ScriptIntrinsicYuvToRGB yuvConverter;
    private final ScriptC_natcam frameRotator;
    private Allocation rgbaAllocation, outputAllocation;
    private byte[] outputBuffer;

    /**
     * Create an image converter
     */
    public ImageConverter () {
        yuvConverter = ScriptIntrinsicYuvToRGB.create(DeviceCamera.rs, Element.U8_4(DeviceCamera.rs));
        frameRotator = new ScriptC_natcam(DeviceCamera.rs);
    }

    /**
     * Convert the input YUV allocation into an RGBA byte buffer, while rotating the buffer.
     * Optionally accept an object to use for synchronized access to the output buffer.
     * @param yuvAllocation Input YUV allocation
     * @param rgbaBuffer Output RGBA buffer
     * @param rotation Amount to rotate the output RGBA data by, in quarter turns
     * @param flip If true, the output is also flipped
     * @param lock Optional object to synchronize on while writing the output buffer
     */
    public void convertToRGBA (Allocation yuvAllocation, ByteBuffer rgbaBuffer, int rotation, boolean flip, @Nullable Object lock) {
        // Source dimensions come from the YUV allocation, so the output adapts to whatever preview
        // or photo size the camera delivers.
        final int width = yuvAllocation.getType().getX();
        final int height = yuvAllocation.getType().getY();
        final Type rgbaType = new Type.Builder(DeviceCamera.rs, Element.RGBA_8888(DeviceCamera.rs))
                                        .setX(width)
                                        .setY(height)
                                        .setMipmaps(false)
                                        .create();
        // Odd quarter turns swap the axes, e.g. 1280x720 with rotation 1 gives 720x1280. The pixel
        // count and byte size stay the same either way.
        final Type outputType = new Type.Builder(DeviceCamera.rs, Element.RGBA_8888(DeviceCamera.rs))
                                        .setX((rotation % 2 == 1) ? height : width)
                                        .setY((rotation % 2 == 1) ? width : height)
                                        .setMipmaps(false)
                                        .create();
        // Both allocations are rebuilt when the source size or the output's axes change. Otherwise
        // they are reused from the previous call.
        if (rgbaAllocation == null ||
            rgbaAllocation.getType().getX() != rgbaType.getX() ||
            rgbaAllocation.getType().getY() != rgbaType.getY() ||
            outputAllocation.getType().getX() != outputType.getX()) {
            rgbaAllocation = Allocation.createTyped(DeviceCamera.rs, rgbaType, Allocation.USAGE_SCRIPT);
            outputAllocation = Allocation.createTyped(DeviceCamera.rs, outputType, Allocation.USAGE_SCRIPT);
        }
        yuvConverter.setInput(yuvAllocation);
        yuvConverter.forEach(rgbaAllocation);
        final Allocation result;
        // With no rotation and no flip, the converted allocation is read directly and the rotation
        // kernels are skipped.
        if (rotation != 0 || flip) {
            frameRotator.set_input(rgbaAllocation);
            // The kernels get the source size, not the output size, so they can index the
            // unrotated input.
            frameRotator.set_width(width);
            frameRotator.set_height(height);
            switch (rotation) {
                case 0: frameRotator.forEach_rotate_0_flip(outputAllocation); break;
                case 1: if (flip) frameRotator.forEach_rotate_90_flip(outputAllocation); else frameRotator.forEach_rotate_90(outputAllocation); break;
                case 2: if (flip) frameRotator.forEach_rotate_180_flip(outputAllocation); else frameRotator.forEach_rotate_180(outputAllocation); break;
                case 3: if (flip) frameRotator.forEach_rotate_270_flip(outputAllocation); else frameRotator.forEach_rotate_270(outputAllocation); break;
            }
            result = outputAllocation;
        } else result = rgbaAllocation;
        // The byte array is reused across calls and replaced only when the result size changes.
        if (outputBuffer == null || outputBuffer.length != result.getBytesSize())
            outputBuffer = new byte[result.getBytesSize()];
        result.copyTo(outputBuffer);
        // When a lock is given, the clear and put happen under it, so a reader never sees a partly
        // written frame.
        if (lock != null) {
            synchronized (lock) {
                ((Buffer) rgbaBuffer).clear();
                rgbaBuffer.put(outputBuffer);
            }
        } else {
            ((Buffer) rgbaBuffer).clear();
            rgbaBuffer.put(outputBuffer);
        }
    }
}
