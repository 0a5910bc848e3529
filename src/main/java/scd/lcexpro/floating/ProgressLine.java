/*
 * Draws a horizontal bar in a fixed color whose width is the given percentage of the view's width,
 * redrawn whenever the percentage changes.
 */
package scd.lcexpro.floating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressLine extends View {
	private int mBgColor = 0xFF6FDFFF;
	private Paint mBgPaint;
	private int mPercentage = 0;

	public ProgressLine(Context context) {
		super(context);
		initialize();
	}

	public ProgressLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	private void initialize() {
		mBgPaint = new Paint();
		mBgPaint.setAntiAlias(true);
		mBgPaint.setStyle(Paint.Style.FILL);
		mBgPaint.setColor(mBgColor);
	}

	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn at zero or below. Width is cast to float before dividing, so 25 percent
		// of 400 pixels gives 400 / 100 * 25 = 100 pixels without integer truncation.
		if (mPercentage > 0)
			canvas.drawRect(0, 0, (float) getWidth() / 100 * mPercentage, getHeight(), mBgPaint);
    }

	public void setPercentage(int percentage) {
		this.mPercentage = percentage;
		invalidate();
	}
}
