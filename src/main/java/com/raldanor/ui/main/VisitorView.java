package com.raldanor.ui.main;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.raldanor.R;
import com.raldanor.net.visitor.BrowserInfo;

/**
 * Shows the visitor connected to this device: its browser, operating system and address.
 */
public class VisitorView extends AppCompatTextView {

    public VisitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNewVisitor(String id, BrowserInfo info) {
        setText(getContext().getString(R.string.visitor_connected,
                info.browser != null ? info.browser : "", info.version != null ? info.version : "",
                info.os != null ? info.os : "", id));
    }
}
