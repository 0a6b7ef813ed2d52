package com.pelvora.Chatterly.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.pelvora.Chatterly.AppTest;
import com.pelvora.Shared.Host;

import org.junit.Test;

// J1 start, J2 registration, J3 verification, and the error paths of the server calls
public class StartTest extends AppTest {

    @Test
    public void newInstallShowsWelcome() {
        assertTrue(launch(Dashboard.class, null).isFinishing());
        assertEquals(WelcomeActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void registerVerifyReachDashboard() throws Exception {
        WelcomeActivity welcome = launch(WelcomeActivity.class, null);
        welcome.emailField.setText("ann@example.com");
        welcome.emailField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // the user leaves the screen while it registers, and the result still moves it on
        Host.screens.get(welcome).pause();
        idle();
        assertTrue(db().isRegistered());
        assertFalse(db().isVerified());
        Intent next = nextActivity();
        assertEquals(WaitingVerificationActivity.class.getName(), next.getComponent().getClassName());

        // a registered, unverified install starts at the waiting screen
        assertTrue(launch(Dashboard.class, null).isFinishing());
        assertEquals(WaitingVerificationActivity.class.getName(), nextActivity().getComponent().getClassName());

        // the first sync fails until the address is verified
        WaitingVerificationActivity waiting = launch(WaitingVerificationActivity.class, next);
        idle();
        assertFalse(db().isVerified());
        verify("ann@example.com");
        db().sync();
        idle();
        assertTrue(db().isVerified());
        assertTrue(waiting.isFinishing());
        assertEquals(Dashboard.class.getName(), nextActivity().getComponent().getClassName());
        assertFalse(launch(Dashboard.class, null).isFinishing());
    }

    @Test
    public void failedRegistrationAndLostAppId() throws Exception {
        // an unreachable server fails as connection_error and leaves the install unregistered
        Host.setting("backendURL: http://127.0.0.1:1");
        try {
            WelcomeActivity welcome = launch(WelcomeActivity.class, null);
            welcome.emailField.setText("ann@example.com");
            welcome.emailField.onEditorAction(EditorInfo.IME_ACTION_DONE);
            idle();
            assertFalse(db().isRegistered());
            // the form is back, and a tap can focus the address to correct it
            assertEquals(View.VISIBLE, welcome.container.getVisibility());
            assertTrue(welcome.emailField.isFocusableInTouchMode());
            Host.screens.remove(welcome).pause().stop().destroy();
        } finally {
            Host.setting(servers.settings());
        }

        register("ann@example.com");
        assertTrue(db().isVerified());
        // the backend no longer knows this app id: the registration is dropped
        servers.backend.apps.clear();
        db().sync();
        idle();
        assertFalse(db().isRegistered());
        assertFalse(db().isVerified());
        assertNull(nextActivity());
    }

}
