package com.pelmeria.natrender;

/** Stand-in for natrender's render context callbacks. */
public interface RenderContextDelegate {
    void onStart ();
    void onRender ();
    void onStop ();
}
