/*
 * Shared keys and codes for passing data between screens: intent extra names, exit type values and
 * request codes for activity results.
 */
package com.dradavex.simplesalon.ui.common;

public class Constants {

    /**
     * Intent extra key whose value is one of the three exit type codes below.
     */
    public static final String kActivityExitType = "kActivityExitType";

    public static final int kActivityExitTypeCancel = 0;
    public static final int kActivityExitTypeBack = 1;
    public static final int kActivityExitTypeCancelToHome = 2;

    /**
     * Request codes, numbered 1 to 12 with no repeats; unlike the other constants they are not
     * final, so they can be reassigned at run time.
     */
    public static int RETURN_VALUE_SELECT_CLIENT = 1;
    public static int RETURN_VALUE_ADD_CLIENT = 2;
    public static int RETURN_VALUE_EDIT_CLIENT = 3;
    public static int RETURN_VALUE_SELECT_SERVICE = 4;
    public static int RETURN_VALUE_SELECT_OPERATOR = 5;
    public static int RETURN_VALUE_BOOK_OPTION = 6;
    public static int RETURN_VALUE_VISIT_DETAILS = 7;
    public static int RETURN_VALUE_EDIT_FLAGS = 8;
    public static int RETURN_VALUE_EDIT_COMMENTS = 9;
    public static int RETURN_VALUE_CHOOSE_IMAGE = 10;
    public static int RETURN_VALUE_EDIT_VISIT_SERVICES = 11;
    public static int RETURN_VALUE_POPOVER_CLOSED = 12;

    /**
     * Extra keys; kPopoverFragmentType names the fragment that FragmentPopoverActivity asks the
     * popover provider to build.
     */
    public static final String kPopoverFragmentType = "kPopoverFragmentType";
    public static final String kForcePortrait = "kForcePortrait";
}
