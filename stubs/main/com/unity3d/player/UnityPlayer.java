package com.unity3d.player;

import android.app.Activity;

/** Stand-in for Unity's player: the host sets the activity that the game runs in. */
public class UnityPlayer {
    /**
     * Nothing here sets this, unlike Unity's player, which assigns its activity itself.
     */
    public static Activity currentActivity;
}
