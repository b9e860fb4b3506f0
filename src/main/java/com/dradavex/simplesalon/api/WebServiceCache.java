/*
 * In-memory lookup of operators by OperatorID, held in one shared static instance.
 */
package com.dradavex.simplesalon.api;

import com.dradavex.simplesalon.model.IOperator;

import java.util.HashMap;
import java.util.Map;

public class WebServiceCache {
    Map<String,IOperator> operatorMap = new HashMap<>();
    public static WebServiceCache sharedInstance = new WebServiceCache();

    public void clearCache() {
        operatorMap.clear();
    }
    public void addOperatorToCache(IOperator operator) {
        // A later operator with the same ID replaces the earlier one; unknown IDs look up as null.
        operatorMap.put(operator.OperatorID, operator);
    }
    public IOperator operatorForID(String operatorID) {
        return operatorMap.get(operatorID);
    }
}
