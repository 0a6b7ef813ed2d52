/*
 * Handles inviting contacts by email and composing a feedback email. The invite flow runs in
 * order: the varargs or list entry shows a dialog asking for a personal message, and its Invite
 * button passes the typed text to the sending method. That method shows a spinner, posts names and
 * first email addresses to the server, and reports the outcome through a toast or an error alert
 * and the optional InviteMemberDelegate. sendFeedback gathers device, storage and memory details,
 * sized by formatSize, into the body of an email sent through an app chooser.
 */
package com.pelvora.Chatterly.Utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvora.Chatterly.Database.Member;
import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.Network.NetworkRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailUtils
{
	/**
	 * Callback for the end of an invite flow; the argument is the server's sent count on success,
	 * -1 on Cancel and 0 on failure, so a success with zero emails sent also arrives as 0.
	 */
	public interface InviteMemberDelegate
	{
		// Invituing has complete, total = number of invites sent
		// -1: User canceled, 0: Error sending emails
		public void inviteComplete(int num);
	}

	// Verifies that an email address has the correct email format (something@domain.com)
	public static boolean verifyEmail(String email)
	{
		Pattern pattern;
		Matcher matcher;
		String EMAIL_PATTERN = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$";

		pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(email);
		return matcher.matches();
	}

	// Prompts to invite the speicifed members to Chatterly.
	public static void inviteMembersToChatterly(Context ctx, Member... members)
	{
		// Copies the varargs into a list and passes a null message and delegate, so the dialog
		// shows its default prompt and no callback runs.
		ArrayList<Member> ms = new ArrayList<Member>(members.length);
		for(int i = 0; i < members.length; i++)
		{
			ms.add(members[i]);
		}

		inviteMembersToChatterly(ctx, ms, null, null);
	}

	// Prompts to invite the specified members to Chatterly.
	// Prompts for a message, and notifies the specified delegate.
	public static void inviteMembersToChatterly(Context ctx, List<Member> members, String alertMessage, InviteMemberDelegate delegate)
	{
		// Set up alertview for message

		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(ctx);
		tv.setText(alertMessage == null ? "Enter a personal message to show in the email." : alertMessage);
		tv.setGravity(Gravity.CENTER);
		tv.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
		tv.setPadding(10, 10, 10, 10);
		ll.addView(tv);

		final EditText msg = new EditText(ctx);
		// Flags are OR'd together: plain text with sentence capitalisation, several lines and
		// autocorrect.
		msg.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE | EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT);
		msg.setHint("Personal message");
		ll.addView(msg);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		builder.setTitle("Invite to Chatterly");
		builder.setView(ll);
		builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Cancel reports -1; with no delegate the dialog just closes.
				if (delegate != null)
				{
					delegate.inviteComplete(-1);
				}
			}
		});
		builder.setPositiveButton("Invite", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The field is read when Invite is tapped, so an untouched field sends an empty
				// message.
				inviteMembersToChatterlyWithUserMessage(ctx, members, msg.getText().toString(), delegate);
			}
		});

		builder.show();
	}

	// Invites the specified members to chatterly with the specified message
	public static void inviteMembersToChatterlyWithUserMessage(final Context ctx, List<Member> members, String userMessage, final InviteMemberDelegate delegate)
	{
		try
		{
			// Show a spinner while sending emails

			final ProgressDialog dialog = new ProgressDialog(ctx);
			// Counts every member passed in, including any skipped below for having no email
			// address.
			dialog.setMessage(members.size() == 1 ? "Inviting 1 person..." : "Inviting " + members.size() + " people...");
			dialog.setIndeterminate(true);
			dialog.show();

			// Send request to invite the members

			JSONObject dict = new JSONObject();
			dict.put("msg", userMessage);

			JSONArray people = new JSONArray();
			dict.put("people", people);

			for (Member m : members)
			{
				// Members with no email are left out, and only the first address of each is sent.
				if (m.getEmailAddresses().size() != 0)
				{
					JSONObject o = new JSONObject();
					o.put("name", m.getDisplayName());
					o.put("email", m.getEmailAddresses().get(0));

					people.put(o);
				}
			}

			NetworkRequest.send(ctx, "/inviteToApp", dict, new NetworkRequest.Delegate()
			{
				@Override
				public void progress(int sent, int sendTotal, int received, int receiveTotal)
				{

				}

				@Override
				public void success(JSONObject data)
				{
					dialog.dismiss();

					// optInt yields 0 if the reply lacks emailsSent; a value of 3 shows "3 emails
					// sent" and 1 shows "1 email sent".
					int num = data.optInt("emailsSent");
					Toast.makeText(ctx, num == 1 ? "1 email sent" : num + " emails sent", Toast.LENGTH_SHORT).show();
					NotificationCenter.trigger("InviteSent");

					if (delegate != null)
					{
						delegate.inviteComplete(num);
					}
				}

				@Override
				public void failed(String error, JSONObject data)
				{
					dialog.dismiss();
					// ErrorUtils turns the error code into readable text; the delegate then
					// receives 0.
					ErrorUtils.showAlert(ctx, "Unable to send emails", error, null);

					if (delegate != null)
					{
						delegate.inviteComplete(0);
					}
				}
			});
		}
		catch (Exception exc)
		{
			// Errors while building the JSON land here, and the delegate is not called on this
			// path.
			exc.printStackTrace();
		}
	}

	/**
	 * Divides by 1024 per unit with integer truncation: 5,000,000 gives 4882 KB and then 4 MB,
	 * while 1023 stays "1023 B". The last bound ends in a long literal so its product does not
	 * overflow int.
	 */
	public static String formatSize(long size)
	{
		if (size < 1024) return size + " B";
		if (size < 1024 * 1024) return (size / 1024) + " KB";
		if (size < 1024 * 1024 * 1024) return (size / 1024 / 1024) + " MB";
		if (size < 1024 * 1024 * 1024 * 1024l) return (size / 1024 / 1024 / 1024) + " GB";
		return (size / 1024 / 1024 / 1024 / 1024) + " TB";
	}

	// Triggers an intent to send feedback via e-mail. Figures out the user's device, etc.
	public static void sendFeedback(Context c)
	{
		try
		{
			StringBuilder sb = new StringBuilder();

			// Device info

			sb.append("\n\n");

			// The two blank lines before this heading leave room at the top for the user's own
			// text.
			sb.append("Technical Details:\n");
			sb.append(" - Device: " + android.os.Build.MODEL + "\n");
			sb.append(" - OS: Android " + android.os.Build.VERSION.RELEASE + "\n");
			// getPackageInfo can throw NameNotFoundException, which the final catch only logs, so
			// no email is started in that case.
			sb.append(" - App: " + c.getApplicationInfo().loadLabel(c.getPackageManager()).toString() + " " + c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName + "\n");

			String state = Environment.getExternalStorageState();

			// Mounted, read-only and checking states measure the volume; the other states only
			// name why it is unavailable.
			if (state.equals(Environment.MEDIA_MOUNTED))
			{
				StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				// Casting before multiplying avoids int overflow: 1,000,000 blocks of 4096 bytes
				// is 4,096,000,000, beyond the int limit.
				long freeSpace = (long) statfs.getFreeBlocks() * statfs.getBlockSize();
				long totalSpace = (long) statfs.getBlockCount() * statfs.getBlockSize();
				sb.append(" - External Storage: " + formatSize(freeSpace) + " free of " + formatSize(totalSpace) + "\n");
			}
			else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
			{
				StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				long freeSpace = (long) statfs.getFreeBlocks() * statfs.getBlockSize();
				long totalSpace = (long) statfs.getBlockCount() * statfs.getBlockSize();
				sb.append(" - External Storage: " + formatSize(freeSpace) + " free of " + formatSize(totalSpace) + " (Readonly)\n");
			}
			else if (state.equals(Environment.MEDIA_BAD_REMOVAL))
			{
				sb.append(" - External Storage: Unavailable (bad removal)\n");
			}
			else if (state.equals(Environment.MEDIA_CHECKING))
			{
				StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				long freeSpace = (long) statfs.getFreeBlocks() * statfs.getBlockSize();
				long totalSpace = (long) statfs.getBlockCount() * statfs.getBlockSize();
				sb.append(" - External Storage: " + formatSize(freeSpace) + " free of " + formatSize(totalSpace) + " (Checking)\n");
			}
			else if (state.equals(Environment.MEDIA_NOFS))
			{
				sb.append(" - External Storage: Unavailable (No file system)\n");
			}
			else if (state.equals(Environment.MEDIA_REMOVED))
			{
				sb.append(" - External Storage: Unavailable (Removed)\n");
			}
			else if (state.equals(Environment.MEDIA_SHARED))
			{
				sb.append(" - External Storage: Unavailable (Shared via USB)\n");
			}
			else if (state.equals(Environment.MEDIA_UNMOUNTABLE))
			{
				sb.append(" - External Storage: Unavailable (Corrupted file system)\n");
			}
			else if (state.equals(Environment.MEDIA_UNMOUNTED))
			{
				sb.append(" - External Storage: Unavailable (Not mounted)\n");
			}
			else
			{
				sb.append(" - External Storage: Unavailable\n");
			}

			// Measures the partition at Environment.getRootDirectory(), reported under the
			// Internal Storage label.
			StatFs statfs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
			long freeSpace = (long) statfs.getFreeBlocks() * statfs.getBlockSize();
			long totalSpace = (long) statfs.getBlockCount() * statfs.getBlockSize();
			sb.append(" - Internal Storage: " + formatSize(freeSpace) + " free of " + formatSize(totalSpace) + "\n");

			ActivityManager activityMan = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			activityMan.getMemoryInfo(memInfo);

			// availMem and totalMem were filled in by the getMemoryInfo call above.
			sb.append(" - Memory: " + formatSize(memInfo.availMem) + " free of " + formatSize(memInfo.totalMem) + "\n");

			// Send the intent to send feedback

			final Intent intent = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type steers the chooser toward email apps.
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"Sample Studio <feedback@studio.example>"});
			intent.putExtra(Intent.EXTRA_SUBJECT, c.getApplicationInfo().loadLabel(c.getPackageManager()).toString() + " - Feedback & Suggestions");
			intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			c.startActivity(Intent.createChooser(intent, "Send feedback via"));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
