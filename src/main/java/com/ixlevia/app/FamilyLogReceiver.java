/*
 * Handles the quick log action on the family late-dose notification. intent packs the dose fields
 * into a broadcast PendingIntent, and onReceive logs the dose on a background thread. It then
 * replaces the notification with either a logged confirmation or the late notice carrying a
 * failure message.
 */
package com.ixlevia.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** The quick family-option action shown on the late-dose notification. */
public class FamilyLogReceiver extends BroadcastReceiver {
	static final String ACTION = "com.ixlevia.app.FAMILY_LOG";
	/**
	 * The notification id doubles as the request code, so FLAG_UPDATE_CURRENT replaces the extras
	 * of an earlier intent with the same id; a missing done object leaves both confirmation texts
	 * empty.
	 */
	static PendingIntent intent(Context context, int id, JSONObject data) {
		JSONObject done = data.optJSONObject("done");
		return PendingIntent.getBroadcast(context, id, new Intent(context, FamilyLogReceiver.class)
			.setAction(ACTION)
			.putExtra("id", id)
			.putExtra("key", data.optString("key"))
			.putExtra("med", data.optString("med"))
			.putExtra("day", data.optString("day"))
			.putExtra("time", data.optString("time"))
			.putExtra("who", data.optString("who"))
			.putExtra("title", data.optString("title"))
			.putExtra("doneTitle", done == null ? "" : done.optString("title"))
			.putExtra("doneBody", done == null ? "" : done.optString("body")), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
	}
	@Override public void onReceive(Context context, Intent intent) {
		if (!ACTION.equals(intent.getAction())) return;
		Context app = context.getApplicationContext();
		// goAsync keeps the broadcast alive while the thread works, and finish in the finally
		// block ends it even when logging throws.
		PendingResult pending = goAsync();
		new Thread(() -> {
			try {
				int id = intent.getIntExtra("id", 0);
				PendingIntent open = LateDoseWorker.openMeds(app, id);
				LateDoseWorker.channels(app);
				if (LateDoseWorker.logDose(app, intent.getStringExtra("med"), intent.getStringExtra("day"), intent.getStringExtra("time"))) {
					SharedPreferences prefs = app.getSharedPreferences(LateDoseWorker.PREFS, Context.MODE_PRIVATE);
					// The stored set is copied before adding the key, because the set returned by
					// getStringSet must not be modified in place.
					Set<String> done = new HashSet<>(prefs.getStringSet(LateDoseWorker.DONE, new HashSet<>()));
					done.add(intent.getStringExtra("key"));
					prefs.edit().putStringSet(LateDoseWorker.DONE, done).apply();
					// Posting under the same id replaces the late notification with the silent
					// logged confirmation.
					LateDoseWorker.post(app, id, FamilyNotif.done(app, LateDoseWorker.DONE_CHANNEL, intent.getStringExtra("doneTitle"), intent.getStringExtra("doneBody"), true, System.currentTimeMillis(), open));
				} else {
					// The null action hides the quick-log buttons, so the reposted notice shows
					// only the failure text and alerts silently.
					LateDoseWorker.post(app, id, FamilyNotif.late(app, LateDoseWorker.CHANNEL, intent.getStringExtra("who"), intent.getStringExtra("time"), intent.getStringExtra("title"), app.getString(R.string.fam_log_failed), open, null).setOnlyAlertOnce(true).setSilent(true));
				}
			} finally { pending.finish(); }
		}).start();
	}
}
