package com.raldanor.ui.registration.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.raldanor.R;
import com.raldanor.dashboard.ApiService;
import com.raldanor.dashboard.account.OnSignUpListener;
import com.raldanor.dashboard.account.SignUpCredentials;
import com.raldanor.ui.registration.RegistrationActivity;

/**
 * Creates a dashboard account. The fields are checked with UserInfoProvider before any request;
 * a failing field shows its error. On success the new fleet id is stored by the activity.
 */
public class SignUpFragment extends Fragment {

    private EditText email;
    private EditText password;
    private EditText firstName;
    private EditText lastName;
    private CheckBox newsLetter;
    private View signUpButton;

    private ApiService apiService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = new ApiService(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_signup, container, false);

        email = root.findViewById(R.id.signup_email);
        password = root.findViewById(R.id.signup_password);
        firstName = root.findViewById(R.id.signup_first_name);
        lastName = root.findViewById(R.id.signup_last_name);
        newsLetter = root.findViewById(R.id.signup_newsletter);
        signUpButton = root.findViewById(R.id.button_signup_send);

        // Pre-filled from the device's accounts and profile when they have them.
        UserInfoProvider userInfo = new UserInfoProvider(requireContext());
        email.setText(UserInfoProvider.figureOutEmail(requireContext()));
        firstName.setText(userInfo.getFirstName());
        lastName.setText(userInfo.getLastName());

        signUpButton.setOnClickListener(view -> signUp());
        return root;
    }

    private void signUp() {
        String mail = email.getText().toString().trim();
        String pwd = password.getText().toString();
        String first = firstName.getText().toString().trim();
        String last = lastName.getText().toString().trim();

        if (!UserInfoProvider.validateEmailAddress(mail)) {
            email.setError(getString(R.string.registration_invalid_email));
            return;
        }
        if (!UserInfoProvider.validatePassword(pwd)) {
            password.setError(getString(R.string.registration_invalid_password));
            return;
        }
        if (!UserInfoProvider.validateName(first)) {
            firstName.setError(getString(R.string.registration_invalid_name));
            return;
        }
        if (!UserInfoProvider.validateName(last)) {
            lastName.setError(getString(R.string.registration_invalid_name));
            return;
        }

        RegistrationActivity activity = (RegistrationActivity) requireActivity();
        activity.onProgress(signUpButton);
        apiService.signUp(new SignUpCredentials(mail, pwd, first, last, newsLetter.isChecked()),
                new OnSignUpListener() {
                    @Override
                    public void onSuccess(String fleetId) {
                        activity.onDismiss(signUpButton);
                        activity.onRegistered(fleetId, mail);
                    }

                    @Override
                    public void onError(String err) {
                        activity.onRequestFailed(signUpButton, err);
                    }

                    @Override
                    public void onInternalError(String err) {
                        activity.onRequestFailed(signUpButton, activity.getString(R.string.dashboard_internal_error));
                    }
                });
    }
}
