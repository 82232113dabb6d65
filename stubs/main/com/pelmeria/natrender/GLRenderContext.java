package com.pelmeria.natrender;

import android.opengl.EGLContext;

/** Stand-in for natrender's render context: a daemon thread that renders each time it is triggered. */
public class GLRenderContext {
    private final RenderTrigger trigger;

    public GLRenderContext (EGLContext shared, int width, int height, RenderTrigger trigger) {
        this.trigger = trigger;
    }

    public void start (RenderContextDelegate delegate) {
        final Thread thread = new Thread(() -> {
            delegate.onStart();
            try {
                while (true) {
                    trigger.await();
                    delegate.onRender();
                }
            } catch (InterruptedException ex) {}
        });
        thread.setDaemon(true);
        thread.start();
    }
}
