package com.pelvora.Shared;

import com.pelvora.Chatterly.Database.ChatterlyApplication;

import java.io.File;
import java.io.FileWriter;

/**
 * The app's Application as a fresh install on this machine gets it: a new process, with replacement
 * servers running and its server settings cache pointing at them.
 */
public class HostApplication extends ChatterlyApplication {

    @Override
    public void onCreate() {
        try {
            Host.newProcess();
            File cache = new File(getFilesDir(), "server-settings.txt");
            try (FileWriter w = new FileWriter(cache)) {
                w.write(Host.servers.settings());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
