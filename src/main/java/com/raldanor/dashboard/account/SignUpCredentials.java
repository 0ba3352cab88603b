/*
 * Immutable bundle of sign-up fields, all set once in the constructor with no validation.
 */
package com.raldanor.dashboard.account;

public class SignUpCredentials {
    public final String nick;
    public final String pwd;
    public final String firstName;
    public final String lastName;
    /**
     * Primitive boolean, so unlike the String fields it can never be null.
     */
    public final boolean newsLetter;

    public SignUpCredentials(String nick, String pwd, String firstName, String lastName, boolean newsLetter) {
        this.nick = nick;
        this.pwd = pwd;
        this.firstName = firstName;
        this.lastName = lastName;
        this.newsLetter = newsLetter;
    }
}
