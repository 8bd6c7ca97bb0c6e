/*
 * Compound control that puts a SlideOnlySeekBar between minus and plus buttons, inflated from the
 * custom_seekbar layout. Each button moves progress by one within 0 to 100 and reports it at once.
 * Dragging the bar reports only when the touch ends, so the ProgressListener gets one call per
 * step or per drag. setOnCustomSeekBarChangeListener must be called before any user input, because
 * the handlers call the listener without a null check.
 */
package com.lordedex.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.lordedex.camarada.R;

public class CustomSeekbar extends FrameLayout {
	private SlideOnlySeekBar seekBar;

	private ImageButton minusButton;
	private ImageButton plusButton;
	private ProgressListener listener;

	public CustomSeekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateLayout(context);
	}

	public CustomSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}

	public CustomSeekbar(Context context) {
		super(context);
		inflateLayout(context);
	}

	private void inflateLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_seekbar, this);		
	}
	
	/**
	 * Posted to the parent so the hit rect is read after layout. Insetting by twice the negative
	 * size grows a 20x20 button to a 100x100 area, adding two widths on each side. A parent holds
	 * one TouchDelegate, so if both buttons share a parent the second call replaces the first.
	 */
	private void expandTouchArea(final View view) {
		final View parent = (View) view.getParent();
		parent.post(new Runnable() {
		    @Override
		    public void run() {
		        Rect bounds = new Rect();
		        view.getHitRect(bounds);
		        bounds.inset(-bounds.width() * 2, -bounds.height() * 2);
		        parent.setTouchDelegate(new TouchDelegate(bounds, view));
		    }
		});
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		plusButton  = (ImageButton)findViewById(R.id.plus);
		minusButton  = (ImageButton)findViewById(R.id.minus);
		
		expandTouchArea(minusButton);
		expandTouchArea(plusButton);
		
		seekBar = (SlideOnlySeekBar) findViewById(R.id.seekbar);
		minusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = Math.max(seekBar.getProgress() - 1, 0);
				seekBar.setProgress(progress);
				listener.onProgress(progress);
			}
		});

		plusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = Math.min(seekBar.getProgress() + 1, 100);
				seekBar.setProgress(progress);
				listener.onProgress(progress);
			}
		});

		seekBar.setOnSeekBarChangeListener(progressListener);
	}

	SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
		// Keeps the last value seen while dragging so onStopTrackingTouch can report it once;
		// programmatic setProgress also updates it but sends no report.
		int progress = 0;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
			progress = progressValue;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			listener.onProgress(progress);
		}
	};

	/**
	 * Only the inner bar is disabled; the plus and minus buttons and this frame's own enabled
	 * state stay as they were.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		seekBar.setEnabled(enabled);
	}

	public void setOnCustomSeekBarChangeListener(ProgressListener listener) {
		this.listener = listener;
	}

	public interface ProgressListener {
		public void onProgress(int progress);
	}

	public void setProgress(int progress) {
		seekBar.setProgress(progress);
	}
}
