/*
 * Immutable pair of nick and pwd strings, both fixed in the constructor and never null-checked.
 */
package com.raldanor.dashboard.account;

public class LoginCredentials {
    public final String nick;
    public final String pwd;

    public LoginCredentials(String nick, String pwd) {
        this.nick = nick;
        this.pwd = pwd;
    }
}
