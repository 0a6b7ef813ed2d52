package com.pelvora.Chatterly.Network;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Like IntentService, but each intent is handled at once on its own worker thread instead of
 * waiting in a queue. The service stops itself when no intent is left.
 */
public abstract class ParallelIntentService extends Service {

    String name;
    int running = 0, lastStartId = 0;
    Handler handler = null;

    public ParallelIntentService(String name) {
        this.name = name;
    }

    protected abstract void onHandleIntent(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (handler == null)
            handler = new Handler(getMainLooper());
        running++;
        lastStartId = startId;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onHandleIntent(intent);
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // stopSelf(id) is ignored while a newer start is pending
                            if (--running == 0)
                                stopSelf(lastStartId);
                        }
                    });
                }
            }
        }, name).start();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
