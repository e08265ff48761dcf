/*
 * Draws a rotating 270-degree arc around a chosen anchor view, shown by show() and removed by
 * hide(). A ValueAnimator drives startAngle from 0 to 360 each second and invalidates the view. On
 * each frame, onDraw turns the anchor's window position into this view's coordinates. Without a
 * laid-out anchor the ring is centred in this view.
 */
package sanity.podcast.freak;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Spinning ring drawn around the play button (the anchor) while playback is buffering. The ring
 * view lies over the anchor in the layout; it finds the anchor's centre on every draw, so it
 * follows it through layout changes.
 */
public class PlayLoadingRingView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Reused by onDraw for window positions, so no arrays are made per frame.
     */
    private final int[] ownLocation = new int[2];
    private final int[] anchorLocation = new int[2];
    private final float strokeWidth;
    private View anchor;
    private ValueAnimator spinner;
    private float startAngle;

    public PlayLoadingRingView(Context context) {
        this(context, null);
    }

    public PlayLoadingRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        TypedValue accent = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        // Falls back to white when the theme's accent is not a plain color value.
        paint.setColor(accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? accent.data : 0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        setVisibility(GONE);
    }

    public void setAnchor(View anchor) {
        this.anchor = anchor;
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
        // A second show() while spinning keeps the running animator instead of starting another.
        if (spinner == null) {
            spinner = ValueAnimator.ofFloat(0f, 360f);
            spinner.setDuration(1000);
            spinner.setRepeatCount(ValueAnimator.INFINITE);
            spinner.setInterpolator(new LinearInterpolator());
            spinner.addUpdateListener(a -> {
                startAngle = (float) a.getAnimatedValue();
                invalidate();
            });
            spinner.start();
        }
    }

    public void hide() {
        if (spinner != null) {
            spinner.cancel();
            // Cleared so the next show() starts a fresh spin from angle 0.
            spinner = null;
        }
        setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animator from invalidating a view that is no longer attached.
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - strokeWidth;
        if (anchor != null && anchor.getWidth() > 0) {
            // The anchor's centre and half size, in this view's coordinates
            getLocationInWindow(ownLocation);
            anchor.getLocationInWindow(anchorLocation);
            cx = anchorLocation[0] - ownLocation[0] + anchor.getWidth() / 2f;
            cy = anchorLocation[1] - ownLocation[1] + anchor.getHeight() / 2f;
            // Example: 3dp is 6px at density 2. A 48px anchor whose corner lies 26px right of and
            // below the corner of this 100px view gives centre (50, 50) and radius 24 + 6 = 30.
            // The clamp below allows 50 - 3 = 47, so 30 stays.
            radius = Math.max(anchor.getWidth(), anchor.getHeight()) / 2f + strokeWidth;
            // Kept inside this view's bounds
            radius = Math.min(radius, Math.min(Math.min(cx, getWidth() - cx), Math.min(cy, getHeight() - cy)) - strokeWidth / 2);
        }
        // A view too small for the stroke, or an anchor touching the edge, draws nothing.
        if (radius <= 0) return;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, startAngle, 270f, false, paint);
    }
}
