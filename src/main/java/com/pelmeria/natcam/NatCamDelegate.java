package com.pelmeria.natcam;

/** Receives the camera callbacks, implemented by the host */
public interface NatCamDelegate {

    /** The preview texture has been allocated at a new size */
    void onStart (int texture, int width, int height);

    /** A new preview frame has been uploaded to the texture */
    void onFrame (int texture, long timestamp);

    /** A photo has been captured into RGBA memory that is freed when this returns */
    void onPhoto (long pixelBuffer, int size, int width, int height);
}
