/*
 * A small stand-in for the library class com.cardiomood.android.controls.gauge.SpeedometerGauge,
 * written for this app from its caller (AnalyticsFragment's monthly consumption meter). Not the
 * library's code.
 */
package com.cardiomood.android.controls.gauge;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Half-circle dial from 0 (left) to maxSpeed (right): the coloured ranges drawn as a thick arc over
 * the default colour, major ticks every majorTickStep with minorTicks ticks between them, a label
 * at each major tick, and a needle at the current speed.
 */
public class SpeedometerGauge extends View {

    /** Gives the text shown at a major tick. */
    public interface LabelConverter {
        String getLabelFor(double progress, double maxProgress);
    }

    private static class ColoredRange {
        final double begin;
        final double end;
        final int color;

        ColoredRange(double begin, double end, int color) {
            this.begin = begin;
            this.end = end;
            this.color = color;
        }
    }

    private double maxSpeed = 100;
    private double speed = 0;
    private double majorTickStep = 20;
    private int minorTicks = 1;
    private int defaultColor = Color.GRAY;
    private LabelConverter labelConverter = null;
    private final List<ColoredRange> ranges = new ArrayList<>();
    private ValueAnimator animator = null;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public SpeedometerGauge(Context context) {
        super(context);
        init();
    }

    public SpeedometerGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeedometerGauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(12 * density);
        tickPaint.setColor(Color.DKGRAY);
        tickPaint.setStrokeWidth(density);
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(12 * density);
        needlePaint.setColor(Color.BLACK);
        needlePaint.setStrokeWidth(3 * density);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed > 0 ? maxSpeed : 1;
        speed = Math.min(speed, this.maxSpeed);
        invalidate();
    }

    public void setMajorTickStep(double majorTickStep) {
        this.majorTickStep = majorTickStep;
        invalidate();
    }

    /** Number of small ticks between two major ticks. */
    public void setMinorTicks(int minorTicks) {
        this.minorTicks = Math.max(0, minorTicks);
        invalidate();
    }

    public void addColoredRange(double begin, double end, int color) {
        ranges.add(new ColoredRange(begin, end, color));
        invalidate();
    }

    /** Colour of the dial where no coloured range lies. */
    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        invalidate();
    }

    /** Text size of the tick labels, in pixels. */
    public void setLabelTextSize(int labelTextSize) {
        labelPaint.setTextSize(labelTextSize);
        invalidate();
    }

    public void setLabelConverter(LabelConverter labelConverter) {
        this.labelConverter = labelConverter;
        invalidate();
    }

    /**
     * Moves the needle to speed (kept within 0..maxSpeed), sweeping there when animate is true.
     */
    public void setSpeed(double speed, boolean animate) {
        final double target = Math.max(0, Math.min(speed, maxSpeed));
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            this.speed = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat((float) this.speed, (float) target);
        animator.setDuration(600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                SpeedometerGauge.this.speed = animation.getAnimatedFraction() >= 1f
                        ? target : (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wanted size: 200dp wide, half as high plus room for the needle's hub.
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize((int) (200 * density), widthMeasureSpec);
        int height = resolveSize(width / 2 + (int) (12 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float stroke = arcPaint.getStrokeWidth();
        float hub = needlePaint.getStrokeWidth() * 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height - hub;
        float radius = Math.min(width / 2f, height - hub) - stroke / 2f;
        if (radius <= 0) {
            return;
        }
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Dial in the default colour, then the coloured ranges over it.
        arcPaint.setColor(defaultColor);
        canvas.drawArc(oval, 180f, 180f, false, arcPaint);
        for (ColoredRange range : ranges) {
            double begin = Math.max(0, Math.min(range.begin, maxSpeed));
            double end = Math.max(0, Math.min(range.end, maxSpeed));
            if (end <= begin) {
                continue;
            }
            arcPaint.setColor(range.color);
            canvas.drawArc(oval, angleOf(begin), (float) ((end - begin) / maxSpeed * 180), false, arcPaint);
        }

        // Ticks inside the arc, labels inside the major ticks.
        float inner = radius - stroke / 2f;
        if (majorTickStep > 0) {
            float majorLength = stroke;
            float minorLength = stroke / 2f;
            double minorStep = majorTickStep / (minorTicks + 1);
            int count = (int) Math.floor(maxSpeed / minorStep + 1e-9);
            for (int i = 0; i <= count; i++) {
                double value = i * minorStep;
                boolean major = i % (minorTicks + 1) == 0;
                double a = Math.toRadians(angleOf(value));
                float cos = (float) Math.cos(a);
                float sin = (float) Math.sin(a);
                float length = major ? majorLength : minorLength;
                canvas.drawLine(cx + inner * cos, cy + inner * sin,
                        cx + (inner - length) * cos, cy + (inner - length) * sin, tickPaint);
                if (major) {
                    String label = labelConverter != null
                            ? labelConverter.getLabelFor(value, maxSpeed)
                            : String.valueOf(Math.round(value));
                    float labelRadius = inner - majorLength - labelPaint.getTextSize();
                    canvas.drawText(label, cx + labelRadius * cos,
                            cy + labelRadius * sin + labelPaint.getTextSize() / 3f, labelPaint);
                }
            }
        }

        // Needle from the centre to the current speed.
        double a = Math.toRadians(angleOf(speed));
        float needle = inner - stroke / 2f;
        canvas.drawLine(cx, cy, cx + needle * (float) Math.cos(a), cy + needle * (float) Math.sin(a), needlePaint);
        canvas.drawCircle(cx, cy, hub, needlePaint);
    }

    /** Canvas angle of a value: 180 degrees (left) for 0, 360 (right) for maxSpeed. */
    private float angleOf(double value) {
        return (float) (180 + value / maxSpeed * 180);
    }
}
