package com.pelvora.Chatterly.Utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shared helpers for building the app's simple alert dialogs.
 */
public class AlertUtils
{
	// Gets a generic alert using getStringAlertDialog(Context, titleStringid, textStringid)
	// Does not actually show the alert, returns the AlertDialogBuilder so you can customize it before showing.

	public static AlertDialog.Builder getStringAlertDialog(Context ctx, int titleid, int textid)
	{
		String title = ctx.getResources().getString(titleid);
		String text = ctx.getResources().getString(textid);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		builder.setTitle(title);
		builder.setMessage(text);
		// A null listener is enough here, since AlertDialog dismisses itself when any of its
		// buttons is tapped.
		builder.setNeutralButton("Close", null);

		return builder;
	}

}
