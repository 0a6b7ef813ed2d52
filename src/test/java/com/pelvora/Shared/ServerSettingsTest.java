package com.pelvora.Shared;

import static org.junit.Assert.assertEquals;

import com.pelvora.Chatterly.AppTest;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

// J1 start: the server settings the app caches
public class ServerSettingsTest extends AppTest {

    @Test
    public void failedUpdateKeepsTheCachedSettings() throws Exception {
        File cache = new File(app.getFilesDir(), "server-settings.txt");
        String cached = new String(Files.readAllBytes(cache.toPath()), "UTF-8");
        // the hourly update finds the settings server unreachable
        ServerSettings update = new ServerSettings();
        update.localFile = cache;
        update.updateURL = "http://127.0.0.1:1/settings.txt";
        update.run();
        assertEquals(cached, new String(Files.readAllBytes(cache.toPath()), "UTF-8"));
    }
}
