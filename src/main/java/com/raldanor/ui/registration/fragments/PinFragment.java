package com.raldanor.ui.registration.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.raldanor.R;
import com.raldanor.dashboard.ApiService;
import com.raldanor.dashboard.devices.OnPairingListener;
import com.raldanor.dashboard.devices.Pairing;
import com.raldanor.ui.registration.RegistrationActivity;

/**
 * Pairs the device with a fleet through a PIN that the dashboard issued.
 */
public class PinFragment extends Fragment {

    private EditText pin;
    private View pairButton;

    private ApiService apiService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = new ApiService(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pin, container, false);

        pin = root.findViewById(R.id.pairing_pin);
        pairButton = root.findViewById(R.id.button_pairing_send);

        pairButton.setOnClickListener(view -> pair());
        return root;
    }

    private void pair() {
        RegistrationActivity activity = (RegistrationActivity) requireActivity();
        activity.onProgress(pairButton);
        apiService.pairing(new Pairing(pin.getText().toString().trim()), new OnPairingListener() {
            @Override
            public void onSuccess(String fleetId) {
                activity.onDismiss(pairButton);
                activity.onRegistered(fleetId, null);
            }

            @Override
            public void onError(String err) {
                activity.onRequestFailed(pairButton, err);
            }

            @Override
            public void onInternalError(String err) {
                activity.onRequestFailed(pairButton, activity.getString(R.string.dashboard_internal_error));
            }
        });
    }
}
