package com.dradavex.simplesalon.ui.slick;

import com.dradavex.simplesalon.model.IVisit;

/**
 * The actions of SlickPopupWindow's buttons. showAlert asks the listener to confirm first.
 */
public interface SlickApprovalListener {

    void didRequestAcceptVisit(IVisit visit, boolean showAlert);

    void didRequestRejectVisit(IVisit visit, boolean showAlert);

    void didRequestViewVisit(IVisit visit);
}
