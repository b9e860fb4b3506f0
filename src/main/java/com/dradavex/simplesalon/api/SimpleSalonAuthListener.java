/*
 * Callbacks for authentication results: a returned user, a null login or logout response, or a
 * completed logout.
 */
package com.dradavex.simplesalon.api;

import com.dradavex.simplesalon.session.SimpleSalonUser;

public interface SimpleSalonAuthListener {
    public void didReturnAuthUser(SimpleSalonUser user);
    public void didReturnNullAuth();
    public void didReturnNullLogout();
    public void didLogoutUser();
}
