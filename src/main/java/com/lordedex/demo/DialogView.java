/*
 * Inflates the dialog_view layout into this LinearLayout and finds the title, message and button
 * children in onFinishInflate. setTitle and setMessage take string resource ids, and
 * showPositiveButton sets the positive button's text and click listener and makes it visible.
 */
package com.lordedex.demo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordedex.camarada.R;

/**
 * layout for a dialog with title, message and buttons
 *
 */
public class DialogView extends LinearLayout {
    /**
     * These fields stay null until onFinishInflate runs (from XML inflation, or from the
     * context-only constructor for a view made in code), so the setters below must not be called
     * before inflation completes.
     */
    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;
    private Button neutralButton;

    public DialogView(Context context) {
        super(context);
        inflateLayout(context);
        // The framework calls onFinishInflate only for views inflated from XML, so a view made in
        // code runs it here.
        onFinishInflate();
    }

    public DialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These constructors serve XML inflation, after which the framework calls onFinishInflate
        // itself.
        inflateLayout(context);
    }

    public DialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this view as the non-null root, inflate attaches the layout's children directly to
        // it.
        inflater.inflate(R.layout.dialog_view, this);
    }

    public void showPositiveButton(int textId, View.OnClickListener listener) {
        positiveButton.setText(textId);
        // A later call replaces both the text and the listener.
        positiveButton.setOnClickListener(listener);
        positiveButton.setVisibility(VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
        positiveButton = (Button) findViewById(R.id.positive_button);
        negativeButton = (Button) findViewById(R.id.negative_button);
        neutralButton = (Button) findViewById(R.id.neutral_button);
    }

    public void setMessage(int messageId) {
        messageView.setText(messageId);
    }

    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }
}
