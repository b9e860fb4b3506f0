/*
 * Holds a company's ID, name and DomeCompanyID, read as required string keys from JSON, or left
 * empty by the no-argument constructor.
 */
package com.dradavex.simplesalon.model;

import org.json.JSONObject;

public class IChildCompany {	  
		public String CompanyID = "";		
		public String CompanyName = "";
		public String DomeCompanyID = "";
	 
		public IChildCompany(JSONObject j) throws Exception {								
			CompanyID = j.getString("CompanyID");
			CompanyName = j.getString("CompanyName");
			DomeCompanyID = j.getString("DomeCompanyID");
		}

		public IChildCompany() {

		}
}
