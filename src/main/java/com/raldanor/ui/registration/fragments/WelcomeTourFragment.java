/*
 * Entry screen of registration, offering sign up, log in and device pairing. Each button swaps the
 * fragment in fragment_container for the matching one and pushes the swap onto the back stack, so
 * Back returns here.
 */
package com.raldanor.ui.registration.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.raldanor.R;

public class WelcomeTourFragment extends Fragment {

    public static final String FRAGMENT_TAG = "welcomefragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_welcometour, container, false);

        Button signUpButton = root.findViewById(R.id.button_signup);
        Button logInButton = root.findViewById(R.id.button_login);
        Button pairingButton = root.findViewById(R.id.button_pairing);

        signUpButton.setOnClickListener(view -> switchToSignUp());

        logInButton.setOnClickListener(view -> switchToLogin());

        pairingButton.setOnClickListener(view -> switchToPairing());

        return root;
    }

    /**
     * The three switch methods differ only in the fragment and its tag; the tag lets it be found
     * later with findFragmentByTag, and the unnamed back-stack entry lets Back undo the replace.
     */
    private void switchToSignUp() {
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new SignUpFragment(), "signupfragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void switchToLogin() {
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new LogInFragment(), "loginfragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void switchToPairing() {
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new PinFragment(), "pinfragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
