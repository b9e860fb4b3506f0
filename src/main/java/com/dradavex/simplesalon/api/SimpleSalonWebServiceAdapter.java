/*
 * Empty implementation of every SimpleSalonWebServiceListener callback. A caller subclasses it and
 * overrides only the results it needs, as SlickManager does with an anonymous subclass. Callbacks
 * that are not overridden are ignored, failures included. A subclass that tracks a request in
 * flight must therefore override the failure callbacks to reset that state.
 */
package com.dradavex.simplesalon.api;

import android.graphics.Bitmap;

import com.dradavex.simplesalon.model.IAppointment;
import com.dradavex.simplesalon.model.IChildCompany;
import com.dradavex.simplesalon.model.IChildVisitResultList;
import com.dradavex.simplesalon.model.IClient;
import com.dradavex.simplesalon.model.IFile;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.model.IVisit;
import com.dradavex.simplesalon.model.IVisitCategory;
import com.dradavex.simplesalon.model.IVisitHistoryClient;
import com.dradavex.simplesalon.model.IVisitMoved;
import com.dradavex.simplesalon.model.IVisitType;

import java.util.List;

import org.json.JSONObject;

public class SimpleSalonWebServiceAdapter implements SimpleSalonWebServiceListener  {
    public void didReturnAppointments(IAppointment appointments) {}
    /**
     * SlickManager overrides this alongside the unapproved-appointment callback, so that a failed
     * check clears its in-progress flag.
     */
    public void didFailWithError() {}
    public void didGetVisit(IVisit visit) {}
    public void didGetSettings(JSONObject settings) {}
    public void didReturnAppointmentOptions(JSONObject options) {}
    public void didReturnAppointmentSlotFree(boolean slotFree, List<IVisit> visits) {}
    public void didReturnClientFromID(IClient client) {}
    public void didReturnCompanyOperators(List<IOperator> operators) {}
    public void didReturnGetServiceCategories(List<IVisitCategory> services) {}
    public void didReturnGetServices(List<IVisitType> services) {}
    public void didReturnSearchClients(List<IClient> clients) {}
    public void didReturnMinimumVersion(String minimumVersion) {}
    public void didSetVisitFlag() {}
    /**
     * Separate from didFailWithError; overriding one does not handle the other.
     */
    public void didFailConnection() {}
    public void didBookAppointment() {}
    public void didFailBookAppointment() {}
    public void didDeleteAppointment() {}
    public void didFailDeleteAppointment() {}
    public void didReturnClientImage(Bitmap bmp) {}
    public void didReturnClientFileMetaData(List<IFile> images, List<IFile> receipts) {}
    public void didReturnClientHistory(IVisitHistoryClient visitHistoryClient) {}
    public void didUpdateClient(String clientID) {}
    public void didAddClient(String clientID) {}
    public void didSendSMS(){}
    public void didFailSendSMS(String message){}
    public void didSendTestNotification(){}
    public void didReturnChildCompanies(List<IChildCompany> childCompanies) {}
    public void didReturnChildVisits(IChildVisitResultList visitResultList) {}
    public void didAddChildVisit(String childVisitIDList) {}
    public void didFailAddChildVisit() {}
    /**
     * Delivers four strings for a signed upload; they are dropped unless a subclass overrides
     * this.
     */
    public void didReturnSignedUploadRequest(String signature, String apiKey, String timestamp, String signedURL) {}
    public void didUploadClientImage() {}
    public void didReturnNullBinary() {}
    public void didFailImageUpload(Exception ex) {}
    /**
     * SlickManager overrides this to store the visits and broadcast a badge update.
     */
    public void didReturnUnapprovedSlickAppointments(IAppointment slickVisits) {}
    public void didReturnConfirmSlickAppointment() {}
    public void didReturnRejectSlickAppointment() {}
    public void didUpdateVisitHistoryComments() {}
    public void didReturnMoveVisit(IVisitMoved visitMovedResponse) {}
    public void didFailMoveVisit(String error) {}
}
