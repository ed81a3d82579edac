package in.pelbevik.test.voltas.ac.localidu.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * Rotary dial. The pointer sweeps steps * degreesPerStep degrees clockwise, centred on the top of
 * the dial; turning it by touch moves the current step by one for every degreesPerStep passed and
 * calls the OnTickListener once per step.
 */
public class KnobView extends View {

    /**
     * steps stays 0 until setParams; a degreesPerStep of 0 turns off turning by touch.
     */
    private int steps = 0;
    private float degreesPerStep = 0;
    private int min_step = 0;
    /**
     * Kept within min_step to steps once steps is known.
     */
    private int cur_step = 0;

    private boolean enableRotary = true;
    private String disabledMessage = null;

    private OnTickListener onTickListener = null;

    // Angle of the last touch point and the turn not yet counted as a step, in degrees.
    private float lastTouchAngle = 0;
    private float pendingDegrees = 0;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KnobView(Context context) {
        super(context);
        init();
    }

    public KnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KnobView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(6);
        circlePaint.setColor(Color.parseColor("#004465"));

        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setStrokeWidth(8);
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * steps is the number of steps of the full sweep, so the current step runs from 0 to steps.
     */
    public void setParams(int steps, float degreesPerStep) {
        this.steps = steps;
        this.degreesPerStep = degreesPerStep;
        // A shorter sweep pulls the current step back inside it.
        cur_step = bound(cur_step);
        invalidate();
    }

    /**
     * Sets the lowest step the dial can be turned to and the current step.
     */
    public void setCur_step(int min_step, int cur_step) {
        // min_step is set first so the new step is bounded by the new minimum.
        this.min_step = min_step;
        setCur_step(cur_step);
    }

    /**
     * Moves the pointer without calling the listener.
     */
    public void setCur_step(int cur_step) {
        this.cur_step = bound(cur_step);
        // Drops any partial turn so it does not count toward the next step.
        pendingDegrees = 0;
        invalidate();
    }

    public int getCur_step() {
        return cur_step;
    }

    public void setOnTickListener(OnTickListener onTickListener) {
        this.onTickListener = onTickListener;
    }

    /**
     * A disabled dial ignores turning; the message, when there is one, is shown on touch.
     */
    public void setEnableRotary(boolean enableRotary, String message) {
        this.enableRotary = enableRotary;
        this.disabledMessage = message;
        invalidate();
    }

    private int bound(int step) {
        if (step < min_step) {
            step = min_step;
        }
        // Before setParams the number of steps is unknown, so only the lower bound applies.
        if (steps > 0 && step > steps) {
            step = steps;
        }
        return step;
    }

    /**
     * Angle of the point around the centre, in degrees clockwise from the top.
     */
    private float touchAngle(float x, float y) {
        double dx = x - getWidth() / 2f;
        double dy = y - getHeight() / 2f;
        // Screen y grows downward, so -dy points up: 0 is the top, 90 the right, ±180 the bottom.
        // A point 10 px right of centre gives atan2(10, 0) = 90.
        return (float) Math.toDegrees(Math.atan2(dx, -dy));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The gesture is still consumed, so later move events arrive here and stop at the
                // guard below.
                if (!enableRotary) {
                    if (disabledMessage != null && !disabledMessage.equals("")) {
                        Toast.makeText(getContext(), disabledMessage, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                // Keep a surrounding scroll view from taking the turn.
                if (getParent() != null) {
                    // Released again on ACTION_UP or ACTION_CANCEL.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                lastTouchAngle = touchAngle(event.getX(), event.getY());
                pendingDegrees = 0;
                return true;

            case MotionEvent.ACTION_MOVE:
                // Without this guard a zero step size would keep the loops below from ever ending
                // at either end of the sweep.
                if (!enableRotary || degreesPerStep <= 0) {
                    return true;
                }
                float angle = touchAngle(event.getX(), event.getY());
                float delta = angle - lastTouchAngle;
                // Crossing the top jumps between -180 and 180.
                if (delta > 180) {
                    delta -= 360;
                } else if (delta < -180) {
                    delta += 360;
                }
                lastTouchAngle = angle;
                pendingDegrees += delta;

                // With degreesPerStep 15, a 40 degree turn gives two ticks and leaves 10 pending.
                // At either end the remainder is dropped, so turning back moves the pointer at
                // once.
                while (pendingDegrees >= degreesPerStep) {
                    pendingDegrees -= degreesPerStep;
                    if (cur_step < steps) {
                        cur_step++;
                        invalidate();
                        if (onTickListener != null) {
                            onTickListener.onNextTick();
                        }
                    } else {
                        pendingDegrees = 0;
                    }
                }
                while (pendingDegrees <= -degreesPerStep) {
                    pendingDegrees += degreesPerStep;
                    if (cur_step > min_step) {
                        cur_step--;
                        invalidate();
                        if (onTickListener != null) {
                            onTickListener.onPreviousTick();
                        }
                    } else {
                        pendingDegrees = 0;
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pendingDegrees = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke width is taken off so the stroke stays inside the view.
        float radius = Math.min(cx, cy) - circlePaint.getStrokeWidth();
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, circlePaint);

        // Step 0 is at the start of the sweep, which is centred on the top of the dial.
        float sweep = steps * degreesPerStep;
        // With steps 16 and degreesPerStep 15 the sweep is 240: step 0 is at -120, step 8 at the
        // top, step 16 at +120.
        double pointerAngle = Math.toRadians(-sweep / 2 + cur_step * degreesPerStep);
        // The pointer runs along the rim only, leaving the centre free for the text shown there.
        float inner = radius * 0.6f;
        float outer = radius * 0.9f;
        float sin = (float) Math.sin(pointerAngle);
        float cos = (float) Math.cos(pointerAngle);
        pointerPaint.setColor(enableRotary ? Color.parseColor("#29ABE2") : Color.LTGRAY);
        // x = cx + r·sin and y = cy - r·cos match touchAngle's clockwise-from-top angle.
        canvas.drawLine(cx + inner * sin, cy - inner * cos, cx + outer * sin, cy - outer * cos, pointerPaint);
    }
}
