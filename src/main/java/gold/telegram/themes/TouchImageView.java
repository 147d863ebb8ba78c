/*
 * Shows a picture scaled to fit inside the view and centred, then enlarged by a zoom factor about
 * the view's centre. The zoom comes from setZoom or from a pinch, which a ScaleGestureDetector
 * reports. The image matrix is built again whenever the picture, the view size or the zoom
 * changes. Touches with one finger go to the normal ImageView handling, so clicks still work; once
 * a second finger lands, the view's press is cancelled for the rest of that gesture.
 */
package gold.telegram.themes;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that fits its picture in the middle and zooms it about the centre, through setZoom
 * or a pinch. A tap still reaches its click listener; a pinch does not click.
 */
public class TouchImageView extends AppCompatImageView {
    private static final String TAG = "TouchImageView";
    private static final float MAX_ZOOM = 4f;
    private ScaleGestureDetector scaleDetector;
    /**
     * The zoom relative to the fitted picture, kept between 1 and MAX_ZOOM by setZoom.
     */
    private float zoom = 1f;
    /**
     * Becomes true as soon as a gesture has more than one pointer and stays true until the next
     * ACTION_DOWN, so lifting the second finger does not turn the rest of the pinch into a tap.
     */
    private boolean pinched;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The image matrix only takes effect in MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector reports the change since its last event, so it multiplies the
                // current zoom. For example, zoom 2 with a factor of 1.1 gives 2.2, and at zoom 4
                // any factor above 1 is clamped back to 4.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    /**
     * 1 shows the fitted picture; the zoom is kept between 1 and 4.
     */
    public void setZoom(float scale) {
        zoom = Math.max(1f, Math.min(MAX_ZOOM, scale));
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int width = getWidth(), height = getHeight();
        // Before layout the size is 0; onSizeChanged calls this again once the size is known.
        if (drawable == null || width == 0 || height == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // Fit scale example: a 1080x1920 view with a 540x540 picture gives min(2, 3.56) = 2, so
        // the picture is 1080x1080. The next line translates it by (0, 420) to centre it
        // vertically.
        float fit = Math.min((float) width / drawable.getIntrinsicWidth(), (float) height / drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(fit, fit);
        matrix.postTranslate((width - drawable.getIntrinsicWidth() * fit) / 2, (height - drawable.getIntrinsicHeight() * fit) / 2);
        // Scaling about the view's centre keeps that point fixed. There is no panning, so a zoomed
        // picture always stays centred.
        matrix.postScale(zoom, zoom, width / 2f, height / 2f);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new picture can have a different size, so the fit is worked out again. The current
        // zoom is kept.
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A new gesture starts as a possible tap.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) pinched = false;
        // The detector sees every event, including the single-finger ones, so it can track the
        // start and end of a pinch.
        scaleDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1) pinched = true;
        if (pinched) {
            // a pinch is no tap: the view drops its press instead of clicking
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            // Returning true keeps the rest of the gesture coming to this view, so the pinch can
            // go on.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
