/*
 * Circular dial control: a tinted, fixed background image with a rotor bitmap on top that turns to
 * follow the finger. Touch goes through a GestureDetector whose scroll callback turns the touch
 * point into an angle measured clockwise from the top, ignores a dead zone at the bottom, rotates
 * the rotor and reports a value from 0 to 99 to the RotorListener. setRotorPercentage drives the
 * same rotation from code, mapping 0 to 100 onto the 300 degree sweep outside the dead zone.
 */
package blue.music.com.mag.btmusic.booster;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class RotorView extends RelativeLayout implements GestureDetector.OnGestureListener {
    private RotorListener listener;

    private ImageView rotorView;

    /**
     * Listener whose onDown returns false, so with it installed the detector consumes nothing and
     * onTouchEvent falls through to the base class; setTouchEnabled swaps it in to lock the dial.
     */
    GestureDetector.OnGestureListener noopListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    };

    /**
     * Size passed to the constructor; the rotation pivot comes from it, not from the laid-out
     * size.
     */
    private int viewWidth = 0, viewHeight = 0;
    private GestureDetector gestureDetector;
    private Bitmap rotorBitmap;

    /**
     * id is the background image and id2 the rotor image; both are laid out centred at w by h
     * pixels, and the rotor bitmap is scaled to exactly that size so its centre matches the
     * rotation pivot. The rotor is added second, so it draws on top. The background is tinted
     * white when "mytheme" is 0, 2 or 3 and dark grey otherwise.
     */
    public RotorView(Context context, int id, int id2, int w, int h) {

        super(context);

        viewWidth = w;
        viewHeight = h;

        ImageView op = new ImageView(context);

        int mTheme = getThemeIndex(context);

        boolean nightTheme = mTheme == 3;
        nightTheme |= mTheme == 2;
        nightTheme |= mTheme == 0;

        op.setColorFilter(nightTheme ? Color.argb(255, 255, 255, 255) : Color.argb(255, 60, 60, 60));

        op.setImageResource(id);

        LayoutParams rl = new RelativeLayout.LayoutParams(w, h);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);

        addView(op, rl);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id2);

        float scaleWidth = (float) w / bitmap.getWidth();
        float scaleHeight = (float) h / bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        rotorBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        rotorView = new ImageView(context);
        rotorView.setImageBitmap(rotorBitmap);

        rl = new RelativeLayout.LayoutParams(w, h);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(rotorView, rl);

        rotorView.setImageBitmap(rotorBitmap);

        gestureDetector = new GestureDetector(getContext(), this);
    }

    /**
     * Takes coordinates already flipped to 1 - x/width and 1 - y/height and returns degrees from
     * the top, clockwise positive, between -180 and 180. Example: the top centre gives x 0.5, y 1
     * and angle 0; the right middle gives atan2(-0.5, 0) = -90, negated to 90; the bottom centre
     * gives -180.
     */
    private float computeAngle(float x, float y) {
        return (float) -Math.toDegrees(Math.atan2(x - 0.5f, y - 0.5f));
    }

    private int getThemeIndex(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("mytheme", 0);
    }

    public void setRotorListener(RotorListener rotorListener) {
        listener = rotorListener;
    }

    /**
     * Returning true makes onTouchEvent claim the down event, which the view needs in order to
     * keep getting the moves that produce onScroll.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        computeAngle(1 - (e.getX() / getWidth()), 1 - (e.getY() / getHeight()));
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        float angle = computeAngle(1 - (e2.getX() / getWidth()), 1 - (e2.getY() / getHeight()));

        if (!Float.isNaN(angle)) {
            // Angles from -180 to 0 are shifted into 180 to 360 so the dead-zone test works on one
            // range; posAngle drives the rotation, while the raw angle feeds the percentage.
            float posAngle = angle;
            if (angle < 0) {
                posAngle = angle + 360;
            }

            // the range between 150 and 210 degrees is the dead zone at the bottom of the dial
            if (posAngle > 210 || posAngle < 150) {

                setRotorPosAngle(posAngle);
                // Angle -150 maps to 0, the top (0) to 50, and 149 to 99 after truncation; angles
                // beyond ±150 never get here, so the value stays from 0 to 99.
                int percentage = (int) ((angle + 150) / 3);

                if (listener != null) {
                    listener.onRotorChanged(percentage);
                }

                return true;

            }

            return false;

        } else {

            return false;

        }

    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        computeAngle(1 - (e.getX() / getWidth()), 1 - (e.getY() / getHeight()));

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Called from onScroll with the dial value from 0 to 99.
     */
    public interface RotorListener {
        void onRotorChanged(int p);
    }

    /**
     * Inverse of the touch mapping: 0 gives -150, moved to 210; 50 gives 0; 100 gives 150. Values
     * outside 0 to 100 land in the dead zone (110 gives 180, -10 gives 180 after adding 360) and
     * leave the rotor where it was.
     */
    public void setRotorPercentage(int percentage) {
        int angle = (percentage * 3) - 150;
        if (angle < 0) angle += 360;
        setRotorPosAngle(angle);
    }

    /**
     * Expects 0 to 360; angles strictly between 150 and 210 are ignored, while the bounds
     * themselves are drawn. Angles above 180 become negative (210 turns into -150), and the rotor
     * is rotated about the centre of its w by h box; the MATRIX scale type is needed for
     * setImageMatrix to take effect.
     */
    public void setRotorPosAngle(float angle) {

        if (angle < 210 && angle > 150) {
            return;
        } else {

            if (angle > 180) {
                angle -= 360;
            }

            Matrix matrix = new Matrix();
            rotorView.setScaleType(ImageView.ScaleType.MATRIX);
            matrix.postRotate(angle, viewWidth / 2, viewHeight / 2);
            rotorView.setImageMatrix(matrix);

        }
    }


    /**
     * 1 restores this view as the listener and any other value installs noopListener; a new
     * detector is made each time, dropping any gesture in progress.
     */
    public void setTouchEnabled(int value) {

        if (value == 1) {
            gestureDetector = new GestureDetector(getContext(), this);
        } else {
            gestureDetector = new GestureDetector(getContext(), noopListener);
        }

    }
}
