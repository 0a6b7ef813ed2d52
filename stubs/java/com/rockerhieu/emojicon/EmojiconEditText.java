// Stand-in for the Emojicon library's text field: a plain EditText, the system font draws emoji.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context) {
        super(context);
    }
}
