// Stand-in for the Emojicon library (not served by any registry reachable here): it would swap
// emoji characters for its own images; here the system font draws them, so the text is left as is.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.text.Spannable;

public class EmojiconHandler {

    public static void addEmojis(Context context, Spannable text, int emojiSize) {
    }
}
