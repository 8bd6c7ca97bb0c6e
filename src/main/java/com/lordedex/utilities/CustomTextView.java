/*
 * Draws a string as word-wrapped lines on a filled rounded rectangle, centred in the canvas and
 * rotated about its centre. Wrapping and measuring happen lazily in onDraw and are cached in two
 * parallel lists. The setters that change text, font or size clear those lists so the next draw
 * rebuilds them; the colour, padding and rotation setters only invalidate. Sizes passed to the
 * setters are in dp and are scaled by screen density. onDraw splits mText, so text must be set
 * before the first draw.
 */
package com.lordedex.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
class CustomTextView extends View {
	
	private int 		mBgColor;
	private int		mFgColor;
	private int		mFontSize;
	private int 		mRotationAngle;
	private int 		mPadding;
	private int 		mPaddingY;
	private int 		mCornerRadius;
	private Typeface	mTypeFace;
	private String	mText = null;
	/**
	 * Parallel lists: entry i of mTextLineBounds holds the measured bounds of entry i of
	 * mTextLines, and an empty list means the text is not yet laid out.
	 */
	private ArrayList<String> mTextLines = new ArrayList<String> ();
	private ArrayList<Rect> mTextLineBounds = new ArrayList<Rect> ();

	private Paint     paint = new Paint();
	private Rect      textBound = new Rect();
	private Rect      lineBound = new Rect();
	private RectF     rectBound = new RectF();

	public CustomTextView(Context context) {
		super(context);
		init();
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {

       	// The defaults are in dp, and multiplying by density gives pixels, e.g. 14 dp at density
       	// 2.0 gives 28 px.
       	final float scale = getContext().getResources().getDisplayMetrics().density;

		mFgColor = 0xFFFFFFFF;
		mBgColor = 0xFF888888;
		mFontSize = (int) (14 * scale);
		mRotationAngle = 0;
		mPadding = (int) (14 * scale);
		mPaddingY = (int) (32 * scale);
		mCornerRadius = (int) (20 * scale);
		mTypeFace = null;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {

		if (mTypeFace != null) {
			paint.setTypeface(mTypeFace);
		}

		paint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.parseColor("#000000"));


		paint.setTextSize(mFontSize);

		//first, break the text into lines and measure each line
		if (mTextLines.size() == 0) {
			String [] words = mText.split(" ");
			String thisLine = "";
			int width = canvas.getWidth()*3/5; //wrap lines at 3/5 of the canvas width
			for (int i = 0; i < words.length; i++) {
				thisLine += words[i]+" ";
				paint.getTextBounds(thisLine, 0, thisLine.length(), lineBound);

				// A line is emitted once its width passes the limit, so the word that crosses the
				// limit stays on that line, or when the last word is reached. For example, a 500
				// px canvas wraps past 300 px.
				if (lineBound.right - lineBound.left > width || i == words.length-1) {
					mTextLines.add(thisLine);

					// A copy is stored because lineBound is reused for every measurement.
					Rect rect = new Rect();
					rect.set(lineBound);
					mTextLineBounds.add(rect);

					thisLine = "";
				}				
			}
		}

		//get the rectangle that contain all the drawing area
		for (int i = 0; i < mTextLineBounds.size(); i++) {
			if (i == 0) {
				textBound.set(mTextLineBounds.get(0));
			}
			else {
				textBound.top = Math.min(mTextLineBounds.get(i).top, textBound.top);
				textBound.left = Math.min(mTextLineBounds.get(i).left, textBound.left);
				textBound.bottom= Math.max(mTextLineBounds.get(i).bottom, textBound.bottom);
				textBound.right = Math.max(mTextLineBounds.get(i).right, textBound.right);
			}
		}

		// textBound is now the union of all line bounds. The line pitch is 1.2 times its height,
		// and the box grows by half the extra spacing on each side, e.g. 3 lines at spacing 20 add
		// 20 above and 20 below.
		int lineSpacing = (int) (1.2*(float) (textBound.bottom-textBound.top));
		textBound.bottom += (mTextLines.size()-1)*lineSpacing/2;
		textBound.top -= (mTextLines.size()-1)*lineSpacing/2;

		canvas.save();

		// rotate
		canvas.rotate(mRotationAngle, canvas.getWidth()/2, canvas.getHeight()/2);

		//create rect area
		rectBound.left = canvas.getWidth()/2 - textBound.width()/2 + textBound.left - mPadding; 
		// mPaddingY is added to both the top and the bottom, so it shifts the box downward rather
		// than enlarging it.
		rectBound.top = canvas.getHeight()/2 + textBound.top-mPadding + mPaddingY; 
		rectBound.right = canvas.getWidth()/2 - textBound.width()/2 + textBound.right + mPadding;
		rectBound.bottom = canvas.getHeight()/2 + textBound.bottom+mPadding + mPaddingY; 

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(mBgColor);
		canvas.drawRoundRect(rectBound, mCornerRadius, mCornerRadius, paint);

		//draw the text lines on top
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(mFgColor);
		// The first baseline starts half the total extra spacing above the shifted centre, which
		// keeps the block centred in its box.
		int y = canvas.getHeight()/2 + mPaddingY - (mTextLines.size()-1)*lineSpacing/2;
		for (int i = 0; i < mTextLines.size(); i++) {
			// Every line starts at the same x, so the lines are left-aligned within the widest
			// width.
			canvas.drawText(mTextLines.get(i), canvas.getWidth()/2 - textBound.width()/2, y, paint);
			y += lineSpacing;
		}

		canvas.restore();
	}

	public void setColor(int fgColor, int bgColor) {
		mFgColor = fgColor;
		mBgColor = bgColor;
		invalidate();
	}

	public void setFont(String fontName, int style) {
		mTypeFace = Typeface.create(fontName, style);
		mTextLines.clear();
		mTextLineBounds.clear();
		invalidate();
	}

	public void setPadding(int padding, int paddingY) {

       	final float scale = getContext().getResources().getDisplayMetrics().density;

		// Padding does not affect wrapping, so the cached lines are kept.
		mPadding = (int) (padding * scale);
		mPaddingY = (int) (paddingY * scale);
		invalidate();
	}

	public void setRotation(int angle) {
		mRotationAngle = angle;
		invalidate();
	}

	public void setText(String text) { 
		mText = text; 
		mTextLines.clear();
		mTextLineBounds.clear();
		invalidate();
	}

	public void setTextSize(int textSize) {

       	final float scale = getContext().getResources().getDisplayMetrics().density;

		mFontSize = (int) (textSize * scale);
		mTextLines.clear();
		mTextLineBounds.clear();
		invalidate();
	}
}
