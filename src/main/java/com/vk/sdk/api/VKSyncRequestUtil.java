/*
 * Runs a VKRequest synchronously: executeSyncWithListener starts the request with a wrapping
 * Listener, then blocks the calling thread on that wrapper's lock until onComplete or onError has
 * run the caller's listener. The wrapper stores any RuntimeException thrown by the caller's
 * listener, and the blocked thread rethrows it once it is released.
 */
package com.vk.sdk.api;

import android.support.annotation.NonNull;

class VKSyncRequestUtil {
    private static class Listener extends VKRequest.VKRequestListener {

        private final Object syncObj = new Object();
        private volatile boolean isFinish = false;
        private volatile RuntimeException failure = null;
        private VKRequest.IVKRequestListener listener;

        public Listener(VKRequest.IVKRequestListener listener) {
            this.listener = listener;
        }

        @Override
        public void onComplete(VKResponse response) {
            synchronized (syncObj) {
                // Listener exceptions are caught so isFinish is always set and the waiting caller
                // is always released; the caller then throws them.
                try { listener.onComplete(response); } catch (RuntimeException ex) { failure = ex; }
                isFinish = true;
                syncObj.notifyAll();
            }
        }

        @Override
        public void onError(VKError error) {
            synchronized (syncObj) {
                try { listener.onError(error); } catch (RuntimeException ex) { failure = ex; }
                isFinish = true;
                syncObj.notifyAll();
            }
        }
    }

    public static void executeSyncWithListener (@NonNull VKRequest request, @NonNull VKRequest.IVKRequestListener listener) {
        Listener lst = new Listener(listener);
        // The calling thread blocks below, so callback delivery is switched off the looper path
        // before execution starts.
        request.setUseLooperForCallListener(false);
        request.executeWithListener(lst);
        synchronized (lst.syncObj) {
            // The loop handles both a callback that finished before wait was reached and spurious
            // wakeups.
            while (!lst.isFinish) {
                // An interrupt is only logged; the thread keeps waiting, and the interrupt status
                // is lost.
                try { lst.syncObj.wait(); } catch (InterruptedException ex) { ex.printStackTrace(); }
            }
        }
        // A listener exception is rethrown on the caller's thread, not on the callback thread.
        if (lst.failure != null) throw lst.failure;
    }
}
