package com.ixlevia.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Child 0 is the square art, child 1 the content column. The column is measured first and
 * pinned to the bottom; the art is centered in the space left above it.
 */
public class SceneLayout extends ViewGroup {

    /** Minimum height (dp) kept above the content column. */
    static final int MIN_SCENE_DP = 160;
    /** The art is capped by a fraction of the width, a fixed size, and the scene height. */
    static final float ART_WIDTH = 0.72f;
    static final int ART_MAX_DP = 280;
    static final int ART_GAP_DP = 16;
    private int sceneH;

    public SceneLayout(Context ctx) { super(ctx); }
    public SceneLayout(Context ctx, AttributeSet a) { super(ctx, a); }
    public SceneLayout(Context ctx, AttributeSet a, int s) { super(ctx, a, s); }

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override protected void onMeasure(int ws, int hs) {
        int w = MeasureSpec.getSize(ws), h = MeasureSpec.getSize(hs);
        // Both children must be present, in this order.
        View art = getChildAt(0), col = getChildAt(1);
        // The AT_MOST limit keeps at least 160dp free above the column. It is clamped at 0 on
        // short screens.
        col.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, h - dp(MIN_SCENE_DP)), MeasureSpec.AT_MOST));
        // The column takes what it needs; the rest above it is the scene.
        sceneH = Math.max(0, h - col.getMeasuredHeight());
        // Square art, capped by width and by the scene height less a gap on each side.
        int box = Math.max(0, Math.min(Math.min(dp(ART_MAX_DP), Math.round(w * ART_WIDTH)),
                sceneH - dp(ART_GAP_DP) * 2));
        // At density 2.75 and 1080px wide: min(770, 778) = 770. With an 880px scene, 880 - 88 =
        // 792, so the box is 770px.
        art.measure(MeasureSpec.makeMeasureSpec(box, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(box, MeasureSpec.EXACTLY));
        // Takes the full spec size whatever its mode.
        setMeasuredDimension(w, h);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View art = getChildAt(0), col = getChildAt(1);
        int w = r - l, box = art.getMeasuredWidth();
        // Art centered in the scene.
        int top = (sceneH - box) / 2;
        // The box is at most the scene height less two gaps, so the top offset is at least one gap
        // unless the box is 0.
        art.layout((w - box) / 2, top, (w + box) / 2, top + box);
        // The column starts where the scene ends.
        col.layout(0, sceneH, w, sceneH + col.getMeasuredHeight());
    }

}
