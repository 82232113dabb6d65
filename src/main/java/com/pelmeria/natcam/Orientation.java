/*
 * Maps Unity's screen orientation codes to the quarter turns that camera frames need.
 */
package com.pelmeria.natcam;

/** Screen orientation, with the rotations that frames need for it */
enum Orientation {
    Portrait, PortraitUpsideDown, LandscapeLeft, LandscapeRight;

    /** Get the orientation for a Unity ScreenOrientation value, Portrait for any unknown value */
    public static Orientation fromInt (int orientation) {
        // Codes 1 to 4 index the constants in declared order, so 3 gives LandscapeLeft.
        return orientation >= 1 && orientation <= 4 ? values()[orientation - 1] : Portrait;
    }

    /** Clockwise quarter turns that preview frames need, from a sensor mounted at 90 (back) or 270 (front) degrees */
    public int previewRotation (boolean frontFacing) {
        final int rotation = new int[] { 1, 3, 0, 2 }[ordinal()];
        // A front camera turns the other way: Portrait's 1 becomes 3, while LandscapeLeft's 0
        // stays 0.
        return frontFacing ? (4 - rotation) % 4 : rotation;
    }

    /** Clockwise quarter turns that photos need */
    public int photoRotation (boolean frontFacing) {
        return previewRotation(frontFacing);
    }
}
