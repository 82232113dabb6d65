package com.pelmeria.natrender;

/** Stand-in for natrender's render trigger: wakes a render context, folding triggers that come during a render into one. */
public class RenderTrigger {
    private boolean pending;

    public synchronized void trigger () {
        pending = true;
        notifyAll();
    }

    synchronized void await () throws InterruptedException {
        while (!pending) wait();
        pending = false;
    }
}
