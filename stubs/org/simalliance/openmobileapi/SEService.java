package org.simalliance.openmobileapi;

import android.content.Context;

/**
 * Stand-in for the SIMalliance Open Mobile API of phones below API 28 (no registry serves it):
 * the service of a phone that has no such secure element. It connects at once, on its own
 * thread, and lists no readers.
 */
public class SEService {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    public SEService(Context context, final CallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callBack.serviceConnected(SEService.this);
            }
        }).start();
    }

    public Reader[] getReaders() {
        return new Reader[0];
    }

    public void shutdown() {
    }
}
