/*
 * Builds an operator record from a JSON object with j.get(...).toString(), so every key must be
 * present or get throws. Non-string values are stored as their text, and a JSON null becomes
 * "null". OrderNumber is cast directly to Integer.
 */
package com.dradavex.simplesalon.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IChildOperator {
	public String OperatorID = ""; 
	public String Firstname = "";
	public String Surname = "";
	public String DisplayName = "";
	public String LevelID = "";
	public int OrderNumber = 0; 
	public String CompanyID = "";	
	public String CompanyName = "";
	public List<IOperator> ChildOperators = new ArrayList<IOperator>();
	
	
	 
	public IChildOperator(JSONObject j) throws Exception{
		OperatorID = j.get("OperatorID").toString();
		Firstname = j.get("Firstname").toString();
		Surname = j.get("Surname").toString();
		DisplayName = j.get("DisplayName").toString();
		LevelID = j.get("LevelID").toString();
		// A value parsed as Long or Double, or given as a string, makes this cast throw
		// ClassCastException.
		OrderNumber = (Integer)j.get("OrderNumber");
		CompanyID = j.get("CompanyID").toString();
		CompanyName = j.get("CompanyName").toString();
		
		// The ChildOperators key must exist, since get throws when it is absent.
		Object childOperatorsObj = j.get("ChildOperators");
		
		if (childOperatorsObj != null){
			Log.i("parsing test", "childOperatorsObj is " + childOperatorsObj.getClass());
		}
	}
}
