/*
 * Callback for the company a user picked.
 */
package com.dradavex.simplesalon.ui.companies;

import com.dradavex.simplesalon.model.IChildCompany;

//
//   Select preferred company listener 
public interface CompanyListener {
    void didSelectCompany(IChildCompany company);
}
