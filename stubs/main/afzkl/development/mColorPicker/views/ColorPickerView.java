/*
 * Stand-in for afzkl.development.mColorPicker.views.ColorPickerView of the mColorPicker library,
 * which no package registry serves. A small working colour picker: a saturation/value square,
 * a hue strip on its right and, when asked, an alpha strip below. A touch or drag picks the
 * colour and reports it through OnColorChangedListener.
 */
package afzkl.development.mColorPicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private static final int AREA_NONE = 0, AREA_SV = 1, AREA_HUE = 2, AREA_ALPHA = 3;

	private final float density;
	private final float stripWidth, spacing;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint trackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF svRect = new RectF();
	private final RectF hueRect = new RectF();
	private final RectF alphaRect = new RectF();

	private float hue = 0f, sat = 0f, val = 0f;
	private int alpha = 0xff;

	private boolean alphaSliderVisible = false;
	private String alphaSliderText = "";

	private int touchArea = AREA_NONE;

	private OnColorChangedListener listener;

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		stripWidth = 30f * density;
		spacing = 10f * density;
		trackerPaint.setStyle(Paint.Style.STROKE);
		trackerPaint.setStrokeWidth(2f * density);
		trackerPaint.setColor(0xff1c1c1c);
		textPaint.setColor(0xff1c1c1c);
		textPaint.setTextSize(14f * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public int getColor() {
		return Color.HSVToColor(alpha, new float[] { hue, sat, val });
	}

	/**
	 * Shows the colour; with callback true it is also reported to the listener.
	 */
	public void setColor(int color, boolean callback) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		sat = hsv[1];
		val = hsv[2];
		alpha = Color.alpha(color);
		invalidate();
		if (callback && listener != null) {
			listener.onColorChanged(getColor());
		}
	}

	public void setSliderTrackerColor(int color) {
		trackerPaint.setColor(color);
		textPaint.setColor(color);
		invalidate();
	}

	public void setAlphaSliderVisible(boolean visible) {
		if (alphaSliderVisible != visible) {
			alphaSliderVisible = visible;
			layoutAreas(getWidth(), getHeight());
			invalidate();
		}
	}

	public void setAlphaSliderText(String text) {
		alphaSliderText = text == null ? "" : text;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize((int) (260 * density), widthMeasureSpec);
		int height = resolveSize((int) (200 * density), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutAreas(w, h);
	}

	private void layoutAreas(int w, int h) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = w - getPaddingRight();
		float bottom = h - getPaddingBottom();
		if (alphaSliderVisible) {
			alphaRect.set(left, bottom - stripWidth, right, bottom);
			bottom -= stripWidth + spacing;
		} else {
			alphaRect.setEmpty();
		}
		hueRect.set(right - stripWidth, top, right, bottom);
		svRect.set(left, top, Math.max(left, right - stripWidth - spacing), bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (svRect.width() <= 0 || svRect.height() <= 0) {
			return;
		}
		// Saturation runs left to right, value top to bottom.
		int pureHue = Color.HSVToColor(new float[] { hue, 1f, 1f });
		Shader valShader = new LinearGradient(0, svRect.top, 0, svRect.bottom, Color.WHITE, Color.BLACK,
				Shader.TileMode.CLAMP);
		Shader satShader = new LinearGradient(svRect.left, 0, svRect.right, 0, Color.WHITE, pureHue,
				Shader.TileMode.CLAMP);
		paint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(svRect, paint);
		canvas.drawCircle(svRect.left + sat * svRect.width(), svRect.top + (1f - val) * svRect.height(),
				5f * density, trackerPaint);

		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] { 360f - i * 60f, 1f, 1f });
		}
		paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hueRect, paint);
		float hueY = hueRect.top + (1f - hue / 360f) * hueRect.height();
		canvas.drawRect(hueRect.left, hueY - 2f * density, hueRect.right, hueY + 2f * density, trackerPaint);

		if (alphaSliderVisible && alphaRect.width() > 0) {
			int rgb = Color.HSVToColor(new float[] { hue, sat, val });
			paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, rgb, rgb & 0x00ffffff,
					Shader.TileMode.CLAMP));
			canvas.drawRect(alphaRect, paint);
			if (alphaSliderText.length() > 0) {
				canvas.drawText(alphaSliderText, alphaRect.centerX(), alphaRect.centerY() + 4f * density, textPaint);
			}
			float alphaX = alphaRect.left + (1f - alpha / 255f) * alphaRect.width();
			canvas.drawRect(alphaX - 2f * density, alphaRect.top, alphaX + 2f * density, alphaRect.bottom, trackerPaint);
		}
		paint.setShader(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (svRect.contains(x, y)) {
				touchArea = AREA_SV;
			} else if (hueRect.contains(x, y)) {
				touchArea = AREA_HUE;
			} else if (alphaSliderVisible && alphaRect.contains(x, y)) {
				touchArea = AREA_ALPHA;
			} else {
				touchArea = AREA_NONE;
				return false;
			}
			pick(x, y);
			return true;
		case MotionEvent.ACTION_MOVE:
			pick(x, y);
			return touchArea != AREA_NONE;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pick(x, y);
			touchArea = AREA_NONE;
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void pick(float x, float y) {
		switch (touchArea) {
		case AREA_SV:
			sat = fraction(x, svRect.left, svRect.width());
			val = 1f - fraction(y, svRect.top, svRect.height());
			break;
		case AREA_HUE:
			hue = 360f * (1f - fraction(y, hueRect.top, hueRect.height()));
			break;
		case AREA_ALPHA:
			alpha = Math.round(255f * (1f - fraction(x, alphaRect.left, alphaRect.width())));
			break;
		default:
			return;
		}
		invalidate();
		if (listener != null) {
			listener.onColorChanged(getColor());
		}
	}

	private static float fraction(float pos, float start, float length) {
		if (length <= 0) {
			return 0f;
		}
		return Math.max(0f, Math.min(1f, (pos - start) / length));
	}
}
