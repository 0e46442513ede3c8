/*
 * Opens InboxActivity with the push's extras when a notification is tapped. NEW_TASK is needed
 * because a receiver context has no activity task.
 */
package com.pelriren.pop.app.activity;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

public class PushNotificationReceiver extends ParsePushBroadcastReceiver{
	
	private static final String TAG = "MyCustomReceiver";
	
	@Override
    public void onPushOpen(Context context, Intent intent) {

		Intent i = new Intent(context, InboxActivity.class);
        i.putExtras(intent.getExtras());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
     }
}
