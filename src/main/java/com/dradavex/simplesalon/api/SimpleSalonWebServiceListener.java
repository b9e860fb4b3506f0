/*
 * Callback contract for asynchronous web-service results: each request reports a typed result or a
 * failure through these methods. SimpleSalonWebServiceAdapter implements all of them as empty
 * methods so that callers can override a subset. Some operations have their own failure callback
 * next to the success one. The rest have none except the general didFailWithError and
 * didFailConnection.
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

public interface SimpleSalonWebServiceListener {
    /**
     * Receives one IAppointment container; as SlickManager shows, its visits are in its Visits
     * list.
     */
    public void didReturnAppointments(IAppointment appointments);
    public void didFailWithError();
    public void didFailConnection();
    public void didGetVisit(IVisit visit);
    public void didGetSettings(JSONObject settings);
    public void didReturnAppointmentOptions(JSONObject options);
    public void didReturnAppointmentSlotFree(boolean slotFree, List<IVisit> availableTimeSlots);
    public void didReturnClientFromID(IClient client);
    public void didReturnCompanyOperators(List<IOperator> operators);
    public void didReturnGetServices(List<IVisitType> services);
    public void didReturnGetServiceCategories(List<IVisitCategory> services);
    public void didReturnSearchClients(List<IClient> clients);
    public void didReturnMinimumVersion(String minimumVersion);
    public void didSetVisitFlag();
    public void didBookAppointment();
    public void didFailBookAppointment();
    public void didDeleteAppointment();
    public void didFailDeleteAppointment();
    public void didReturnClientImage(Bitmap bmp);
    /**
     * Images and receipts arrive as two separate lists of file metadata.
     */
    public void didReturnClientFileMetaData(List<IFile> images, List<IFile> receipts);
    public void didReturnClientHistory(IVisitHistoryClient visitHistoryClient);
    public void didUpdateClient(String clientID);
    public void didAddClient(String clientID);
    public void didSendSMS();
    public void didFailSendSMS(String message);
    public void didSendTestNotification();
    public void didReturnChildCompanies(List<IChildCompany> childCompanies);
    public void didReturnChildVisits(IChildVisitResultList childVisitResultList);
    /**
     * The added visit IDs arrive as one string, not as a list.
     */
    public void didAddChildVisit(String childVisitIDList);
    public void didFailAddChildVisit();
    public void didReturnSignedUploadRequest(String signature, String apiKey, String timestamp, String signedURL);
    public void didUploadClientImage();
    public void didReturnNullBinary();
    /**
     * Unlike the other failure callbacks, this one carries the exception that caused the failure.
     */
    public void didFailImageUpload(Exception e);
    /**
     * Same container type as didReturnAppointments; SlickManager counts its Visits for the badge.
     */
    public void didReturnUnapprovedSlickAppointments(IAppointment slickVisits);
    public void didReturnConfirmSlickAppointment();
    public void didReturnRejectSlickAppointment();
    public void didUpdateVisitHistoryComments();
    public void didReturnMoveVisit(IVisitMoved visitMovedResponse);
    public void didFailMoveVisit(String error);
}
