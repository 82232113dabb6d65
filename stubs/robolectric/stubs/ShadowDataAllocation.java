package stubs;

import android.renderscript.Allocation;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for RenderScript's allocation memory and its camera surface, which Robolectric leaves empty. */
@Implements(Allocation.class)
public class ShadowDataAllocation {
    private static final Map<Surface, ShadowDataAllocation> surfaces = new HashMap<>();
    @RealObject private Allocation realObject;
    private byte[] data, pending;
    private Surface surface;
    private Allocation.OnBufferAvailableListener listener;

    @Implementation
    protected void copyTo (byte[] array) {
        if (data != null) System.arraycopy(data, 0, array, 0, array.length);
    }

    @Implementation
    protected void copyFrom (byte[] array) {
        data = array.clone();
    }

    @Implementation
    protected Surface getSurface () {
        // Any allocation gets a surface here, while RenderScript throws unless the allocation was
        // created with USAGE_IO_INPUT.
        if (surface == null) surfaces.put(surface = new Surface(), this);
        return surface;
    }

    @Implementation
    protected void setOnBufferAvailableListener (Allocation.OnBufferAvailableListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void ioReceive () {
        data = pending;
    }

    /** Delivers a frame, cut or zero-padded to the allocation's size. */
    static void deliver (Surface surface, byte[] frame) {
        final ShadowDataAllocation shadow = surfaces.get(surface);
        shadow.pending = Arrays.copyOf(frame, shadow.realObject.getBytesSize());
        if (shadow.listener != null) shadow.listener.onBufferAvailable(shadow.realObject);
    }
}
