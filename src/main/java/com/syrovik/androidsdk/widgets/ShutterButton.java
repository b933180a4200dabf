/*
 * Shows the camera_btn drawable as a shutter button with a press effect. Pressing scales it up to
 * 1.06 and fades in a white circle, and releasing scales it back down. The setScaleX override
 * redraws the view on each animation frame, and onDraw derives the circle's alpha from the current
 * scaleX.
 */
package com.syrovik.androidsdk.widgets;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.syrovik.androidsdk.R;

public class ShutterButton extends AppCompatImageView {

    private Paint paint;
    /**
     * Circle radius in pixels is the drawable's minimum height divided by 2.5; a 100 px drawable
     * gives 40 px.
     */
    private int radius;
    private DecelerateInterpolator interpolator = new DecelerateInterpolator();

    public ShutterButton(Context context) {
        this(context, null);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShutterButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Drawable controlDrawable = ContextCompat.getDrawable(context, R.drawable.camera_btn);
        setImageDrawable(controlDrawable);
        this.radius = (int) (controlDrawable.getMinimumHeight() / 2.5F);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
    }

    /**
     * Both directions run for 120 ms with a decelerating curve; the release waits 40 ms first, so
     * a quick tap still shows the effect.
     */
    private void setHighlighted(boolean highlight) {
        AnimatorSet animatorSet = new AnimatorSet();
        if (highlight) {
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(this, "scaleX", 1.06F),
                    ObjectAnimator.ofFloat(this, "scaleY", 1.06F)
            );
        } else {
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(this, "scaleX", 1.00F),
                    ObjectAnimator.ofFloat(this, "scaleY", 1.00F)
            );
            animatorSet.setStartDelay(40L);
        }
        animatorSet.setDuration(120L);
        animatorSet.setInterpolator(interpolator);
        animatorSet.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth() / 2;
        int height = getMeasuredHeight() / 2;
        // The alpha scales with how far scaleX is past 1 relative to 0.06: at 1.03 the correction
        // is 0.03, the ratio is 0.5 and the alpha is 127; at 1.06 it is 255. At rest no circle is
        // drawn.
        if (getScaleX() != 1) {
            final float correction = getScaleX() - 1;
            final float toScaleFactor = 0.06F;
            float alpha = correction / toScaleFactor;
            paint.setAlpha((int) (alpha * 255));
            canvas.drawCircle(width, height, radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super still handles the event, so click listeners fire; returning true claims the
        // gesture, so UP or CANCEL arrives after DOWN and the button always scales back.
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setHighlighted(true);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setHighlighted(false);
                break;
        }

        return true;
    }

    /**
     * The circle's alpha comes from scaleX, so invalidating here makes each animation frame redraw
     * it; scaleY moves in step and needs no override.
     */
    @Override
    public void setScaleX(float scaleX) {
        super.setScaleX(scaleX);
        invalidate();
    }
}
