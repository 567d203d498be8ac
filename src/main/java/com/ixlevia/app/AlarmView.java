package com.ixlevia.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The one renderer for the medication card used by both the alarm screen and
 * the done screen.
 */
final class AlarmView {

  /**
   * One parsed medication row. name is always set; dose and who stay null when absent.
   */
  static final class Med {
    String name;
    String dose; // may be null
    String who;  // "برای …" line when present
  }

  // Splits text lines into meds: "Name (dose)" rows, each optionally followed
  // by a "برای …" line naming who it is for.
  static List<Med> parse(String lines) {
    List<Med> out = new ArrayList<>();
    // Null input gives an empty list, and blank rows are skipped.
    String[] rows = (lines == null ? "" : lines).split("\n");
    for (String raw : rows) {
      String row = raw.trim();
      if (row.isEmpty()) {
        continue;
      }
      // A "برای" line attaches only to the preceding med, and only once. A second one, or one with
      // no med before it, becomes a med named by the whole row.
      if (row.startsWith(FOR) && !out.isEmpty() && out.get(out.size() - 1).who == null) {
        out.get(out.size() - 1).who = row.substring(FOR.length()).trim();
      } else {
        Med m = new Med();
        // The dose comes from the last " (": "A (x) (5 mg)" gives name "A (x)" and dose "5 mg". lp
        // > 0 keeps the name non-empty.
        int lp = row.lastIndexOf(" (");
        if (row.endsWith(")") && lp > 0) {
          m.name = row.substring(0, lp).trim();
          m.dose = row.substring(lp + 2, row.length() - 1).trim();
        } else {
          m.name = row;
        }
        out.add(m);
      }
    }
    return out;
  }

  private static final String FOR = "\u0628\u0631\u0627\u06cc "; // "برای "

  // The only title that promises a medication list.
  static final String NAMED_TITLE = "\u0648\u0642\u062a \u0645\u0635\u0631\u0641 \u062f\u0627\u0631\u0648";

  /** Fill a card root: stamps, title, meds, note. */
  static void bind(View root, String title, String lines, long firedAt, String fallbackTitle) {
    String stamp = TextArt.clock(firedAt);
    ((TextView) root.findViewById(R.id.alarm_time)).setText(stamp);
    ((TextView) root.findViewById(R.id.alarm_done_time)).setText(stamp);
    if (title == null || title.isEmpty()) {
      title = fallbackTitle;
    }
    ((TextView) root.findViewById(R.id.alarm_title)).setText(title);

    // Meds are parsed only for a medication alarm; any other title shows the
    // text as a plain note instead.
    boolean isMed = NAMED_TITLE.equals(title);
    // Other titles pass an empty list, so neither box gets rows and the raw text appears only as a
    // note in the alarm box.
    List<Med> meds = isMed ? parse(lines) : new ArrayList<>();
    fill(root.findViewById(R.id.alarm_meds), meds, isMed ? null : lines);
    // The done box never shows the note.
    fill(root.findViewById(R.id.alarm_done_meds), meds, null);
    // Larger gap above the done body when there is no med card.
    ViewGroup.MarginLayoutParams lp =
        (ViewGroup.MarginLayoutParams) root
            .findViewById(R.id.alarm_done_body).getLayoutParams();
    // Converts dp to px: at density 2.0, 16 dp is 32 px and 8 dp is 16 px.
    lp.topMargin = Math.round((meds.isEmpty() ? 16 : 8)
        * root.getResources().getDisplayMetrics().density);
  }

  private static void fill(LinearLayout box, List<Med> meds, String fallback) {
    // Clears the previous rows so a rebind does not duplicate them.
    box.removeAllViews();
    LayoutInflater inf = LayoutInflater.from(box.getContext());
    float density = box.getResources().getDisplayMetrics().density;
    for (int i = 0; i < meds.size(); i++) {
      Med m = meds.get(i);
      if (i > 0) {
        View line = new View(box.getContext());
        line.setBackgroundColor(ContextCompat.getColor(box.getContext(), R.color.dh_sheet_line));
        // A 1 dp divider between rows, never thinner than 1 px.
        box.addView(line, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Math.round(density))));
      }
      View row = inf.inflate(R.layout.alarm_med_row, box, false);
      ((TextView) row.findViewById(R.id.med_name)).setText(m.name);
      TextView dose = row.findViewById(R.id.med_dose);
      dose.setText(m.dose);
      // Empty or null dose and who views are hidden so the row collapses.
      dose.setVisibility(m.dose == null || m.dose.isEmpty() ? View.GONE : View.VISIBLE);
      TextView who = row.findViewById(R.id.med_who);
      who.setText(m.who);
      who.setVisibility(m.who == null || m.who.isEmpty() ? View.GONE : View.VISIBLE);
      box.addView(row);
    }
    if (fallback != null && !fallback.trim().isEmpty()) {
      TextView note = (TextView) inf.inflate(R.layout.alarm_note, box, false);
      note.setText(fallback.trim());
      box.addView(note);
    }
  }
}
