/*
 * Supplies the SSFragment that a given fragment class name maps to.
 */
package com.dradavex.simplesalon.ui.common;

@SuppressWarnings("unused")
public interface PopoverContainerProvider {
    SSFragment getContentFragmentForName(String fragmentClassName);
}
