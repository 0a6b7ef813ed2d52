/*
 * Checks the Security helpers directly: sealing and opening text, hashing, the default key, and
 * file encryption through CryptorTask delegates. The file operations report through delegate
 * callbacks rather than return values. So each test starts a task and then polls with Host.waitFor
 * until a boolean flag set in the callback turns true.
 */
package com.pelvora.Chatterly.Security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.pelvora.Chatterly.AppTest;
import com.pelvora.Shared.Host;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

public class SecurityTest extends AppTest {

    @Test
    public void textRoundTripAndWrongKey() {
        // Sealed text must consist only of ASCII characters, even when the input has non-ASCII
        // letters.
        String sealed = Security.encryptText("k-secret", "Hello ünïcode");
        assertTrue(sealed.matches("\\p{ASCII}+"));
        assertEquals("Hello ünïcode", Security.decryptText("k-secret", sealed));
        // Each failure returns null instead of throwing: a wrong key, a text that was never
        // sealed, and a sealed text whose last four characters were replaced.
        assertNull(Security.decryptText("k-other", sealed));
        assertNull(Security.decryptText("k-secret", "not a sealed text"));
        assertNull(Security.decryptText("k-secret", sealed.substring(0, sealed.length() - 4) + "AAAA"));
        // each encryption takes its own IV
        assertNotEquals(sealed, Security.encryptText("k-secret", "Hello ünïcode"));
        // a locked conversation has no key; that must not crash
        assertEquals("x", Security.decryptText(null, Security.encryptText(null, "x")));
    }

    @Test
    public void hashesAndDefaultKey() {
        // md5 returns upper-case hex while sha256 returns lower-case hex, so digests from the two
        // must not be compared as strings.
        assertEquals("5D41402ABC4B2A76B9719D911017C592", Security.md5("hello"));
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", Security.sha256("hello"));
        // The default key is the same on every call and does not start with the k- prefix used for
        // password keys.
        assertEquals(Security.generateDefaultKey(), Security.generateDefaultKey());
        assertFalse(Security.generateDefaultKey().startsWith("k-"));
    }

    @Test
    public void fileRoundTripAndWrongKey() throws Exception {
        byte[] data = new byte[100000];
        // Random seeded with 1 gives the same 100000 bytes on every run.
        new Random(1).nextBytes(data);
        File src = new File(app.getCacheDir(), "plain.bin"), enc = new File(app.getCacheDir(), "enc"), dec = new File(app.getCacheDir(), "dec");
        Files.write(src.toPath(), data);

        // One flag per operation: index 0 for encryption and index 1 for decryption.
        final boolean[] done = new boolean[2];
        Security.encryptFile(app, "k-pw", Uri.fromFile(src), enc, delegate(done, 0));
        Host.waitFor(app, () -> done[0], 10000);
        // ISO-8859-1 maps every byte to exactly one char. The check therefore looks for the first
        // 64 plain bytes appearing unchanged in the encrypted file.
        assertFalse(new String(Files.readAllBytes(enc.toPath()), "ISO-8859-1").contains(new String(data, 0, 64, "ISO-8859-1")));

        Security.decryptFile(app, "k-pw", enc, dec, delegate(done, 1));
        Host.waitFor(app, () -> done[1], 10000);
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));

        // a wrong key fails, or (when the padding happens to read right, 1 in about 256) gives other bytes
        final boolean[] ended = new boolean[1];
        final File dec2 = new File(app.getCacheDir(), "dec2");
        Security.decryptFile(app, "k-wrong", enc, dec2, new CryptorTask.CryptorTaskDelegate() {
            @Override public void update(long bytesCompleted, long bytesTotal) {}
            @Override public void failed() { ended[0] = true; }
            @Override public void complete() { ended[0] = true; }
        });
        Host.waitFor(app, () -> ended[0], 10000);
        // Passes if the wrong key failed before writing anything, or wrote bytes that differ from
        // the input.
        assertFalse(dec2.exists() && Arrays.equals(data, Files.readAllBytes(dec2.toPath())));
    }

    /**
     * Sets done[i] on completion. On failure it throws an AssertionError from inside the callback.
     */
    static CryptorTask.CryptorTaskDelegate delegate(final boolean[] done, final int i) {
        return new CryptorTask.CryptorTaskDelegate() {
            @Override public void update(long bytesCompleted, long bytesTotal) {}
            @Override public void failed() { throw new AssertionError("failed"); }
            @Override public void complete() { done[i] = true; }
        };
    }
}
