package com.raldanor.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.raldanor.R;
import com.raldanor.WebkeyApplication;

/**
 * The PIN screen: sets a new PIN (type 0) or unlocks the app.
 */
public class CustomPinActivity extends AppLockActivity {
    private static final String LOGTAG = "CustomPinActivity";

    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        title = findViewById(R.id.pin_title);
        title.setText(type == AppLock.ENABLE_PINLOCK ? R.string.pin_enter_new : R.string.pin_enter);

        EditText code = findViewById(R.id.pin_code);
        findViewById(R.id.pin_ok).setOnClickListener(v -> {
            String pin = code.getText().toString();
            code.setText("");
            onPinCodeInputed(pin);
        });
    }

    @Override
    public void onPinFirstEntry() {
        title.setText(R.string.pin_confirm);
    }

    @Override
    public void onPinFailure(int attempts) {
        title.setText(R.string.pin_wrong);
    }

    @Override
    public void onPinSuccess(int attempts) {
        WebkeyApplication.log(LOGTAG, "PIN accepted");
    }
}
