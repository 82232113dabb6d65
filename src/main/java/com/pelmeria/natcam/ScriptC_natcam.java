/*
 * Rotates and optionally flips an RGBA image on the CPU. Callers set input, width and height
 * first; each forEach_ method then copies the input into a byte array, moves every four-byte pixel
 * to its turned place, and writes the whole result into the output allocation, whose X and Y must
 * be the turned size.
 */
package com.pelmeria.natcam;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/** Frame rotation kernels, named as RenderScript's compiler names natcam.rs */
final class ScriptC_natcam {

    //Members
    private Allocation input;
    private int width, height;
    /**
     * Reused between calls and reallocated only when width * height changes; both hold four bytes
     * per pixel.
     */
    private byte[] source = {}, result = {};

    /** Create the rotation kernels */
    public ScriptC_natcam (RenderScript rs) {}

    /** Set the RGBA source */
    public void set_input (Allocation input) {
        this.input = input;
    }

    /** Set the source width */
    public void set_width (int width) {
        this.width = width;
    }

    /** Set the source height */
    public void set_height (int height) {
        this.height = height;
    }

    /** Flip top to bottom */
    public void forEach_rotate_0_flip (Allocation output) {
        rotate(output, 0, true);
    }

    /** Turn 90 clockwise */
    public void forEach_rotate_90 (Allocation output) {
        rotate(output, 1, false);
    }

    /** Turn 90 clockwise, then flip */
    public void forEach_rotate_90_flip (Allocation output) {
        rotate(output, 1, true);
    }

    /** Turn 180 */
    public void forEach_rotate_180 (Allocation output) {
        rotate(output, 2, false);
    }

    /** Turn 180, then flip */
    public void forEach_rotate_180_flip (Allocation output) {
        rotate(output, 2, true);
    }

    /** Turn 270 clockwise */
    public void forEach_rotate_270 (Allocation output) {
        rotate(output, 3, false);
    }

    /** Turn 270 clockwise, then flip */
    public void forEach_rotate_270_flip (Allocation output) {
        rotate(output, 3, true);
    }

    private void rotate (Allocation output, int rotation, boolean flip) {
        // Sizes the buffers from width and height, not from the input allocation, so those must
        // match the input before each call; the clone makes result a separate array of the same
        // size.
        if (source.length != width * height * 4) result = (source = new byte[width * height * 4]).clone();
        input.copyTo(source);
        final int outputWidth = output.getType().getX(), outputHeight = output.getType().getY();
        for (int y = 0; y < outputHeight; y++)
            for (int x = 0; x < outputWidth; x++) {
                // Each output pixel reads the source pixel it came from: for a 4x2 source turned
                // once into a 2x4 output, output (0, 0) reads source (0, 1), the bottom-left
                // corner, as a clockwise turn needs.
                final int sourceX = rotation == 0 ? x : rotation == 1 ? y : rotation == 2 ? width - 1 - x : width - 1 - y;
                final int sourceY = rotation == 0 ? y : rotation == 1 ? height - 1 - x : rotation == 2 ? height - 1 - y : x;
                // The flip mirrors rows after the turn, so output row 0 is written to the last
                // row.
                final int row = flip ? outputHeight - 1 - y : y;
                System.arraycopy(source, (sourceY * width + sourceX) * 4, result, (row * outputWidth + x) * 4, 4);
            }
        output.copyFrom(result);
    }
}
