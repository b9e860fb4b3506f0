/*
 * Plain data holder that callers fill and pass to SimpleSalonSession.saveLogIn, which stores some
 * fields encrypted, stores others as plain text, and ignores the rest.
 */
package com.dradavex.simplesalon.session;

public class SimpleSalonUser {
    public String password;
    public int userID;
    public String username;
    public String roleID;
    public String displayName;
    public int companyID;
    public String companyDisplayName;
    public boolean isDomeUser;
    public String authenticationMethod;
    public String passcode;

    public boolean userLoggedIn;
    public boolean checkSession;
    public String startupMode;
    public int preferredOperatorID;
    public String preferredOperatorDisplayName;
    public String loginToken;
}
