package com.dradavex.simplesalon.ui.common;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class StringTools {

	/**
	 * Turns a query string into a map of parameter names and values.
	 */
    public static Map<String, String> queryStringAsMap(String query_string) throws Exception
    {
        Map<String,String> map = new HashMap<String, String>();

        String[] params = query_string.split("&");

        for (int i = 0; i < params.length; i++)
        {
           // Only pairs with exactly one "=" are kept; "a=" splits to one part and is dropped. A
           // repeated name keeps its last value.
           String[] component = params[i].split("=");

           // Make sure we get keys & values.
           if (component.length == 2)
           {
              map.put(URLDecoder.decode(component[0],"UTF-8"),
                      URLDecoder.decode(component[1],"UTF-8"));
           }
        }
        return map;
    }

}
