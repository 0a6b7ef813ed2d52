/*
 * Turns server error codes into user-facing text and shows them as an alert, a toast, or a
 * message-send alert that offers resending and, for an ended subscription, renewal.
 */
package com.pelvora.Chatterly.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.pelvora.Chatterly.Database.Message;
import com.pelvora.Chatterly.UI.Activities.SubscriptionActivity;

public class ErrorUtils
{
	/**
	 * Null or empty and connection_error both read as a connection failure; unknown codes are
	 * echoed, so "x" gives "There was a problem: x".
	 */
	public static String getDescription(String error)
	{
		if (error == null || error.isEmpty())
		{
			return "Unable to connect to the server.";
		}
		else if (error.equals("not_verified"))
		{
			return "Your email address hasn't been verified yet.";
		}
		else if (error.equals("invalid_conversation"))
		{
			return "The conversation doesn't exist on the server.";
		}
		else if (error.equals("too_quick"))
		{
			return "You are sending messages too quickly.";
		}
		else if (error.equals("member_not_found"))
		{
			return "One or more members don't have Chatterly.";
		}
		else if (error.equals("name_taken"))
		{
			return "A public conversation already exists with the same name.";
		}
		else if (error.equals("receipt_used"))
		{
			return "This purchase has already been used.";
		}
		else if (error.equals("subscription_ended"))
		{
			return "Your subscription has ended.";
		}
		else if (error.equals("connection_error"))
		{
			return "Unable to connect to the server.";
		}
		else if (error.equals("not_member"))
		{
			return "You have been removed from this conversation.";
		}
		else if (error.equals("payment_error"))
		{
			return "There was a problem with the payment.";
		}
		else
		{
			return "There was a problem: " + error;
		}
	}

	public static void showAlert(final Context ctx, String title, String error, final DialogInterface.OnDismissListener listener)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setNeutralButton("Close", null);
		b.setTitle(title);
		b.setMessage(getDescription(error));
		AlertDialog dlg = b.create();

		// The dismiss listener is attached only when given, letting callers act once the alert
		// closes by its Close button or otherwise.
		if (listener != null)
		{
			dlg.setOnDismissListener(listener);
		}

		dlg.show();
	}

	/**
	 * Prefixes the title, so a null error with title "Send failed" shows "Send failed: Unable to
	 * connect to the server.".
	 */
	public static void showToast(Context ctx, String title, String error)
	{
		Toast.makeText(ctx, title + ": " + getDescription(error), Toast.LENGTH_SHORT).show();
	}

	public static void showAlert(final Context ctx, final Message msg)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setTitle("Error sending message");
		b.setMessage(getDescription(msg.getLastError()));
		b.setNegativeButton("Close", null);
		// Resend asks the message to send itself again with the same context.
		b.setNeutralButton("Resend", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				msg.send(ctx);
			}
		});

		// The literal comes first so a null last error just fails the check; on a match, this text
		// replaces the one set above and a Renew button opens SubscriptionActivity.
		if ("subscription_ended".equals(msg.getLastError()))
		{
			b.setMessage("Your subscription has ended. Would you like to renew it?");
			b.setPositiveButton("Renew", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent i = new Intent(ctx, SubscriptionActivity.class);
					ctx.startActivity(i);
				}
			});
		}

		b.show();
	}
}
