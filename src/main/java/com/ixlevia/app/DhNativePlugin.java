/*
 * Bridges the web page to Android features as the Capacitor plugin DhNative: a share chooser that
 * reports whether a target was picked, SMS User Consent code capture, settings and permission
 * pages, map-app detection and launch, and access to the stored taken-dose queue. load registers
 * two broadcast receivers and the consent launcher, and handleOnDestroy unregisters the receivers.
 * For sharing, share clears the chosen flag, chosenReceiver sets it when the chooser's callback
 * fires, and shareClosed reads it after a short delay. For codes, otp starts consent, smsReceiver
 * opens the consent screen, and onConsent pushes the parsed code into the WebView as an event.
 */
package com.ixlevia.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Native helpers for the Android WebView.
 *
 * Share completion is tracked through a PendingIntent sender attached to
 * Intent.createChooser(). SMS User Consent hands the received code to the web page
 * as a `dh-otp` event.
 */
@CapacitorPlugin(name = "DhNative")
public class DhNativePlugin extends Plugin {
	/**
	 * Broadcast action carried by the chooser's completion PendingIntent; the intent is pinned to
	 * this app's package and the receiver is registered as not exported.
	 */
	private static final String ACTION_CHOSEN = "com.ixlevia.app.SHARE_CHOSEN";

	/**
	 * These package names serve both installed() probing in mapApps and pinning the geo intent in
	 * openMap.
	 */
	static final String NESHAN = "org.rajman.neshan.traffic.tehran";
	static final String BALAD = "ir.balad";
	static final String GMAPS = "com.google.android.apps.maps";

	/**
	 * Runs only when the chooser sends the IntentSender from share, which happens after the user
	 * picks a target, so a dismissed chooser leaves chosen false.
	 */
	private final BroadcastReceiver chosenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			chosen = true;
		}
	};

	private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a successful retrieval that carries a consent intent goes on; any other status,
			// such as a timeout, is dropped without telling the page.
			if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
			Bundle bundle = intent.getExtras();
			if (bundle == null) return;
			Status status = (Status) bundle.get(SmsRetriever.EXTRA_STATUS);
			if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) return;
			Intent consent = bundle.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
			// The launcher is assigned in load, so a broadcast arriving before that is ignored; a
			// failed launch is swallowed and simply produces no dh-otp event.
			if (consent == null || consentLauncher == null) return;
			try {
				consentLauncher.launch(consent);
			} catch (RuntimeException ignored) {
			}
		}
	};

	/**
	 * Written by chosenReceiver and by share, and read by shareClosed; each share resets it so an
	 * earlier pick cannot resolve a later share.
	 */
	private boolean chosen;
	private ActivityResultLauncher<Intent> consentLauncher;

	@Override
	public void load() {
		Context context = getContext();
		// Not exported because only the app's own PendingIntent sends this action.
		ContextCompat.registerReceiver(context, chosenReceiver, new IntentFilter(ACTION_CHOSEN),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		// Exported because the SMS broadcast comes from outside the app, but only senders holding
		// SmsRetriever.SEND_PERMISSION can deliver it.
		ContextCompat.registerReceiver(
			context,
			smsReceiver,
			new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
			SmsRetriever.SEND_PERMISSION,
			null,
			ContextCompat.RECEIVER_EXPORTED
		);
		// Registered during load because activity-result launchers must be registered before the
		// activity starts; onConsent receives the consent screen's result.
		consentLauncher = getActivity().registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			this::onConsent
		);
	}

	@Override
	protected void handleOnDestroy() {
		// Receivers that are not registered throw IllegalArgumentException, which is ignored here.
		try {
			getContext().unregisterReceiver(chosenReceiver);
			getContext().unregisterReceiver(smsReceiver);
		} catch (IllegalArgumentException ignored) {
		}
	}

	/** Open the Android share chooser and resolve only after the user picks a target. */
	@PluginMethod
	public void share(PluginCall call) {
		String url = call.getString("url", "");
		String title = call.getString("title", "");
		String text = call.getString("text", "");
		// Text and url are joined with a newline, for example text "Hi" and url "U" give "Hi\nU";
		// with only one of them that one is shared, and with neither the call is rejected.
		if (!text.isEmpty()) url = url.isEmpty() ? text : text + "\n" + url;
		if (url.isEmpty()) {
			call.reject("Nothing to share");
			return;
		}

		Intent send = new Intent(Intent.ACTION_SEND)
			.setType("text/plain")
			.putExtra(Intent.EXTRA_TEXT, url);
		if (!title.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, title);

		chosen = false;
		// From Android 12 the PendingIntent must declare mutability; it is left mutable so the
		// system can fill in extras when it sends it.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
			? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
			: PendingIntent.FLAG_UPDATE_CURRENT;
		Intent completion = new Intent(ACTION_CHOSEN).setPackage(getContext().getPackageName());
		// The fixed request code 7301 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
		// shares instead of creating a new one each time.
		PendingIntent callback = PendingIntent.getBroadcast(getContext(), 7301, completion, flags);
		startActivityForResult(call, Intent.createChooser(send, title.isEmpty() ? null : title, callback.getIntentSender()), "shareClosed");
	}

	@ActivityCallback
	private void shareClosed(PluginCall call, ActivityResult result) {
		// The call can be null when the saved call is no longer available, and then there is
		// nothing to settle.
		if (call == null) return;
		// The pick broadcast and the chooser's activity result arrive separately; waiting 400 ms
		// gives the broadcast time to set chosen before the call resolves or rejects with
		// AbortError.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (chosen) call.resolve();
			else call.reject("Share canceled", "AbortError");
		}, 400);
	}

	/** Start SMS User Consent. The received code, if any, is emitted as `dh-otp`. */
	@PluginMethod
	public void otp(PluginCall call) {
		// The call always resolves, whether consent starts, fails or throws; the code itself
		// reaches the page later through the dh-otp event, and the null sender accepts messages
		// from any sender.
		try {
			SmsRetriever.getClient(getContext()).startSmsUserConsent(null)
				.addOnSuccessListener(unused -> call.resolve())
				.addOnFailureListener(error -> call.resolve());
		} catch (RuntimeException ignored) {
			call.resolve();
		}
	}

	/** Prefer MIUI's per-app permission editor on Xiaomi devices, falling back to the app details page. */
	@PluginMethod
	public void openAppSettings(PluginCall call) {
		Context context = getContext();
		String packageName = context.getPackageName();
		Intent miui = new Intent("miui.intent.action.APP_PERM_EDITOR")
			.putExtra("extra_pkgname", packageName)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		boolean xiaomi = "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
		try {
			// The manufacturer-specific editor is used only on a matching device where it resolves
			// to an activity; if starting it throws, the details page is tried, and only when that
			// also fails is the call rejected.
			context.startActivity(xiaomi && miui.resolveActivity(context.getPackageManager()) != null ? miui : details);
		} catch (RuntimeException ignored) {
			try {
				context.startActivity(details);
			} catch (RuntimeException fallback) {
				call.reject("No settings page");
				return;
			}
		}
		call.resolve();
	}

	/** Reports the full-screen and overlay permission states, the device maker and the SDK level. */
	@PluginMethod
	public void reminderStatus(PluginCall call) {
		JSObject out = new JSObject();
		out.put("fullScreen", MedAlarm.fullScreenState(getContext()));
		out.put("overlay", AlarmOverlay.allowed(getContext()) ? "granted" : "denied");
		// Lowercased with Locale.ROOT so the reported maker does not change with the device
		// language; a null maker becomes an empty string.
		out.put("maker", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT));
		out.put("sdk", Build.VERSION.SDK_INT);
		call.resolve(out);
	}

	/** Android 14+'s dedicated full-screen permission page, with an app-settings fallback. */
	@PluginMethod
	public void openFullScreenSetting(PluginCall call) {
		Context context = getContext();
		// On versions before Android 14, or if the page fails, openAppSettings settles the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			try {
				context.startActivity(new Intent(
					Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
					Uri.parse("package:" + context.getPackageName())
				).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				call.resolve();
				return;
			} catch (RuntimeException ignored) {
			}
		}
		// openAppSettings resolves or rejects this same call, so no settling happens here on this
		// path.
		openAppSettings(call);
	}

	/**
	 * Opens the "display over other apps" page, falling back to the app details page
	 * if the standard intent cannot be started.
	 */
	@PluginMethod
	public void openOverlaySetting(PluginCall call) {
		Context context = getContext();
		Uri packageUri = Uri.parse("package:" + context.getPackageName());
		try {
			context.startActivity(
				new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			);
		} catch (RuntimeException ignored) {
			context.startActivity(
				new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			);
		}
		call.resolve();
	}

	private boolean installed(String pkg) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not found, which
			// is reported as not installed.
			getContext().getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Which of the supported map apps are installed. */
	@PluginMethod
	public void mapApps(PluginCall call) {
		JSObject out = new JSObject();
		out.put("neshan", installed(NESHAN));
		out.put("balad", installed(BALAD));
		out.put("google", installed(GMAPS));
		call.resolve(out);
	}

	/** Pending "taken" records stored by the notification actions. */
	@PluginMethod
	public void takenQueue(PluginCall call) {
		JSObject out = new JSObject();
		out.put("entries", TakenStore.list(getContext()));
		call.resolve(out);
	}

	@PluginMethod
	public void takenAck(PluginCall call) {
		// Entries that are not strings or are null are skipped, and a missing keys array still
		// passes an empty list to TakenStore.ack.
		JSArray keys = call.getArray("keys");
		java.util.List<String> list = new java.util.ArrayList<>();
		if (keys != null) {
			for (int i = 0; i < keys.length(); i++) {
				String k = keys.optString(i, null);
				if (k != null) list.add(k);
			}
		}
		TakenStore.ack(getContext(), list);
		call.resolve();
	}

	/**
	 * Opens a geo: URI for the given coordinates or search text, pinned to the
	 * chosen map app's package when one is given.
	 */
	@PluginMethod
	public void openMap(PluginCall call) {
		String app = call.getString("app", "");
		// An unknown or empty app name leaves pkg null, so any app that handles geo URIs may open
		// the intent.
		String pkg = "neshan".equals(app) ? NESHAN : "balad".equals(app) ? BALAD : "google".equals(app) ? GMAPS : null;
		Double lat = call.getDouble("lat");
		Double lng = call.getDouble("lng");
		String label = call.getString("label", "");
		String q = call.getString("q", "");
		// With both coordinates, lat 1.5, lng 2.5 and label "Home" give
		// "geo:1.5,2.5?q=1.5,2.5(Home)"; if either coordinate is missing, the encoded search text
		// is used, as in "geo:0,0?q=" plus q.
		String data =
			lat != null && lng != null
				? "geo:" +
					lat +
					"," +
					lng +
					"?q=" +
					lat +
					"," +
					lng +
					(!label.isEmpty() ? "(" + Uri.encode(label) + ")" : "")
				: "geo:0,0?q=" + Uri.encode(q);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (pkg != null) intent.setPackage(pkg);

		try {
			getContext().startActivity(intent);
			call.resolve();
		} catch (RuntimeException ignored) {
			// No app can handle the URI.
			call.reject("No map app");
		}
	}

	private void onConsent(ActivityResult result) {
		// A declined consent screen or a result without data produces no event.
		if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
		String message = result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
		String code = OtpParser.code(message);
		if (code == null || getBridge() == null || getBridge().getWebView() == null) return;
		String script = "window.dispatchEvent(new CustomEvent('dh-otp',{detail:'" + code + "'}))";
		// The script is run on the WebView's own thread via post, since evaluateJavascript must
		// run on the UI thread.
		getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(script, null));
	}
}
