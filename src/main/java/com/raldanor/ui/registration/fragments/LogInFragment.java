package com.raldanor.ui.registration.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.raldanor.R;
import com.raldanor.dashboard.ApiService;
import com.raldanor.dashboard.account.LoginCredentials;
import com.raldanor.dashboard.account.LoginResponse;
import com.raldanor.dashboard.account.OnLoginListener;
import com.raldanor.ui.registration.RegistrationActivity;

/**
 * Logs in to an existing dashboard account and takes its fleet id.
 */
public class LogInFragment extends Fragment {

    private EditText email;
    private EditText password;
    private View logInButton;

    private ApiService apiService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = new ApiService(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);

        email = root.findViewById(R.id.login_email);
        password = root.findViewById(R.id.login_password);
        logInButton = root.findViewById(R.id.button_login_send);

        email.setText(UserInfoProvider.figureOutEmail(requireContext()));

        logInButton.setOnClickListener(view -> logIn());
        return root;
    }

    private void logIn() {
        String mail = email.getText().toString().trim();
        String pwd = password.getText().toString();

        if (!UserInfoProvider.validateEmailAddress(mail)) {
            email.setError(getString(R.string.registration_invalid_email));
            return;
        }
        if (!UserInfoProvider.validatePassword(pwd)) {
            password.setError(getString(R.string.registration_invalid_password));
            return;
        }

        RegistrationActivity activity = (RegistrationActivity) requireActivity();
        activity.onProgress(logInButton);
        apiService.login(new LoginCredentials(mail, pwd), new OnLoginListener() {
            @Override
            public void onSuccess(LoginResponse response) {
                activity.onDismiss(logInButton);
                activity.onRegistered(response.fleetId, mail);
            }

            @Override
            public void onError(String err) {
                activity.onRequestFailed(logInButton, err);
            }

            @Override
            public void onInternalError(String err) {
                activity.onRequestFailed(logInButton, activity.getString(R.string.dashboard_internal_error));
            }
        });
    }
}
