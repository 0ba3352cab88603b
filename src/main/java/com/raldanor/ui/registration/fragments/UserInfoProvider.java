/*
 * Supplies data for a registration form: static checks for email, password and name, an email
 * picked from the device's accounts, and a first and last name taken from the device owner's
 * contacts profile. The constructor reads the profile right away, so the name getters return null
 * if READ_CONTACTS is not granted, the profile query gives no single row, or the display name has
 * no space.
 */
package com.raldanor.ui.registration.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Patterns;

import java.util.regex.Pattern;

public class UserInfoProvider {

    // The profile display name is split at the first space instead of reading the structured name.
    private String firstName;
    private String lastName;

    private final Context context;


    public UserInfoProvider(Context context){
        this.context = context;
        prepareName();
    }


    /**
     * Passes only when the whole string is an address.
     */
    public static boolean validateEmailAddress(String email){
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Scans accounts in the order AccountManager returns them and keeps the first whose whole name
     * matches the email pattern; returns null when none match.
     */
    public static String figureOutEmail(Context context) {

        String possibleEmail = null;

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(context);

        Account[] accounts = accountManager.getAccounts();
        for(Account a: accounts){

            if(emailPattern.matcher(a.name).matches()){
                    possibleEmail = a.name;
                    break;
            }
        }

        return possibleEmail;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public static boolean validatePassword(String pw){
        // Checks length only, so "abc123" passes and "abc12" fails; a null argument throws
        // NullPointerException.
        return pw.length() >= 6;
    }

    public static boolean validateName(String name){
        // Accepts 2 to 80 characters, each a letter, whitespace, comma, period, apostrophe or
        // hyphen: "O'Neil" passes, "R2" fails.
        return name.matches("^[\\s,.'\\-\\p{L}]{2,80}$");
    }


    private boolean hasPermission() {
        int res = context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    private void prepareName() {

        //check for permissions, otherwise , do not even bother here
        if(!hasPermission()){
            return;
        }

        final String[] PROJECTION = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};

        Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, PROJECTION, null, null, null);
        if(c == null)
            return;

        // A count other than one leaves both names null.
        if (c.getCount() == 1) {
            c.moveToFirst();
            String wholeName = c.getString(1);
            c.close();

            if(wholeName == null){
                return;
            }


            // only a simple "first rest" split is supported
            if(wholeName.split("\\b").length >= 2){
                int index = wholeName.indexOf(' ');
                if(index == -1){
                    return;
                }

                // "Ana Maria Lopez" gives first name "Ana" and last name "Maria Lopez".
                firstName = wholeName.substring(0, index);
                lastName = wholeName.substring(index + 1);

            }
        } else {
            c.close();
        }

    }

}
