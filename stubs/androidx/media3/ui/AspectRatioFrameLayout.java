// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

/** A FrameLayout that, in RESIZE_MODE_FIT, narrows its width or height to the given ratio. */
public final class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;

    private int resizeMode = RESIZE_MODE_FIT;
    /** Width over height; 0 fills the frame. */
    private float aspectRatio;

    public AspectRatioFrameLayout(Context context) { super(context); }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
        requestLayout();
    }

    public void setAspectRatio(float ratio) {
        if (aspectRatio == ratio) return;
        aspectRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        if (resizeMode != RESIZE_MODE_FIT || aspectRatio <= 0 || width == 0 || height == 0) return;
        // A 1920 by 1000 frame at 16/9 narrows to 1778 wide; any mismatch resizes here, while
        // media3 leaves those within 1% alone.
        if ((float) width / height > aspectRatio) {
            width = Math.round(height * aspectRatio);
        } else {
            height = Math.round(width / aspectRatio);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
