// Stand-in for the MaterialShowcaseView library (uk.co.deanwild.materialshowcaseview), which no
// registry here serves: a small working replacement of the Builder members the app calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A one-off hint laid over an activity: a mask of one colour, with a circle left clear around the
 * target when a radius is set, and the content text with a dismiss button in the larger space
 * above or below the target. The button, or any touch when dismiss-on-touch is set, removes it.
 */
public class MaterialShowcaseView extends FrameLayout {

    private View target;
    private boolean useAutoRadius = true;
    private int radius = 0;
    private int maskColour = Color.argb(200, 0, 0, 0);
    private boolean dismissOnTouch = false;

    private final LinearLayout content;
    private final TextView contentText;
    private final Button dismissButton;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mask = new Path();

    MaterialShowcaseView(Activity activity) {
        super(activity);
        setWillNotDraw(false);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        contentText = new TextView(activity);
        contentText.setTextColor(Color.WHITE);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        content.addView(contentText);

        dismissButton = new Button(activity);
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        content.addView(dismissButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** The target's bounds in this view: left, top, right, bottom. */
    private int[] targetBounds() {
        int[] targetAt = new int[2];
        int[] maskAt = new int[2];
        target.getLocationInWindow(targetAt);
        getLocationInWindow(maskAt);
        int left = targetAt[0] - maskAt[0];
        int top = targetAt[1] - maskAt[1];
        return new int[]{left, top, left + target.getWidth(), top + target.getHeight()};
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] bounds = targetBounds();
        int spaceBelow = getHeight() - bounds[3];
        int y = spaceBelow >= bounds[1] ? bounds[3] : bounds[1] - content.getHeight();
        content.setY(Math.max(0, Math.min(y, getHeight() - content.getHeight())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] bounds = targetBounds();
        int holeRadius = useAutoRadius ? Math.max(target.getWidth(), target.getHeight()) / 2 : radius;
        mask.reset();
        mask.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        if (holeRadius > 0) {
            mask.addCircle((bounds[0] + bounds[2]) / 2f, (bounds[1] + bounds[3]) / 2f, holeRadius, Path.Direction.CW);
        }
        maskPaint.setColor(maskColour);
        canvas.drawPath(mask, maskPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The mask takes every touch, so the screen under it cannot be used while it shows.
        if (dismissOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
            dismiss();
        }
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView showcaseView;
        private int delay = 0;

        public Builder(Activity activity) {
            this.activity = activity;
            this.showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        /** Whether the clear circle fits the target; otherwise its radius is setRadius's. */
        public Builder setUseAutoRadius(boolean useAutoRadius) {
            showcaseView.useAutoRadius = useAutoRadius;
            return this;
        }

        public Builder setRadius(int radius) {
            showcaseView.radius = radius;
            return this;
        }

        public Builder setContentTextColor(int colour) {
            showcaseView.contentText.setTextColor(colour);
            return this;
        }

        public Builder setMaskColour(int colour) {
            showcaseView.maskColour = colour;
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            showcaseView.dismissButton.setText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.contentText.setText(text);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setDelay(int millis) {
            delay = millis;
            return this;
        }

        /** Lays the hint over the activity once the delay has passed. */
        public MaterialShowcaseView show() {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) activity.getWindow().getDecorView()).addView(showcaseView,
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }, delay);
            return showcaseView;
        }
    }
}
