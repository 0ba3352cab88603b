package com.raldanor.ui.main;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.raldanor.R;

/**
 * Shows the harbor connection state as an icon in the toolbar; its content description names the
 * state.
 */
public class ConnectionIndicator {
    private final AppCompatImageView icon;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ConnectionIndicator(Toolbar toolbar) {
        icon = new AppCompatImageView(toolbar.getContext());
        icon.setId(R.id.connection_indicator);
        int padding = (int) (12 * toolbar.getResources().getDisplayMetrics().density);
        icon.setPadding(padding, padding, padding, padding);
        toolbar.addView(icon, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END));
        setOffline();
    }

    public void setOnline() {
        show(R.drawable.indicator_online, R.string.state_online);
    }

    public void setConnecting() {
        show(R.drawable.indicator_connecting, R.string.state_connecting);
    }

    public void setOffline() {
        show(R.drawable.indicator_offline, R.string.state_offline);
    }

    private void show(int drawable, int description) {
        Runnable update = () -> {
            icon.setImageResource(drawable);
            icon.setContentDescription(icon.getContext().getString(description));
        };
        // the harbor reports its state from its own threads
        if (Looper.myLooper() == Looper.getMainLooper()) {
            update.run();
        } else {
            handler.post(update);
        }
    }
}
