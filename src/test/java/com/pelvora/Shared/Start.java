package com.pelvora.Shared;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvora.Chatterly.UI.Activities.Dashboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;

import stubs.Servers;

/**
 * Starts the app as its host would: the launcher activity, then each screen it opens, until one
 * stays. With -Dstart.email=ADDRESS it also types that address on the Welcome screen and opens
 * the verification link the replacement backend offers. With -Dstart.servers=URL it talks to
 * replacement servers started on their own, so that several runs share one backend. The last screen is written to
 * target/screen.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.start(app);
        // -Dstart.servers=URL: replacement servers started on their own, which several runs share
        if (!System.getProperty("start.servers", "").isEmpty())
            Host.setting(Servers.settings(System.getProperty("start.servers")));
        Host.contacts.addContact("Bea Park", "bea@example.com");
        Host.contacts.addContact("Cal Moss", "cal@example.com", "cal.moss@example.org");
        Activity screen = follow(app, Host.launch(Dashboard.class, null));

        String email = System.getProperty("start.email", "");
        if (!email.isEmpty()) {
            EditText field = Host.find(screen.getWindow().getDecorView(), EditText.class);
            field.setText(email);
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            Host.idle(app);
            new URL(System.getProperty("start.servers", Host.servers.url()) + "/verify?address=" + URLEncoder.encode(email, "UTF-8")).openStream().close();
            screen = follow(app, screen);
        }

        View root = screen.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (target/screen.png)");
        printTexts(root);
    }

    // Runs each activity the current one starts, until no new one is started
    static Activity follow(Application app, Activity current) throws Exception {
        while (true) {
            Host.idle(app);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null)
                return current;
            current = Host.open(current, next);
        }
    }

    static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
