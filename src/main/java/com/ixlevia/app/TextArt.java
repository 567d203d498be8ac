package com.ixlevia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * رندر متن فارسی/RTL روی Canvas به بیتمپ و تبدیل ارقام لاتین به فارسی.
 */
final class TextArt {

  private TextArt() {}

  /** ارقام لاتین را با فارسی جایگزین می‌کند (۰۱۲۳۴۵۶۷۸۹). */
  static String fa(String s) {
    if (s == null) return "";
    final StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      // Adding 1728 maps ASCII '0' (48) to U+06F0 (1776), the Persian zero. For example, '7' (55)
      // becomes U+06F7.
      sb.append(c >= '0' && c <= '9' ? (char) (c + 1728) : c);
    }
    return sb.toString();
  }

  /** زمان داده‌شده (یا اکنون اگر ≤ ۰ باشد) به وقت Asia/Tehran با قالب H:mm و ارقام فارسی. */
  static String clock(long epochMs) {
    // Locale.US keeps the formatted digits Latin so that fa() converts every one of them. The
    // pattern H gives no leading hour zero, as in 9:05.
    final SimpleDateFormat f = new SimpleDateFormat("H:mm", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
    return fa(f.format(new Date(epochMs > 0 ? epochMs : System.currentTimeMillis())));
  }

  /**
   * If the font fails to load, the default typeface is used instead of aborting the render.
   */
  private static TextPaint paint(Context c, int fontRes, float sizeSp) {
    final TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    Typeface tf = null;
    try { tf = ResourcesCompat.getFont(c, fontRes); } catch (RuntimeException ignored) {}
    p.setTypeface(tf); // null ⇒ فونت پیش‌فرض
    // scaledDensity makes the text size follow the user's font-scale setting.
    p.setTextSize(sizeSp * c.getResources().getDisplayMetrics().scaledDensity);
    p.setColor(0xFF000000); // مشکی کامل
    return p;
  }

  /** عرض پیکسلی یک خط متن. */
  static int width(Context c, String text, int fontRes, float sizeSp) {
    return (int) Math.ceil(Layout
      .getDesiredWidth(text == null ? "" : text, paint(c, fontRes, sizeSp)));
  }

  /**
   * متن را با جهت RTL در یک بیتمپ ALPHA_8 رندر می‌کند؛ عرض بیتمپ به اندازه‌ی
   * محتوا (حداکثر maxWidth) و ارتفاعش تا پایین آخرین خط نمایش‌داده‌شده
   * (حداکثر maxLines خط) است.
   */
  static Bitmap render(Context c, String text, int fontRes, float sizeSp,
                       int maxWidth, int maxLines, boolean center) {
    final String t = text == null ? "" : text;
    final TextPaint p = paint(c, fontRes, sizeSp);
    // عرض محتوا با گرد کردن رو به بالا و ۲ پیکسل اضافه، همیشه داخل maxWidth
    final int wantW = (int) Math.ceil(Layout.getDesiredWidth(t, p)) + 2;
    // The floor of 1 is needed because createBitmap rejects a zero width, which a maxWidth of 0 or
    // less would produce.
    final int sw = Math.max(1, Math.min(wantW, maxWidth));
    final Layout.Alignment al = center ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
    final StaticLayout sl;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      sl = StaticLayout.Builder.obtain(t, 0, t.length(), p, sw)
        .setAlignment(al)
        .setTextDirection(TextDirectionHeuristics.RTL)
        .setLineSpacing(0f, 1f)
        .setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED)
        .setIncludePad(true)
        .setMaxLines(maxLines)
        .setEllipsize(android.text.TextUtils.TruncateAt.END)
        .build();
    } else {
      // API پایین‌تر از ۲۳: سازنده‌ی قدیمی StaticLayout
      sl = new StaticLayout(t, p, sw, al, 1.15f, 0f, true);
    }
    // ارتفاع تا پایین آخرین خط نمایش‌داده‌شده
    final int lines = Math.min(sl.getLineCount(), maxLines);
    // The pre-23 layout has no line limit, so lines beyond maxLines are cut off here by the height
    // and by the clip below.
    final int sh = Math.max(1, sl.getLineBottom(lines - 1));
    // ALPHA_8 keeps only alpha, so the black paint shows only through its full opacity. The bitmap
    // serves as a mask.
    final Bitmap b = Bitmap.createBitmap(sw, sh, Bitmap.Config.ALPHA_8);
    b.setDensity(c.getResources().getDisplayMetrics().densityDpi); // چگالی واقعی دستگاه
    final Canvas cv = new Canvas(b);
    cv.clipRect(0, 0, sw, sh);
    sl.draw(cv);
    return b;
  }
}
