package com.ixlevia.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.getcapacitor.CapConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * مصرف‌های «مصرف شد» که محلی در TakenStore ثبت شده‌اند را با کوکی WebView
 * به endpoint سرور (/api/app/meds/<id>/dose/) با status=taken می‌فرستد و
 * خط‌هایی را که کارشان تمام شده (موفق، خراب یا پاسخ قطعی ۴۰۰/۴۰۴) ack می‌کند؛
 * بقیه برای تلاش بعدی (backoff) می‌مانند.
 */
public class TakenSyncWorker extends Worker {

  /**
   * Unique work name. With REPLACE, enqueuing again cancels any pending or running sync under this
   * name, so only the newest request runs.
   */
  private static final String NAME = "dh-taken-sync";

  public TakenSyncWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  /** کار یکتا را با نیاز به شبکه و backoff نمایی زمان‌بندی می‌کند (کار قبلی جایگزین می‌شود). */
  static void enqueue(Context ctx) {
    final Constraints c =
        new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    // After a failed run, retries start about 30 seconds later and the delay grows exponentially.
    final OneTimeWorkRequest req =
        new OneTimeWorkRequest.Builder(TakenSyncWorker.class)
            .setConstraints(c)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build();
    WorkManager.getInstance(ctx)
        .enqueueUniqueWork(NAME, ExistingWorkPolicy.REPLACE, req);
  }

  /**
   * Each stored key must have the form deviceId|day|time. A key of any other shape is acked as
   * unsendable. Rows without a key are neither sent nor acked.
   */
  @Override public Result doWork() {
    final Context ctx = getApplicationContext();
    final JSONArray rows = TakenStore.list(ctx);
    if (rows.length() == 0) return Result.success();
    final Uri server = Uri.parse(CapConfig.loadDefault(ctx).getServerUrl());
    final String origin = server.getScheme() + "://" + server.getAuthority();
    final String cookie = CookieManager.getInstance().getCookie(origin);
    // Without the session cookie nothing is sent. Returning success leaves the rows stored for a
    // later enqueue instead of retrying now.
    if (cookie == null || !cookie.contains("visit_patient=")) return Result.success(); // هنوز لاگین نشده
    final List<String> done = new ArrayList<>();
    boolean retry = false;
    for (int i = 0; i < rows.length(); i++) {
      final JSONObject row = rows.optJSONObject(i);
      final String key = row == null ? null : row.optString("key", null);
      final String[] p = key == null ? new String[0] : key.split("\\|");
      if (p.length != 3) { if (key != null) done.add(key); continue; } // خط خراب: کنار گذاشته می‌شود
      try {
        // Any other status, or an exception, falls through to the retry flag below.
        final int code = post(origin, cookie, p[0], p[1], p[2]);
        if (code >= 200 && code < 300) { done.add(key); continue; }
        // ۴۰۰/۴۰۴ پاسخ قطعی است؛ تلاش دوباره بی‌فایده است
        if (code == 400 || code == 404) { done.add(key); continue; }
      } catch (Exception ignored) {}
      retry = true; // خطای شبکه/سرور موقت: بگذار بماند، backoff بعدی
    }
    // Finished keys are acked even when other rows will retry, so a retried run resends only the
    // rows that failed.
    if (!done.isEmpty()) TakenStore.ack(ctx, done);
    return retry ? Result.retry() : Result.success();
  }

  private static int post(String origin, String cookie, String deviceId, String day, String time)
      throws Exception {
    // deviceId is percent-encoded so that a slash or space in it stays inside one path segment.
    final HttpURLConnection c =
        (HttpURLConnection) new URL(origin + "/api/app/meds/" + Uri.encode(deviceId) + "/dose/")
            .openConnection();
    try {
      c.setConnectTimeout(15000);
      c.setReadTimeout(15000);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Cookie", cookie);
      c.setRequestProperty("Content-Type", "application/json");
      c.setRequestProperty("Accept", "application/json");
      final byte[] body = new JSONObject()
        .put("day", day)
        .put("time", time)
        .put("status", "taken")
        .toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream os = c.getOutputStream()) { os.write(body); }
      return c.getResponseCode();
    } finally { c.disconnect(); }
  }
}
