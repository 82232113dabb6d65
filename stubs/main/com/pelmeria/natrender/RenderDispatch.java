package com.pelmeria.natrender;

import android.opengl.EGL14;
import android.opengl.EGLContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for natrender's dispatch to Unity's render thread: one thread that runs tasks in order. */
public class RenderDispatch {
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    public void dispatch (Runnable task) {
        thread.execute(task);
    }

    public EGLContext getContext () {
        return EGL14.eglGetCurrentContext();
    }
}
