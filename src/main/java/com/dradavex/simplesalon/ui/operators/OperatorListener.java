/*
 * Callback through which operator lists report the IOperator the user tapped.
 */
package com.dradavex.simplesalon.ui.operators;

import com.dradavex.simplesalon.model.IOperator;

public interface OperatorListener {
    void didSelectOperator(IOperator operator);
}
