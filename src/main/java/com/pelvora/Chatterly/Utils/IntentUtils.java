package com.pelvora.Chatterly.Utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class IntentUtils
{

	// Starts the activity, and shows the specified error if the activity couldn't launch
	public static void startActivity(Context ctx, Intent i, String errorToast)
	{
		try
		{
			ctx.startActivity(i);
		}
		catch (Exception e1)
		{
			Toast.makeText(ctx, errorToast, Toast.LENGTH_SHORT).show();
		}
	}
}
