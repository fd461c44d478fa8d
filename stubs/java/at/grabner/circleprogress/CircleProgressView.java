package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the CircleProgressView library: draws its value as an arc of a grey ring, full at
 * the layout's android:max (100 when not given), with the value in the middle.
 */
public class CircleProgressView extends View {

    private final float maxValue;
    private float value;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(24);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(64);
        text.setColor(Color.DKGRAY);
    }

    public void setValueAnimated(float value) {
        this.value = value;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ring.getStrokeWidth();
        RectF bounds = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        ring.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, 0, 360, false, ring);
        ring.setColor(Color.parseColor("#1565C0"));
        canvas.drawArc(bounds, -90, 360 * value / maxValue, false, ring);
        canvas.drawText(String.valueOf((int) value), getWidth() / 2f, getHeight() / 2f + 24, text);
    }
}
