/*
 * Client for the salon web service, built on AsyncTask. Each public request method turns its
 * arguments into a map, serialises it with APIUtils.mapToJson into a BackgroundURLRequestInfo
 * along with a path, an HTTP method and a request-type tag, stores the listener in a field and
 * calls execute. doInBackground does the HTTP exchange off the main thread, sends and stores
 * cookies through the application-wide cookie store, and hands back the same info object holding
 * either response text or a decoded Bitmap, or null on any failure. onPostExecute, on the main
 * thread, parses text as a JSON object and switches on the tag to a matching handler, which
 * unwraps the "d" member, builds model objects and usually makes a single listener callback. An
 * AsyncTask can be executed only once and the listener lives in a field, so each request needs its
 * own instance.
 */
package com.dradavex.simplesalon.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.model.IAppointment;
import com.dradavex.simplesalon.model.IAppointmentOption;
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
import com.dradavex.simplesalon.model.IVisitTypeAndOperator;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.session.SimpleSalonUser;
import com.dradavex.simplesalon.ui.common.SSFragment;
import com.dradavex.simplesalon.ui.main.SimpleSalonApplication;
import com.dradavex.simplesalon.util.BackgroundURLRequestInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Generic types: one BackgroundURLRequestInfo goes in, no progress is published, and the same
 * object comes back filled with the reply, or null when anything in the exchange failed.
 */
public class SimpleSalonMobileAPI extends AsyncTask<BackgroundURLRequestInfo, Void, BackgroundURLRequestInfo> {

    /**
     * Request-type tags are never sent to the server. They only ride in
     * BackgroundURLRequestInfo.RequestType so that onPostExecute can pick the handler, and several
     * differ from the URL path actually called.
     */
    private static final String RequestType_version = "version";

    private static final String RequestType_authenticateUser = "authenticateUser";
    private static final String RequestType_logout = "logout";
    private static final String RequestType_getOperatorsForCompany = "getOperatorsForCompany";
    private static final String RequestType_getChildCompanies = "getChildCompanies";
    private static final String RequestType_getAppointments = "getAppointments";
    private static final String RequestType_moveAppointment = "moveAppointment";
    private static final String RequestType_confirmSlickAppointment = "confirmSlickAppointment";
    private static final String RequestType_getSlickUnapprovedAppointments = "getSlickUnapprovedAppointments";
    private static final String RequestType_searchClients = "searchClients";
    private static final String RequestType_searchClientsAdvanced = "searchClientsAdvanced";
    private static final String RequestType_getClientHistory = "getClientHistory";
    private static final String RequestType_getClientForID = "getClientForID";
    private static final String RequestType_addClient = "addClient";
    private static final String RequestType_updateClient = "updateClient";
    private static final String RequestType_getClientImage = "getClientImage";
    private static final String RequestType_uploadClientImage = "uploadClientImage";
    private static final String RequestType_getClientFileMetaData = "getClientFileMetaData";
    private static final String RequestType_signUploadRequest = "signUploadRequest";
    private static final String Requestype_getServiceCategories = "getServicesCategories";
    private static final String Requestype_getServices = "getServices";
    private static final String RequestType_getappointmentoptions = "getappointmentoptions";
    private static final String RequestType_bookAppointment2 = "bookAppointment2";
    private static final String RequestType_deleteAppointment = "deleteAppointment";
    private static final String RequestType_isAppointmentSlotFree = "isAppointmentSlotFree";
    private static final String RequestType_testPushNotification = "testPushNotification";
    private static final String RequestType_registerForPushNotifications = "registerForPushNotifications";
    private static final String RequestType_setVisitFlag = "setVisitFlag";
    private static final String RequestType_getVisit = "getVisit";

    private static final String RequestType_getChildVisits = "getChildVisits";
    private static final String RequestType_addChildVisit = "addChildVisit";
    private static final String RequestType_updateVisitHistoryComments = "updateVisitHistoryComments";

    private static final String RequestType_sendSMS = "sendSMS";
    private static final String RequestType_getSettings = "getSettings";

    /**
     * Used in doInBackground both to count Content-Length bytes and to encode the body writer, so
     * the declared length matches the bytes actually written.
     */
    public static final String Encode_UTF8 = "UTF-8";

    public static final String DateFormat = "yyyy-MM-dd";

    /**
     * Receives results for every request except authenticate and logout, whose handlers use
     * authListener, and push registration, which notifies nobody. onPostExecute sets it to null
     * when the listener is a fragment that is no longer attached.
     */
    private SimpleSalonWebServiceListener apiListener;
    /**
     * Set only when the calling Context implements SimpleSalonAuthListener. Otherwise the auth and
     * logout handlers still run, but their callbacks, where guarded, go nowhere.
     */
    private SimpleSalonAuthListener authListener;
    /**
     * A field rather than a local because AuthenticateUserReturn reads the password back from it
     * after the reply arrives. logoutUser reuses the same map for the login token.
     */
    private Map<String, Object> authParams = new HashMap<String, Object>();


    /**
     * Posts username, password, company and API token to /authenticate. The reply is parsed by
     * AuthenticateUserReturn and reported through authListener, never through apiListener.
     */
    public void AuthenticateUser(Context c,String username,String password,String companyID)
    {
        // Clearing first leaves exactly these four keys in the body, whatever the map held before.
        authParams.clear();
        authParams.put("username", username);
        authParams.put("password",password);
        authParams.put("companyID",companyID);
        // The token comes from a string resource, not from the session, so it is the same value
        // for every account on this build.
        authParams.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/authenticate";
        r.Request_Method = "POST";
        // POST requests carry everything in the JSON body. doInBackground reads Request_Params
        // only for image requests.
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(authParams);
        // This tag, not the path, decides which handler onPostExecute calls when the reply
        // arrives.
        r.RequestType = RequestType_authenticateUser;

        // The cast is guarded, so a plain Context simply leaves authListener unset instead of
        // throwing.
        if (c instanceof SimpleSalonAuthListener)
            authListener = (SimpleSalonAuthListener)c;

        // execute runs doInBackground on a worker thread and later onPostExecute on the main
        // thread. A second execute on the same instance throws IllegalStateException.
        this.execute(r);
    }

    /**
     * Logs out by sending only the stored login token. No username or password is included.
     */
    public void logoutUser(Context c)
    {
        authParams.clear();
        // Replaces whatever authParams held with the single loginToken key.
        authParams.put("loginToken",SimpleSalonSession.getUserToken(c));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/logOut";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(authParams);
        r.RequestType = RequestType_logout;

        if (c instanceof SimpleSalonAuthListener)
            authListener = (SimpleSalonAuthListener)c;

        this.execute(r);
    }

    /**
     * Fetches a company's operators. GetOperatorsForCompanyReturn later drops system operators
     * before calling didReturnCompanyOperators.
     */
    public void getOperatorsForCompany(Context c,SimpleSalonWebServiceListener listener,String companyID)
    {
        // Stored before execute so that onPostExecute, which runs later on the main thread, can
        // deliver to it. Every listener-taking request method follows this order.
        this.apiListener = listener;

        Map<String, Object> params = new HashMap<>();
        params.put("companyID",companyID);

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getOperatorsForCompany";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_getOperatorsForCompany;

        this.execute(r);
    }

    /**
     * Neither company nor credentials are sent. Apart from the empty JSON object, only cookies
     * stored from earlier replies go with this request.
     */
    public void getChildCompanies(Context c,SimpleSalonWebServiceListener listener)
    {
        this.apiListener = listener;

        // An empty map still produces a JSON body, so doInBackground sets JSON headers and writes
        // output.
        Map<String, Object> params = new HashMap<>();

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getChildCompanies";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_getChildCompanies;

        this.execute(r);
    }

    /**
     * Sends the visit's new timing and assignment in a nested "visit" object.
     * GetMoveAppointmentReturn reports either the moved visit or the server's refusal message.
     */
    public void moveVisit(Context c,SimpleSalonWebServiceListener listener,IVisit v) {

        this.apiListener = listener;

        // Only these fields are copied, rather than using IVisit.toParams as deleteAppointment
        // does, so any other visit data is not sent on a move.
        Map<String, Object> visitTosend = new HashMap<>();
        visitTosend.put("VisitID",v.VisitID);
        visitTosend.put("Date",v.Date);
        visitTosend.put("Time",v.Time);
        visitTosend.put("EndTime",v.EndTime);
        // Appending an empty string converts Duration to text; a duration of 45 goes as "45".
        visitTosend.put("Duration",v.Duration + "");
        visitTosend.put("ClientID",v.ClientID);

        visitTosend.put("VisitTypeID",v.VisitTypeID);
        visitTosend.put("OperatorID",v.OperatorID);

        visitTosend.put("Flags",v.Flags);

        // Each boolean is sent as the String "true" or "false" rather than as a Boolean object.
        visitTosend.put("IsDB",(new Boolean(v.IsDoubleBooking)).toString());
        visitTosend.put("IsClass",(new Boolean(v.IsClass)).toString());
        visitTosend.put("IsTask",(new Boolean(v.IsTask)).toString());
        visitTosend.put("IsGroupParent",(new Boolean(v.IsGroupParent)).toString());

        Map<String, Object> params = new HashMap<>();
        // The visit map is nested under "visit", beside the two top-level options below.
        params.put("visit", visitTosend);

        // Both options are fixed for every move from this app and are sent as strings as well.
        params.put("checkProcessingTime", "true");
        params.put("isResource", "false");

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/moveAppointment";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_moveAppointment;

        this.execute(r);

    }

    /**
     * Fetches one operator's appointments for a date range. Dates and IDs are passed through
     * exactly as given, with no formatting or checks.
     */
    public void getAppointments(Context c,SimpleSalonWebServiceListener listener,
                                String startDate,String endDate,String operatorID,String pageTypeID)
    {
        this.apiListener = listener;

        Map<String, Object> params = new HashMap<>();
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        params.put("operatorID", operatorID);
        params.put("pageTypeID", pageTypeID);

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getAppointmentsForDateRange";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_getAppointments;

        this.execute(r);
    }

    /**
     * Sends the same fields as getAppointments plus an options list naming the company, to a
     * different path. It reuses the getAppointments tag, so GetAppointmentsReturn parses both
     * replies.
     */
    public void getAppointmentsForMultiOperatorDomeUser(Context c,SimpleSalonWebServiceListener listener,
                                                        String startDate,String endDate,String operatorID,String pageTypeID,String companyID)
    {
        this.apiListener = listener;

        // options is a list of key/value maps; for company 12 the body holds
        // [{"key":"companyID","value":"12"}].
        List<Map<String, Object>> opts = new ArrayList<>();
        Map<String, Object> opt = new HashMap<>();
        opt.put("key", "companyID");
        opt.put("value", companyID);
        opts.add(opt);

        Map<String, Object> params = new HashMap<>();
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        params.put("operatorID", operatorID);
        params.put("pageTypeID", pageTypeID);
        params.put("options", opts);

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getAppointmentsForDateRange2";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        // Sharing this tag is what routes the second path's reply to the same handler.
        r.RequestType = RequestType_getAppointments;

        this.execute(r);
    }

    /**
     * Unlike the session-based calls, username, password, company and token all come from the
     * caller rather than from SimpleSalonSession.
     */
    public void getSlickUnapprovedAppointments(Context c,SimpleSalonWebServiceListener listener,
                                String username,String password,String companyID,String token,String pageTypeID,String incCurrent)
    {
        this.apiListener = listener;

        Map<String, Object> params = new HashMap<>();
        params.put("username",username);
        params.put("password",password);
        params.put("companyID",companyID);
        params.put("token",token);
        params.put("pageTypeID", pageTypeID);
        // incCurrent is passed on as the caller's text, unchanged.
        params.put("incCurrent",incCurrent);

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getSlickUnapprovedAppointments";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_getSlickUnapprovedAppointments;

        // authListener is captured here too, but GetSlickUnapprovedAppointmentsDidReturn reports
        // only to apiListener.
        if (c instanceof SimpleSalonAuthListener)
            authListener = (SimpleSalonAuthListener)c;

        this.execute(r);
    }

    /**
     * Approves (customFlag true) or rejects (false) one pending visit, using credentials supplied
     * by the caller.
     */
    public void approveRejectSlickVisit(Context c,SimpleSalonWebServiceListener listener,String VisitID,boolean customFlag,String username,String password,String token,String companyID)
    {
        this.apiListener = listener;

        // The boolean becomes the string "true" or "false" in the body.
        String approve = !customFlag?"false":"true";

        Map<String, Object> params = new HashMap<>();
        params.put("username",username);
        params.put("password",password);
        params.put("VisitID",VisitID);
        params.put("approve",approve);
        params.put("companyID",companyID);
        params.put("token",token);

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/ConfirmSlickAppointment";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_confirmSlickAppointment;
        // Kept on the request because this instance has no other record of it. onPostExecute hands
        // it back to ConfirmSlickAppointmentDidReturn, which picks the confirm or reject callback
        // from it.
        r.customFlag = customFlag;

        this.execute(r);
    }

    /**
     * Free-text client search within one company. Each element of the reply array becomes an
     * IClient in SearchClientsReturn.
     */
    public void searchClients(Context c,SimpleSalonWebServiceListener listener,String searchTerm,String companyID)
    {
        this.apiListener = listener;

        Map<String, Object> params = new HashMap<>();
        params.put("searchTerm",searchTerm);
        params.put("companyID",companyID);

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/searchClients";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_searchClients;

        this.execute(r);
    }

    /**
     * Loads one client's visit history, which GetClientHistoryReturn builds into a single
     * IVisitHistoryClient.
     */
    public void getClientHistory(Context c,SimpleSalonWebServiceListener listener,String clientID,String companyID)
    {
        this.apiListener = listener;

        Map<String, Object> params = new HashMap<>();
        params.put("clientID", clientID);
        params.put("companyID", companyID);
        // Besides the business fields, the body carries the session username and password and the
        // API token resource. Calls such as getServices omit these and send only their own fields.
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getClientHistory";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_getClientHistory;

        this.execute(r);
    }

    /**
     * Loads a single client by ID, delivered through didReturnClientFromID.
     */
    public void getClientForID(Context c,SimpleSalonWebServiceListener listener,String ID)
    {
        this.apiListener = listener;

        Map<String, Object> params = new HashMap<>();
        // The ID goes under the lower-case key "id".
        params.put("id",ID);
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getClientForID";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_getClientForID;

        this.execute(r);
    }

    /**
     * Creates a client from a nested "client" map. The reply's new ClientID reaches didAddClient.
     */
    public void addClient(Context c,SimpleSalonWebServiceListener listener,IClient client)
    {
        this.apiListener = listener;

        Map<String, Object> clientToSend = new HashMap<>();
        clientToSend.put("Firstname", client.Firstname);
        clientToSend.put("Surname", client.Surname);
        clientToSend.put("Mobile", client.Mobile);
        clientToSend.put("Email", client.Email);
        clientToSend.put("CompanyID", client.CompanyID);
        // The four messaging preferences go as "true"/"false" strings, not booleans.
        clientToSend.put("SMSPromotionEnabled", client.SMSPromotionEnabled ? "true" : "false");
        clientToSend.put("EmailPromotionEnabled", client.EmailPromotionEnabled ? "true" : "false");
        clientToSend.put("SMSReminderEnabled", client.SMSReminderEnabled ? "true" : "false");
        clientToSend.put("EmailReminderEnabled", client.EmailReminderEnabled ? "true" : "false");

        Map<String, Object> params = new HashMap<>();
        params.put("client",clientToSend);
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/addClient";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_addClient;

        this.execute(r);
    }

    /**
     * Same client map as addClient, except that ClientID replaces CompanyID to identify the record
     * being changed.
     */
    public void updateClient(Context c,SimpleSalonWebServiceListener listener,IClient client)
    {
        this.apiListener = listener;

        Map<String, Object> clientToSend = new HashMap<>();
        clientToSend.put("Firstname", client.Firstname);
        clientToSend.put("Surname", client.Surname);
        clientToSend.put("Mobile", client.Mobile);
        clientToSend.put("Email", client.Email);
        // ClientID is what distinguishes an update body from an add body; addClient sends
        // CompanyID in this slot instead.
        clientToSend.put("ClientID", client.ClientID);
        clientToSend.put("SMSPromotionEnabled", client.SMSPromotionEnabled ? "true" : "false");
        clientToSend.put("EmailPromotionEnabled", client.EmailPromotionEnabled ? "true" : "false");
        clientToSend.put("SMSReminderEnabled", client.SMSReminderEnabled ? "true" : "false");
        clientToSend.put("EmailReminderEnabled", client.EmailReminderEnabled ? "true" : "false");

        Map<String, Object> params = new HashMap<>();
        params.put("client", clientToSend);
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/updateClient";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_updateClient;

        this.execute(r);
    }

    /**
     * Requests a client's picture scaled to width by height. The decoded Bitmap, or a null-image
     * signal, goes to the listener.
     */
    public void getClientImage(Context c,SimpleSalonWebServiceListener listener,String clientID,int width,int height)
    {
        int clid = 0;

        try {
            // Only numeric IDs go out: "42" parses to 42, while "abc" or null makes parseInt
            // throw.
            clid = Integer.parseInt(clientID);
        }catch (Exception ex)
        {
            // Returns before storing the listener or calling execute, so a non-numeric ID produces
            // no request and no callback at all.
            return;
        }

        this.apiListener = listener;

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getClientImage";
        r.Request_Method = "GET";
        // doInBackground builds the image URL from this query string alone and ignores
        // Request_Path; client 42 at 100x100 gives ClientID=42&width=100&height=100.
        r.Request_Params = "ClientID=" + clid + "&width=" + width + "&height=" + height;
        r.Request_Body = null; //no body for get requests
        r.RequestType = RequestType_getClientImage;
        // Makes doInBackground check the status code and decode a Bitmap instead of reading text.
        // onPostExecute also skips JSON parsing for this tag.
        r.isImageResponse = true;

        this.execute(r);
    }

    /**
     * Uploads a client picture that the caller has already turned into text, since pic is a String
     * field of the JSON body.
     */
    public void uploadClientImage(Context c,SimpleSalonWebServiceListener listener,String clientID,String companyID,String pic)
    {
        this.apiListener = listener;

        Map<String, Object> params = new HashMap<>();
        params.put("clientID", clientID);
        params.put("pic", pic);
        // imageType is sent empty on every upload from this method.
        params.put("imageType", "");
        params.put("companyID", companyID);
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/uploadClientImage";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_uploadClientImage;

        this.execute(r);
    }

    /**
     * Lists a client's stored images and files, optionally for one visit. The handler splits the
     * reply into an image list and a file list.
     */
    public void getClientFileMetaData(Context c,SimpleSalonWebServiceListener listener,String companyID,String visitID,String clientID,boolean onlyImages)
    {
        this.apiListener = listener;

        Map<String, Object> params = new HashMap<>();
        params.put("companyID", companyID);
        // A null visitID is sent as "0". An empty string is passed on unchanged, unlike in
        // getGoogleUploadSignature.
        if (visitID == null)
            params.put("visitID", "0");
        else
            params.put("visitID", visitID);
        params.put("clientID", clientID);
        // onlyImages goes in as a Boolean object, not as the "true"/"false" strings used by
        // addClient and moveVisit.
        params.put("onlyImages", onlyImages);
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getClientFileMetaData";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_getClientFileMetaData;

        this.execute(r);
    }

    /**
     * Asks the server to sign paramsString for an upload. SignUploadRequestReturn delivers the
     * signature, api key, timestamp and signed URL together.
     */
    public void getGoogleUploadSignature(Context c,SimpleSalonWebServiceListener listener,String paramsString,String companyID,String visitID,String clientID)
    {
        this.apiListener = listener;

        // Both null and empty visit IDs become "0" here.
        if (visitID == null || visitID.length() == 0)
            visitID = "0";

        Map<String, Object> params = new HashMap<>();
        params.put("companyID", companyID);
        params.put("visitID", visitID);
        params.put("clientID", clientID);
        params.put("urlParams", paramsString);
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/signUploadRequest";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_signUploadRequest;

        this.execute(r);
    }

    /**
     * Deletes a visit. The handler treats the reply's "Result" flag as success.
     */
    public void deleteAppointment(Context c,SimpleSalonWebServiceListener listener,IVisit v)
    {
        this.apiListener = listener;

        Map<String, Object> params = new HashMap<>();
        // The whole visit is serialised by IVisit.toParams, not field by field as in moveVisit.
        params.put("visit", v.toParams());

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/deleteAppointment";
        r.Request_Method = "POST";
        // An empty Request_Params behaves like null, because doInBackground reads it only for
        // image requests.
        r.Request_Params = "";
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_deleteAppointment;

        this.execute(r);
    }

    /**
     * Books every visit of the chosen option in one request. BookAppointmentReturn checks the
     * "Success" key, not "Result" as the delete handler does.
     */
    public void BookAppointment(Context c,SimpleSalonWebServiceListener listener,IAppointmentOption option,String clientID,String companyID,Boolean sendConfirmation)
    {
        this.apiListener = listener;

        List<Map<String, Object>> visits = new ArrayList<>();
        // Visits are added in option.visitSet's iteration order.
        for(IVisit v : option.visitSet)
        {
            visits.add(v.toParams());
        }

        List<Map<String, Object>> opts = new ArrayList<>();
        Map<String, Object> opt = new HashMap<>();
        opt.put("key","sendConfirmation");
        // A null sendConfirmation throws NullPointerException when unboxed, before any request is
        // built. true sends "Y" and false sends "N".
        if (sendConfirmation)
        {
            opt.put("value", "Y");
        }else
        {
            opt.put("value", "N");
        }
        // This has the same key/value list shape as the multi-operator appointments call, e.g.
        // [{"key":"sendConfirmation","value":"N"}].
        opts.add(opt);

        Map<String, Object> params = new HashMap<>();
        params.put("clientID",clientID);
        params.put("appointments", visits);
        params.put("companyID",companyID);
        params.put("options", opts);

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/bookAppointment2";
        r.Request_Method = "POST";
        r.Request_Params = "";
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_bookAppointment2;

        this.execute(r);
    }

    /**
     * Checks whether the given services can all be booked at date and time. The handler returns a
     * flag and, when free, a list of visits.
     */
    public void IsAppointmentSlotFree(Context c,SimpleSalonWebServiceListener listener,
            String date, String time, List<IVisitTypeAndOperator> operatorList,String companyID)
    {
        this.apiListener = listener;

        List<Map<String, Object>> opList = new ArrayList<>();
        // Each operator/service pair becomes {OperatorID, VisitTypeID}. An empty operatorList
        // sends an empty services array.
        for(IVisitTypeAndOperator op : operatorList) {
            Map<String, Object> ob = new HashMap<>();
            ob.put("OperatorID",op.operatorID);
            ob.put("VisitTypeID",op.visitTypeID);
            opList.add(ob);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("date",date);
        params.put("time",time);
        params.put("services",opList);
        params.put("companyID",companyID);

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/isAppointmentSlotFree";
        r.Request_Method = "POST";
        r.Request_Params = "";
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_isAppointmentSlotFree;

        this.execute(r);
    }

    /**
     * Asks for up to maxOptions bookable alternatives near date and time for the given services.
     * The raw reply goes to the listener unparsed.
     */
    public void GetAppointmentOptions(Context c,SimpleSalonWebServiceListener listener,
                                      String date, String time, int maxOptions, String clientID, List<IVisitTypeAndOperator> operatorList,String companyID,boolean useVisitTypeID)
    {
        this.apiListener = listener;

        List<Map<String, Object>> opList = new ArrayList<>();
        for(IVisitTypeAndOperator op : operatorList) {
            Map<String, Object> ob = new HashMap<>();
            ob.put("OperatorID",op.operatorID);
            // useVisitTypeID picks which of the pair's two service IDs is sent, both under the
            // same VisitTypeID key.
            if (useVisitTypeID)
            {
                ob.put("VisitTypeID",op.visitTypeID);
            }else
            {
                ob.put("VisitTypeID",op.requestedVisitTypeID);
            }
            opList.add(ob);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("companyID",companyID);
        params.put("clientID",clientID);
        params.put("date",date);
        params.put("time",time);
        // maxOptions is sent as text; 3 becomes "3".
        params.put("maxOptions",maxOptions + "");
        params.put("services",opList);

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getAppointmentOptions";
        r.Request_Method = "POST";
        r.Request_Params = "";
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_getappointmentoptions;

        this.execute(r);
    }

    /**
     * Lists a company's service categories. A malformed reply yields an empty list rather than an
     * error.
     */
    public void getServiceCategories(Context c,SimpleSalonWebServiceListener listener,String companyID)
    {
        this.apiListener = listener;

        Map<String, Object> params = new HashMap<>();
        params.put("companyID", companyID);

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getServicesCategories";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = Requestype_getServiceCategories;

        this.execute(r);
    }

    /**
     * Lists a company's services, optionally filtered to one category.
     */
    public void getServices(Context c,SimpleSalonWebServiceListener listener, int serviceCategoryID,String companyID)
    {
        this.apiListener = listener;

        Map<String, Object> params = new HashMap<>();
        // Any negative ID, such as -1, is sent as an empty string. Zero and above go as digits, so
        // 7 is sent as "7".
        if (serviceCategoryID < 0)
        {
            params.put("serviceCategoryID", "");
        }else
        {
            params.put("serviceCategoryID", serviceCategoryID + "");
        }
        params.put("companyID",companyID);

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getServices";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = Requestype_getServices;

        this.execute(r);
    }

    /**
     * Fetches the minimum app version. VersionReturn extracts MinVersion or reports null.
     */
    public void getMinimumAppVersion(Context c,SimpleSalonWebServiceListener listener,String test)
    {
        this.apiListener = listener;

        Map<String, Object> params = new HashMap<>();
        params.put("test", test);
        // apiType is always "android"; test is passed on exactly as given.
        params.put("apiType", "android");

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/version";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_version;

        this.execute(r);
    }

    /**
     * Asks the server to send a test push to an operator or role. Success is judged in
     * TestPushNotificationReturn by the reply being a string.
     */
    public void sendTestPushNotification(Context c,SimpleSalonWebServiceListener listener,String companyID,String operatorID,String roleName)
    {
        this.apiListener = listener;

        Map<String, Object> params = new HashMap<>();
        params.put("roleName", roleName);
        params.put("companyID", companyID);
        params.put("operatorID", operatorID);
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/testPushNotification";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_testPushNotification;

        this.execute(r);
    }

    /**
     * Registers this device for push messages. No listener is set, so the outcome is only logged
     * by RegisterForPushNotificationsReturn.
     */
    public void registerForPushNotifications(Context c)
    {
        // A null Context falls back to the application context, so this can run without an
        // Activity.
        if (c == null)
            c = SimpleSalonApplication.context;

        String registrationID = SimpleSalonSession.getDeviceToken(c);

        // Nothing is sent unless a device token, a soft company ID and a preferred operator ID are
        // all stored. If any is missing the method returns without executing.
        if (registrationID != null)
        {
            String companyID = SimpleSalonSession.getSoftCompanyID(c);
            String operatorID = SimpleSalonSession.getPreferredOperatorID(c);

            if (registrationID != null &&
                    companyID != null &&
                        operatorID != null)
            {

                Map<String, Object> params = new HashMap<>();
                // Build.MODEL gives the device name. deviceUUID is always the literal "unknown".
                params.put("deviceName", Build.MODEL);
                params.put("deviceType", "android");
                params.put("deviceUUID", "unknown");
                params.put("deviceToken", registrationID);
                params.put("companyID", companyID);
                params.put("operatorID", operatorID);
                params.put("username", SimpleSalonSession.getUsername(c));
                params.put("password", SimpleSalonSession.getPassword(c));
                params.put("token", c.getResources().getString(R.string.simple_salon_api_token));

                BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
                r.MainThread = c;
                r.Request_Path = "/registerForPushNotifications";
                r.Request_Method = "POST";
                r.Request_Params = null;
                r.Request_Body = APIUtils.mapToJson(params);
                r.RequestType = RequestType_registerForPushNotifications;

                this.execute(r);
            }
        }
    }

    /**
     * Turns one visit flag on or off.
     */
    public void setVisitFlag(Context c,SimpleSalonWebServiceListener l,String companyID,String visitID,int visitFlagID,boolean state)
    {
        this.apiListener = l;

        Map<String, Object> params = new HashMap<>();
        params.put("visitID",visitID);
        // visitFlagID and state go in as an Integer and a Boolean, not as strings.
        params.put("visitFlagID",visitFlagID);
        params.put("state",state);
        params.put("companyID",companyID);
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/setVisitFlag";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_setVisitFlag;

        this.execute(r);
    }

    /**
     * Loads one visit. GetVisitReturn reads it from a nested "Visit" object inside "d".
     */
    public void getVisit(Context c,SimpleSalonWebServiceListener l,String companyID,String visitID)
    {
        this.apiListener = l;

        Map<String, Object> params = new HashMap<>();
        params.put("visitID",visitID);
        params.put("companyID",companyID);
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getVisit";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_getVisit;

        this.execute(r);
    }

    /**
     * Loads the child visits of a parent visit as one IChildVisitResultList.
     */
    public void getChildVisits(Context c,SimpleSalonWebServiceListener l,String parentVisitID,String companyID)
    {
        this.apiListener = l;

        Map<String, Object> params = new HashMap<>();
        params.put("parentVisitID",parentVisitID);
        params.put("companyID",companyID);
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getChildVisits";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_getChildVisits;

        this.execute(r);
    }

    /**
     * Adds a child visit of the given service type under a parent visit. On success the listener
     * receives the ParentVisitID from the reply.
     */
    public void addChildVisit(Context c,SimpleSalonWebServiceListener l,String visitTypeID,String parentVisitID,String companyID)
    {
        this.apiListener = l;

        Map<String, Object> params = new HashMap<>();
        params.put("parentVisitID",parentVisitID);
        params.put("visitTypeID",visitTypeID);
        params.put("companyID",companyID);
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/addChildVisit";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_addChildVisit;

        this.execute(r);
    }

    /**
     * Replaces the history comments of one visit with comments.
     */
    public void updateVisitHistoryComments(Context c,SimpleSalonWebServiceListener l,String companyID,String visitID,String comments)
    {
        this.apiListener = l;

        Map<String, Object> params = new HashMap<>();
        params.put("visitID",visitID);
        params.put("comments",comments);
        params.put("companyID",companyID);
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/updateVisitHistoryComments";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_updateVisitHistoryComments;

        this.execute(r);
    }

    /**
     * Sends an SMS to a client. On refusal the server's ErrorMessage is passed to didFailSendSMS.
     */
    public void sendSMS(Context c,SimpleSalonWebServiceListener l,String clientID,String companyID,String message)
    {
        this.apiListener = l;

        Map<String, Object> params = new HashMap<>();
        params.put("message",message);
        params.put("clientID",clientID);
        params.put("companyID",companyID);
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/sendSMS";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_sendSMS;

        this.execute(r);
    }

    /**
     * Fetches settings, sending both the company whose settings are wanted and the working
     * company. The whole "d" object is handed to the listener.
     */
    public void getUserSettings(Context c,SimpleSalonWebServiceListener l,String settingCompanyID,String companyID)
    {
        this.apiListener = l;

        Map<String, Object> params = new HashMap<>();
        params.put("settingCompanyID",settingCompanyID);
        params.put("companyID",companyID);
        params.put("username", SimpleSalonSession.getUsername(c));
        params.put("password", SimpleSalonSession.getPassword(c));
        params.put("token",c.getResources().getString(R.string.simple_salon_api_token));

        BackgroundURLRequestInfo r = new BackgroundURLRequestInfo();
        r.MainThread = c;
        r.Request_Path = "/getSettings";
        r.Request_Method = "POST";
        r.Request_Params = null;
        r.Request_Body = APIUtils.mapToJson(params);
        r.RequestType = RequestType_getSettings;

        this.execute(r);
    }

    /**
     * Turns the authenticate reply into a SimpleSalonUser, or reports didReturnNullAuth for a
     * missing, malformed or incomplete reply.
     */
    private void AuthenticateUserReturn(Context c,JSONObject returnObject)
    {
        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (authListener != null) {
                authListener.didReturnNullAuth();
            }
            return;
        }

        try {
            // getJSONObject throws JSONException when "d" is missing or is not an object, so those
            // cases reach the catch below.
            JSONObject responseBody = returnObject.getJSONObject("d");

            if (responseBody == null || !(responseBody instanceof JSONObject))
            {
                if (authListener != null)
                    authListener.didReturnNullAuth();
            }else
            {
                SimpleSalonUser user = new SimpleSalonUser();
                // If any one of these fields is missing or of the wrong type the parse throws and
                // ends in didReturnNullAuth. A partly filled user is never delivered.
                user.userID = responseBody.getInt("UserID");
                user.roleID = responseBody.getString("RoleID");
                user.username = responseBody.getString("UserName");
                // The reply carries no password, so the one sent in AuthenticateUser is read back
                // from authParams.
                user.password = (String)this.authParams.get("password");
                user.isDomeUser = responseBody.getBoolean("isDome");
                user.displayName = responseBody.getString("DisplayName");
                user.companyID = responseBody.getInt("CompanyID");
                user.companyDisplayName = responseBody.getString("CompanyName");
                user.loginToken = responseBody.getString("LoginToken");

                // The user is marked logged in only after every field has been read without error.
                user.userLoggedIn = true;

                if (authListener != null)
                    authListener.didReturnAuthUser(user);
            }

        } catch (JSONException e) {
            if (authListener != null)
                authListener.didReturnNullAuth();
        }
    }

    /**
     * Ends the local session and reports logout success or a null reply through authListener.
     */
    private void LogoutUserReturn(Context c,JSONObject returnObject)
    {
        // Cookies are cleared before the reply is looked at, so the local session cookies are gone
        // whether or not the server call worked.
        SimpleSalonSession.clearCookies();

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (authListener != null) {
                authListener.didReturnNullLogout();
            }
            return;
        }else
        {
            // Any non-null reply counts as a logout; its content is not read.
            authListener.didLogoutUser();
        }
    }

    /**
     * Builds the operator list from the "d" array, leaving out system operators.
     */
    private void GetOperatorsForCompanyReturn(Context c,JSONObject returnObject)
    {
        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null)
            {
                apiListener.didFailWithError();
            }
            return;
        }

        try {

            List<IOperator> lst = new ArrayList<>();

            // A missing "d" or one that is not an array throws JSONException and reports
            // didFailWithError.
            JSONArray jsonOperators = returnObject.getJSONArray("d");

            for (int ii = 0; ii < jsonOperators.length(); ii++) {

                JSONObject jsonOperator = jsonOperators.getJSONObject(ii);

                try
                {
                    IOperator r = new IOperator(jsonOperator);
                    // System operators are dropped: a reply of three operators, one of them a
                    // system operator, delivers two.
                    if (!r.isSystemOperator()) {
                        lst.add(r);
                    }
                }catch (Exception ex)
                {
                    // Any element that IOperator cannot build fails the whole request; no partial
                    // list is delivered.
                    if (apiListener != null)
                    {
                        apiListener.didFailWithError();
                    }
                    return;
                }
            }

            if (apiListener != null)
            {
                apiListener.didReturnCompanyOperators(lst);
            }

        } catch (JSONException e) {
            if (apiListener != null)
            {
                apiListener.didFailWithError();
            }
        }
    }

    /**
     * Builds IChildCompany objects from the "d" array with the same all-or-nothing rule as the
     * operator list, but without filtering.
     */
    private void GetChildCompaniesDidReturn(Context c,JSONObject returnObject)
    {
        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
            return;
        }

        try {

            List<IChildCompany> lst = new ArrayList<>();

            JSONArray jsonCompanies = returnObject.getJSONArray("d");

            for (int ii = 0; ii < jsonCompanies.length(); ii++) {

                JSONObject jsonCompany = jsonCompanies.getJSONObject(ii);

                try
                {
                    IChildCompany r = new IChildCompany(jsonCompany);
                    lst.add(r);
                }catch (Exception ex)
                {
                    if (apiListener != null) {
                        apiListener.didFailWithError();
                    }
                    return;
                }
            }

            if (apiListener != null) {
                apiListener.didReturnChildCompanies(lst);
            }

        } catch (JSONException e) {
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
        }

    }

    /**
     * Builds one IAppointment from the "d" object for both appointment-range paths.
     */
    private void GetAppointmentsReturn(Context c,JSONObject returnObject)
    {
        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
            return;
        }

        try {

            JSONObject jsonAppointments = returnObject.getJSONObject("d");

            if (jsonAppointments == null || !(jsonAppointments instanceof JSONObject)) {
            }
            else {

                IAppointment app = new IAppointment(jsonAppointments);
                if (apiListener != null) {
                    apiListener.didReturnAppointments(app);
                }
            }

        } catch (Exception e) {
            // Because this catch takes any Exception, a failure inside the IAppointment
            // constructor is reported like a missing "d".
            e.printStackTrace();
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
        }

    }

    /**
     * Reports a move as done, refused with the server's message, or failed with a null message.
     */
    private void GetMoveAppointmentReturn(Context c,JSONObject returnObject)
    {
        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null) {
                apiListener.didFailMoveVisit(null);
            }
            return;
        }

        try {

            JSONObject jsonMoveVisit = returnObject.getJSONObject("d");

            if (jsonMoveVisit == null || !(jsonMoveVisit instanceof JSONObject)) {
            }
            else {

                IVisitMoved move = new IVisitMoved(jsonMoveVisit);
                if (apiListener != null) {
                    // A parsed reply with Result false passes the server's Message on. Null is
                    // passed only when there was no usable reply, so the listener can tell the two
                    // apart.
                    if (move.Result) {
                        apiListener.didReturnMoveVisit(move);
                    } else {
                        apiListener.didFailMoveVisit(move.Message);
                    }
                }
            }

        } catch (Exception e) {
            Log.i("ex",e.toString());
            if (apiListener != null) {
                apiListener.didFailMoveVisit(null);
            }
        }
    }

    /**
     * Reports whether the approve/reject call succeeded, choosing between the confirm and reject
     * callbacks.
     */
    public void ConfirmSlickAppointmentDidReturn(Context c,JSONObject returnObject,boolean customFlag)
    {
        // With no listener there is nobody to tell, so the reply is not even parsed.
        if (apiListener == null)
            return; //no return to listen to

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
            return;
        }

        try {
            // The server answers {"d":{"Success":...}}; a refusal is no confirm or reject.
            if (!returnObject.getJSONObject("d").getBoolean("Success"))
            {
                apiListener.didFailWithError();
                return;
            }

            // customFlag is the value approveRejectSlickVisit put on the request: true reports a
            // confirm, false a reject.
            if (customFlag)
            {
                apiListener.didReturnConfirmSlickAppointment();
            }else
            {
                apiListener.didReturnRejectSlickAppointment();
            }

        }catch (Exception ex)
        {
            ex.printStackTrace();
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
            return;
        }
    }

    /**
     * Builds an IAppointment from the "d" object for the pending-approval list. Any exception
     * reports didFailWithError.
     */
    public void GetSlickUnapprovedAppointmentsDidReturn(Context c,JSONObject returnObject)
    {
        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
            return;
        }

        try {

            JSONObject jsonAppointments = returnObject.getJSONObject("d");

            if (jsonAppointments == null || !(jsonAppointments instanceof JSONObject)) {
            }
            else {

                IAppointment app = new IAppointment(jsonAppointments);
                if (apiListener != null) {
                    apiListener.didReturnUnapprovedSlickAppointments(app);
                }
            }

        } catch (Exception e) {
            Log.i("ex",e.toString());
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
        }

    }

    /**
     * Builds one IClient from the "d" object and delivers it through didReturnClientFromID.
     */
    private void GetClientForIDReturn(Context c,JSONObject returnObject)
    {
        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            apiListener.didFailWithError();
            return;
        }

        try {
            JSONObject clientResult = returnObject.getJSONObject("d");

            if (clientResult == null || !(clientResult instanceof JSONObject)) {
                this.apiListener.didFailWithError();
            }
            else {
                IClient r = new IClient(clientResult);
                this.apiListener.didReturnClientFromID(r);
            }
        } catch (Exception e) {
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
        }
    }

    /**
     * Builds the client's visit history from the "d" object as a single IVisitHistoryClient.
     */
    private void GetClientHistoryReturn(Context c,JSONObject returnObject)
    {
        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            apiListener.didFailWithError();
            return;
        }

        try {

            JSONObject record = returnObject.getJSONObject("d");

            if (record == null || !(record instanceof JSONObject)) {
                this.apiListener.didFailWithError();
            }
            else {

                IVisitHistoryClient visits = new IVisitHistoryClient(record);
                this.apiListener.didReturnClientHistory(visits);
            }

        } catch (Exception e) {
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
        }
    }

    /**
     * Builds one IClient per element of the "d" array for both search request types.
     */
    private void SearchClientsReturn(Context c,JSONObject returnObject)
    {
        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
            return;
        }

        try {

            List<IClient> lst = new ArrayList<>();

            JSONArray jsonClients = returnObject.getJSONArray("d");

            for (int ii = 0; ii < jsonClients.length(); ii++) {

                JSONObject jsonClient = jsonClients.getJSONObject(ii);

                try
                {
                    IClient r = new IClient(jsonClient);
                    lst.add(r);
                }catch (Exception ex)
                {
                    if (apiListener != null) {
                        apiListener.didFailWithError();
                    }
                    return;
                }
            }

            if (apiListener != null) {
                // An empty "d" array yields an empty list, delivered as a normal result rather
                // than as an error.
                apiListener.didReturnSearchClients(lst);
            }

        } catch (JSONException e) {
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
        }
    }

    /**
     * Delivers the decoded client picture, or signals that no image could be decoded.
     */
    public void GetClientImageReturn(Context c,Bitmap bm)
    {
        // bm is null only when BitmapFactory could not decode the body. A non-OK status never gets
        // here, because doInBackground then returns null and onPostExecute reports
        // didFailWithError.
        if (bm == null)
        {
            Log.e("ERROR", "Null returned");
            apiListener.didReturnNullBinary();
        }else
        {
            Log.e("ERROR", "Null returned");
            apiListener.didReturnClientImage(bm);
        }
    }

    /**
     * Judges an upload by the text under "d".
     */
    public void UploadClientImageReturn(Context c,JSONObject returnObject)
    {
        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            this.apiListener.didFailImageUpload(null);
            return;
        }

        try {
            String result = returnObject.getString("d");

            // Only the exact string "OK" counts as success; "ok" or any other text reports
            // didFailImageUpload(null).
            if (result == null || !(result.equals("OK")))
            {
                this.apiListener.didFailImageUpload(null);
            }
            else {
                this.apiListener.didUploadClientImage();
            }
        } catch (JSONException e) {
            // A parse failure passes the exception itself, so the listener can tell it apart from
            // a refused upload, which passes null.
            apiListener.didFailImageUpload(e);
        }
    }

    /**
     * Reports the new client's ID when the reply's "Result" flag is true.
     */
    public void AddClientReturn(Context c,JSONObject returnObject) {

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
            return;
        }

        try {
            JSONObject result = returnObject.getJSONObject("d");

            if (result == null || !(result instanceof JSONObject))
            {
                return;
            }

            // Success comes from a boolean named "Result"; a missing key throws and reports
            // didFailWithError.
            Boolean Success = result.getBoolean("Result");

            if (Success != true)
            {
                if (apiListener != null)
                    apiListener.didFailWithError();
                return;
            }

            // The new ID is read as text and handed to didAddClient unchanged.
            String ID = result.getString("ClientID");

            if (apiListener != null)
            {
                apiListener.didAddClient(ID);
            }

        } catch (JSONException e) {
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
        }

    }

    /**
     * Reports the updated client's ID when the reply's "Result" flag is true.
     */
    public void UpdateClientReturn(Context c,JSONObject returnObject)
    {
        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            this.apiListener.didFailWithError();
            return;
        }

        try {
            JSONObject result = returnObject.getJSONObject("d");

            if (result == null || !(result instanceof JSONObject))
            {
                return;
            }

            Boolean Success = result.getBoolean("Result");

            if (Success != true)
            {
                this.apiListener.didFailWithError();
                return;
            }

            String ID = result.getString("ClientID");

            // The ClientID echoed in the reply is what the listener receives.
            this.apiListener.didUpdateClient(ID);

        } catch (JSONException e) {
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
        }
    }

    /**
     * Splits the "d" object into an image list and a file list, both built from IFile.
     */
    private void GetClientFileMetaDataReturn(Context c,JSONObject returnObject)
    {
        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
            return;
        }

        try {

            List<IFile> imageLst = new ArrayList<>();
            List<IFile> fileLst = new ArrayList<>();

            JSONObject clientResult = returnObject.getJSONObject("d");

            if (clientResult == null || !(clientResult instanceof JSONObject)) {
            }
            else {

                // Both "Images" and "Files" must be present: a missing array throws into the outer
                // catch. A bad element in either array fails the request before any data is
                // delivered.
                JSONArray jsonImages = clientResult.getJSONArray("Images");

                for (int ii = 0; ii < jsonImages.length(); ii++) {

                    JSONObject jsonImage = jsonImages.getJSONObject(ii);

                    try
                    {
                        IFile img = new IFile(jsonImage);
                        imageLst.add(img);
                    }catch (Exception ex)
                    {
                        if (apiListener != null) {
                            apiListener.didFailWithError();
                        }
                        return;
                    }
                }

                JSONArray jsonFiles = clientResult.getJSONArray("Files");

                for (int ii = 0; ii < jsonFiles.length(); ii++) {

                    JSONObject jsonFile = jsonFiles.getJSONObject(ii);

                    try
                    {
                        IFile img = new IFile(jsonFile);
                        fileLst.add(img);
                    }catch (Exception ex)
                    {
                        if (apiListener != null) {
                            apiListener.didFailWithError();
                        }
                        return;
                    }
                }

                if (apiListener != null) {
                    // Both lists arrive together in one callback, even when one or both are empty.
                    apiListener.didReturnClientFileMetaData(imageLst, fileLst);
                }
            }

        } catch (Exception e) {
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
        }
    }

    /**
     * Extracts the upload signature fields from the "d" object.
     */
    private void SignUploadRequestReturn(Context c,JSONObject returnObject)
    {
        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            this.apiListener.didFailWithError();
            return;
        }

        try {
            JSONObject res = returnObject.getJSONObject("d");

            if (res == null || !(res instanceof JSONObject)) {
                this.apiListener.didFailWithError();
            }
            else {
                // All four strings are required; a missing key throws and reports
                // didFailWithError.
                String signature = res.getString("signature");
                String api_key = res.getString("api_key");
                String timestamp = res.getString("timestamp");
                String sigURL = res.getString("signedURL");

                this.apiListener.didReturnSignedUploadRequest(signature, api_key, timestamp, sigURL);
            }
        } catch (Exception e) {
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
        }
    }

    /**
     * Builds IVisitType objects from the "d" array.
     */
    public void GetServicesReturn(Context c,JSONObject returnObject) {

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
            return;
        }

        try {

            List<IVisitType> lst = new ArrayList<>();

            JSONArray jsonServices = returnObject.getJSONArray("d");

            for (int ii = 0; ii < jsonServices.length(); ii++) {

                JSONObject jsonService = jsonServices.getJSONObject(ii);

                try
                {
                    IVisitType r = new IVisitType(jsonService);
                    lst.add(r);
                }catch (Exception ex)
                {
                    if (apiListener != null) {
                        apiListener.didFailWithError();
                    }
                    return;
                }
            }

            if (apiListener != null)
            {
                apiListener.didReturnGetServices(lst);
            }

        } catch (JSONException e) {
            // A JSONException here, such as "d" missing or not an array, delivers an empty list
            // rather than an error. A bad element above reports didFailWithError instead.
            if (apiListener != null) {
                apiListener.didReturnGetServices(new ArrayList<IVisitType>());
            }
        }
    }

    /**
     * Builds IVisitCategory objects from the "d" array, with the same error rules as
     * GetServicesReturn.
     */
    public void GetServiceCategoriesReturn(Context c,JSONObject returnObject) {

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
            return;
        }

        try {

            List<IVisitCategory> lst = new ArrayList<>();

            JSONArray jsonCategories = returnObject.getJSONArray("d");

            for (int ii = 0; ii < jsonCategories.length(); ii++) {

                JSONObject jsonCategory = jsonCategories.getJSONObject(ii);

                try
                {
                    IVisitCategory r = new IVisitCategory(jsonCategory);
                    lst.add(r);
                }catch (Exception ex)
                {
                    if (apiListener != null) {
                        apiListener.didFailWithError();
                    }
                    return;
                }
            }

            if (apiListener != null) {
                apiListener.didReturnGetServiceCategories(lst);
            }

        } catch (JSONException e) {
            // As with services, a malformed "d" gives an empty list instead of an error.
            if (apiListener != null) {
                apiListener.didReturnGetServiceCategories(new ArrayList<IVisitCategory>());
            }
        }
    }

    /**
     * Reports a deletion when the "Result" flag in the "d" object is true.
     */
    public void DeleteAppointmentReturn(Context c,JSONObject returnObject)
    {
        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            SimpleSalonWebServiceListener l = this.apiListener;
            if (l != null)
                l.didFailDeleteAppointment();
            return;
        }

        try {
            JSONObject res = returnObject.getJSONObject("d");

            if (res == null || !(res instanceof JSONObject))
            {
                Log.e("ERROR", "Null returned");
                this.apiListener.didFailDeleteAppointment();
                return;
            }

            // Delete replies signal success with "Result", unlike booking replies, which use
            // "Success".
            Boolean Success = res.getBoolean("Result");

            if (!Success)
            {
                Log.e("ERROR", "Null returned");
                this.apiListener.didFailDeleteAppointment();
                return;
            }

            this.apiListener.didDeleteAppointment();

        } catch (JSONException e) {
            this.apiListener.didFailDeleteAppointment();
        }
    }

    /**
     * Reports a booking when the "Success" flag in the "d" object is true. Every other outcome
     * calls didFailBookAppointment.
     */
    public void BookAppointmentReturn(Context c,JSONObject returnObject) {

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null)
                apiListener.didFailBookAppointment();
            return;
        }

        try {
            JSONObject res = returnObject.getJSONObject("d");

            if (res == null || !(res instanceof JSONObject))
            {
                Log.e("ERROR", "Null returned");
                if (apiListener != null)
                    apiListener.didFailBookAppointment();
                return;
            }

            // A missing "Success" throws into the catch and counts as a failed booking.
            Boolean Success = res.getBoolean("Success");

            if (!Success)
            {
                Log.e("ERROR", "Null returned");
                if (apiListener != null)
                    apiListener.didFailBookAppointment();
                return;
            }

            if (apiListener != null)
                apiListener.didBookAppointment();

        } catch (JSONException e) {
            if (apiListener != null)
                apiListener.didFailBookAppointment();
        }
    }

    /**
     * The parsed reply, possibly null and still wrapped in "d", goes to the listener whole. All
     * unwrapping and error checks happen there.
     */
    public void GetAppointmentOptionsReturn(Context c,JSONObject returnObject) {

        if (this.apiListener != null)
            this.apiListener.didReturnAppointmentOptions(returnObject);
    }

    /**
     * Reports (true, visits) when the slot is free and (false, null) otherwise.
     */
    public void IsAppointmentSlotFreeReturn(Context c,JSONObject returnObject) {

        if (returnObject == null)
        {
            apiListener.didReturnAppointmentSlotFree(false,null);
            return;
        }

        try {

            JSONObject jsonReturn = returnObject.getJSONObject("d");

            if (jsonReturn == null || !(jsonReturn instanceof JSONObject)) {
                apiListener.didReturnAppointmentSlotFree(false, null);
            }
            else {


                // Only on Success are the "Appointments" entries turned into IVisit objects, in
                // array order.
                if (jsonReturn.getBoolean("Success"))
                {
                    List<IVisit> visits = new ArrayList<>();

                    JSONArray jsonAppointments = jsonReturn.getJSONArray("Appointments");

                    for (int ii = 0; ii < jsonAppointments.length(); ii++) {

                        JSONObject jsonAppointment = jsonAppointments.getJSONObject(ii);

                        IVisit r = new IVisit(jsonAppointment);

                        visits.add(r);
                    }

                    apiListener.didReturnAppointmentSlotFree(true, visits);
                }else {
                    apiListener.didReturnAppointmentSlotFree(false, null);
                }
            }

        } catch (Exception e) {
            // Any exception, including one from an IVisit constructor, gives the same (false,
            // null) as a refusal or a missing reply.
            apiListener.didReturnAppointmentSlotFree(false,null);
        }

    }

    /**
     * Treats a string "d" as proof that the test notification was sent.
     */
    public void TestPushNotificationReturn(Context c,JSONObject returnObject) {

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
            return;
        }

        try {
            // get is used rather than getJSONObject because "d" must be a string here; any string
            // value counts as success.
            Object res = returnObject.get("d");

            if (res == null || !(res instanceof String))
            {
                Log.e("ERROR", "Null returned");
                this.apiListener.didFailWithError();
                return;
            }

            this.apiListener.didSendTestNotification();

        } catch (JSONException e) {
            this.apiListener.didFailWithError();
        }
    }

    /**
     * Extracts MinVersion from the "d" object. Every failure reports didReturnMinimumVersion(null)
     * rather than didFailWithError, so one callback handles both outcomes.
     */
    public void VersionReturn(Context c,JSONObject returnObject) {

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null) {
                apiListener.didReturnMinimumVersion(null);
            }
            return;
        }

        try {
            JSONObject d = returnObject.getJSONObject("d");

            if (d == null || !(d instanceof JSONObject))
            {
                Log.e("ERROR", "Null returned");
                if (apiListener != null) {
                    apiListener.didReturnMinimumVersion(null);
                }
                return;
            }

            String ver = d.getString("MinVersion");

            if (apiListener != null) {
                apiListener.didReturnMinimumVersion(ver);
            }

        } catch (JSONException e) {
            if (apiListener != null) {
                apiListener.didReturnMinimumVersion(null);
            }
        }
    }

    /**
     * Builds an IVisit from the reply for didGetVisit.
     */
    public void GetVisitReturn(Context c,JSONObject returnObject) {

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null)
                apiListener.didFailWithError();
            return;
        }

        try {
            JSONObject jsonObject = returnObject.getJSONObject("d");

            if (jsonObject == null || !(jsonObject instanceof JSONObject))
            {
                Log.e("ERROR", "Null returned");
                if (apiListener != null)
                    apiListener.didFailWithError();
                return;
            }

            // The visit sits one level deeper, under "Visit" inside "d"; a missing "Visit" throws
            // and reports didFailWithError.
            IVisit visit = new IVisit(jsonObject.getJSONObject("Visit"));

            this.apiListener.didGetVisit(visit);

        } catch (Exception e) {
            if (apiListener != null)
                apiListener.didFailWithError();
        }
    }

    /**
     * Builds the child-visit result from the "d" object.
     */
    public void GetChildVisitsReturn(Context c,JSONObject returnObject) {

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null)
                apiListener.didFailWithError();
            return;
        }

        try {
            JSONObject jsonObject = returnObject.getJSONObject("d");

            if (jsonObject == null || !(jsonObject instanceof JSONObject))
            {
                Log.e("ERROR", "Null returned");
                if (apiListener != null)
                    apiListener.didFailWithError();
                return;
            }

            // The whole "d" object, not just an array, goes to IChildVisitResultList.
            IChildVisitResultList r = new IChildVisitResultList(jsonObject);

            if (apiListener != null)
                apiListener.didReturnChildVisits(r);
            else
                Log.e("ERROR", "Null returned");

        } catch (Exception e) {
            if (apiListener != null)
                apiListener.didFailWithError();
        }
    }

    /**
     * Reports an added child visit when "Success" is true; every failure path calls
     * didFailAddChildVisit.
     */
    public void AddChildVisitReturn(Context c,JSONObject returnObject) {

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            if (apiListener != null)
                apiListener.didFailAddChildVisit();
            return;
        }

        try {
            JSONObject jsonObject = returnObject.getJSONObject("d");

            if (jsonObject == null || !(jsonObject instanceof JSONObject))
            {
                if (apiListener != null)
                    apiListener.didFailAddChildVisit();
                return;
            }

            boolean success = jsonObject.getBoolean("Success");

            if (!success)
            {
                if (apiListener != null)
                    apiListener.didFailAddChildVisit();
                return;
            }

            // On success the listener receives the ParentVisitID string from the reply.
            String visitID = jsonObject.getString("ParentVisitID");

            apiListener.didAddChildVisit(visitID);

        } catch (Exception e) {
            if (apiListener != null)
                apiListener.didFailAddChildVisit();
        }
    }

    /**
     * Reports saved comments when "Success" in the "d" object is true, and didFailWithError
     * otherwise.
     */
    public void UpdateVisitHistoryCommentsReturn(Context c,JSONObject returnObject) {

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            apiListener.didFailWithError();
            return;
        }

        try {
            JSONObject jsonObject = returnObject.getJSONObject("d");

            if (jsonObject == null || !(jsonObject instanceof JSONObject))
            {
                Log.e("ERROR", "Null returned");
                apiListener.didFailWithError();
                return;
            }

            boolean success = jsonObject.getBoolean("Success");

            if (!success)
            {
                Log.e("ERROR", "Null returned");
                apiListener.didFailWithError();
                return;
            }

            apiListener.didUpdateVisitHistoryComments();

        } catch (JSONException e) {
            apiListener.didFailWithError();
        }
    }

    /**
     * Reports a sent SMS or the server's error message.
     */
    public void SendSMSReturn(Context c,JSONObject returnObject) {

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            apiListener.didFailSendSMS(null);
            return;
        }

        try {
            JSONObject jsonObject = returnObject.getJSONObject("d");

            if (jsonObject == null || !(jsonObject instanceof JSONObject))
            {
                Log.e("ERROR", "Null returned");
                apiListener.didFailSendSMS(null);
                return;
            }

            boolean success = jsonObject.getBoolean("Success");

            if (!success)
            {
                // A refusal is expected to carry an "Error" object. Its ErrorMessage goes to
                // didFailSendSMS; a missing Error or ErrorMessage throws and ends in
                // didFailWithError instead.
                JSONObject err = jsonObject.getJSONObject("Error");

                if (err != null)
                {
                    String errmsg = err.getString("ErrorMessage");

                    apiListener.didFailSendSMS(errmsg);
                }

                return;
            }

            apiListener.didSendSMS();

        } catch (JSONException e) {
            // Parse errors, including a missing "d", use didFailWithError rather than
            // didFailSendSMS.
            apiListener.didFailWithError();
        }
    }

    /**
     * Hands over the settings object when "Success" is true.
     */
    public void GetSettingsReturn(Context c,JSONObject returnObject) {

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            apiListener.didFailWithError();
            return;
        }

        try {
            JSONObject jsonObject = returnObject.getJSONObject("d");

            if (jsonObject == null || !(jsonObject instanceof JSONObject))
            {
                Log.e("ERROR", "Null returned");
                apiListener.didFailWithError();
                return;
            }

            boolean success = jsonObject.getBoolean("Success");

            if (!success)
            {
                apiListener.didFailWithError();
            }else
            {
                // The whole "d" object, Success flag included, is passed on for the listener to
                // read.
                apiListener.didGetSettings(jsonObject);
            }

        } catch (JSONException e) {
            apiListener.didFailWithError();
        }
    }

    /**
     * Reports a flag change when "Success" in the "d" object is true. Each path reads apiListener
     * into a local and null-checks it before calling.
     */
    public void SetVisitFlagReturn(Context c,JSONObject returnObject) {

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            SimpleSalonWebServiceListener l = this.apiListener;
            if (l != null)
                l.didFailWithError();
            return;
        }

        try {
            JSONObject jsonObject = returnObject.getJSONObject("d");

            if (jsonObject == null || !(jsonObject instanceof JSONObject))
            {
                Log.e("ERROR", "Null returned");
                SimpleSalonWebServiceListener l = this.apiListener;
                if (l != null)
                    l.didFailWithError();
                return;
            }

            // A missing "Success" throws into the catch and reports didFailWithError like a false
            // value.
            boolean success = jsonObject.getBoolean("Success");

            if (!success)
            {
                Log.e("ERROR", "Null returned");
                SimpleSalonWebServiceListener l = this.apiListener;
                if (l != null)
                    l.didFailWithError();
                return;
            }

            SimpleSalonWebServiceListener l = this.apiListener;
            if (l != null)
                l.didSetVisitFlag();

        } catch (JSONException e) {
            SimpleSalonWebServiceListener l = this.apiListener;
            if (l != null)
                l.didFailWithError();
        }
    }

    /**
     * Header names are case-insensitive, so the server may send "Set-Cookie" in any case.
     */
    private static List<String> headerValues(Map<String, List<String>> headerFields, String name) {
        // Returns the value list of the first matching header name, so "set-cookie" matches
        // "Set-Cookie". HttpURLConnection keys its status line under null, which equalsIgnoreCase
        // rejects without throwing.
        for (Map.Entry<String, List<String>> field : headerFields.entrySet()) {
            if (name.equalsIgnoreCase(field.getKey()))
                return field.getValue();
        }
        // null when the header is absent; callers then store no cookies.
        return null;
    }

    /**
     * Only logs the outcome of push registration; no listener is called on any path.
     */
    private void RegisterForPushNotificationsReturn(JSONObject returnObject) {

        if (returnObject == null)
        {
            Log.e("ERROR", "Null returned");
            //no listener is notified for this request
            return;
        }

        try {
            // Success is read on the parsed reply itself. A false value is logged with the reply
            // text, and a missing key is logged through the catch.
            if(!returnObject.getBoolean("Success")) {
                Log.e("ERROR", "RegisterForPushNotifications failed" + returnObject.toString());
            }

        } catch (JSONException e) {
            Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + returnObject.toString(), e);
        }
    }

    /**
     * Runs on the worker thread. It fills the request object in place with the reply text or image
     * and returns it; any failure returns null, which onPostExecute reports as an error.
     */
    @Override
    protected BackgroundURLRequestInfo doInBackground(BackgroundURLRequestInfo... params) {

        // Only the first request object is used; extra varargs are ignored.
        BackgroundURLRequestInfo r = params[0];

        if (r == null)
            return null;

        HttpURLConnection urlConnection = null;

        try {
            Context c = params[0].MainThread;

            URL url;
            // Image requests replace the service page in the configured base URL with the picture
            // loader and append the query string; a base ending in iAPI.asmx becomes one ending in
            // ClientPicLoader.aspx?ClientID=42&width=100&height=100.
            if (params[0].isImageResponse)
            {
                url = new URL(c.getString(R.string.simple_salon_api_url)
                        .replaceAll("iAPI.asmx", "ClientPicLoader.aspx") + "?" + r.Request_Params);
            }
            else
            {
                // Other requests append Request_Path to the base URL, e.g. the base followed by
                // "/getServices".
                url = new URL(c.getString(R.string.simple_salon_api_url) + r.Request_Path);
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(r.Request_Method);
            // Output is enabled only when there is a body, so the image GET never opens an output
            // stream.
            urlConnection.setDoOutput(r.Request_Body != null && r.Request_Body.length() > 0);


            //send any stored cookies
            if (SimpleSalonApplication.cookieManager.getCookieStore().getCookies().size() > 0)
            {
                // While joining the Cookies, use ',' or ';' as needed. Most of the servers are using ';'
                urlConnection.setRequestProperty("Cookie",
                        TextUtils.join(";",  SimpleSalonApplication.cookieManager.getCookieStore().getCookies()));
            }

            // JSON Accept and Content-Type headers are set only when a body is written.
            if (r.Request_Body != null && r.Request_Body.length() > 0)
            {
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Content-Type", "application/json");

                try {
                    // Content-Length counts UTF-8 bytes, not characters: {"a":"é"} is 9 characters
                    // but 10 bytes.
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(r.Request_Body.getBytes(Encode_UTF8).length));
                    OutputStreamWriter out = new OutputStreamWriter(
                            urlConnection.getOutputStream(), Encode_UTF8);
                    out.write(r.Request_Body);
                    out.flush();
                }catch (Exception out)
                {
                    // A failed write is only logged; execution continues to the read below, which
                    // then decides whether the request fails.
                    Log.e("ERROR",  "Error whilst writing request body: " + out.getMessage(), out);
                }
            }

            // Text replies and image replies differ in cookie timing, status handling and whether
            // the connection is disconnected.
            if (!params[0].isImageResponse)
            {
                try
                {
                    // getInputStream throws for HTTP error statuses. That lands in the catch
                    // below, which returns null.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line).append("\n");
                    }

                    reader.close();

                    // Each line ends with a newline because readLine drops line endings; the JSON
                    // tokenizer skips this whitespace.
                    r.Response_Body =  sb.toString();

                    //store cookies sent by the server
                    Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                    // Cookies are saved only after the whole body was read, so a failed read
                    // stores none from that reply.
                    List<String> cookiesHeader = headerValues(headerFields, "Set-Cookie");

                    if(cookiesHeader != null){
                        for (String cookie : cookiesHeader) {
                            // Only the first cookie parsed from each header value is kept, and it
                            // is added with a null URI.
                            SimpleSalonApplication.cookieManager.getCookieStore().add(null,
                                    HttpCookie.parse(cookie).get(0));
                        }
                    }

                }catch (Exception out)
                {
                    Log.e("ERROR",  "Error whilst reading response body: " + out.getMessage(), out);
                    return null;
                }
                finally {
                    // Runs on both success and error, closing the connection for every text
                    // request.
                    urlConnection.disconnect();
                }
            }else
            {
                try {

                    //image

                    Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                    // For images, cookies are stored before the status check, so even a non-OK
                    // reply updates the cookie store.
                    List<String> cookiesHeader = headerValues(headerFields, "Set-Cookie");

                    if(cookiesHeader != null){
                        for (String cookie : cookiesHeader) {
                            SimpleSalonApplication.cookieManager.getCookieStore().add(null,
                                    HttpCookie.parse(cookie).get(0));
                        }
                    }

                    // Any status other than 200 ends the image request with null, even another
                    // success code.
                    int code = urlConnection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {

                        InputStream is = urlConnection.getInputStream();

                        // decodeStream returns null for data it cannot decode;
                        // GetClientImageReturn reports that as didReturnNullBinary.
                        Bitmap bitmap = BitmapFactory.decodeStream(is);

                        r.responseImage = bitmap;
                    }else
                    {
                        Log.e("ERROR",  "Response code: " + code);
                        return null;
                    }

                }catch (Exception out)
                {
                    Log.e("ERROR",  out.getMessage(), out);
                    return null;
                }
            }

            // The same object that came in goes back, now holding Response_Body or responseImage.
            return r;

        } catch (Exception ex)
        {
            Log.e("ERROR",  ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    protected void onPreExecute() {}


    @Override
    protected void onProgressUpdate(Void... values) {}

    /**
     * Runs on the main thread with doInBackground's result, parses text replies, and routes by
     * RequestType to the matching handler.
     */
    @Override
    protected void onPostExecute(BackgroundURLRequestInfo response) {

        // A listener that is an SSFragment no longer attached gets no callback. Its spinner is
        // hidden, the reference is dropped and the reply is discarded, so no handler touches a
        // detached fragment.
        if (apiListener != null && apiListener instanceof SSFragment)
        {
            if (!((SSFragment)apiListener).isAdded())
            {
                Log.i("xxx","trapped hanging api listener");
                ((SSFragment)apiListener).updateFragmentSpinner(false,"");
                apiListener = null;
                return;
            }
        }

        // A null response covers every failure in doInBackground: a network error, an HTTP status
        // error or an image that was not returned.
        if (response == null)
        {
            Log.e("ERROR", "Null returned.");
            if (apiListener != null) {
                apiListener.didFailWithError();
            }
            return;
        }

        boolean isImage = false;

        // Only the client-image tag skips JSON parsing.
        switch(response.RequestType) {
            default: break;
            case RequestType_getClientImage: isImage = true; break;
        }

        JSONObject returnObject = null;

        // Non-image replies without body text fail here before any handler runs.
        if (!isImage)
        {
            //marshall the response body if we have it
            if (response.Response_Body == null) {
                Log.e("ERROR", "Null returned for response.");

                if (apiListener != null) {
                    apiListener.didFailWithError();
                }
                return;
            }

            // nextValue reads the first JSON value in the text; the cast keeps it only if it is an
            // object.
            JSONTokener tkn = new JSONTokener(response.Response_Body);

            try {
                returnObject = (JSONObject) tkn.nextValue();

            } catch (JSONException | ClassCastException dne) {
                // Anything but a JSON object (an array, a bare string, an error page) is no answer.
                Log.e("ERROR", "Error during deserialisation: " + dne.getMessage(), dne);
            }
        }

        // customFlag matters only for the confirm/reject tag.
        boolean customFlag = response.customFlag;

        // Each tag calls its handler with returnObject, which is null when parsing failed; every
        // JSON handler starts by treating null as failure. Both search tags share
        // SearchClientsReturn.
        switch(response.RequestType) {

            case RequestType_version:
            {
                this.VersionReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_authenticateUser:
            {
                this.AuthenticateUserReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_logout:
            {
                this.LogoutUserReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_getOperatorsForCompany:
            {
                this.GetOperatorsForCompanyReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_getChildCompanies:
            {
                this.GetChildCompaniesDidReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_getAppointments:
            {
                this.GetAppointmentsReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_moveAppointment:
            {
                this.GetMoveAppointmentReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_confirmSlickAppointment:
            {
                this.ConfirmSlickAppointmentDidReturn(response.MainThread,returnObject,customFlag);
                break;
            }
            case RequestType_getSlickUnapprovedAppointments:
            {
                this.GetSlickUnapprovedAppointmentsDidReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_searchClients:
            {
                this.SearchClientsReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_searchClientsAdvanced:
            {
                this.SearchClientsReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_addClient:
            {
                this.AddClientReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_getClientHistory:
            {
                this.GetClientHistoryReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_getClientForID:
            {
                this.GetClientForIDReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_updateClient:
            {
                this.UpdateClientReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_uploadClientImage:
            {
                this.UploadClientImageReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_getClientFileMetaData:
            {
                this.GetClientFileMetaDataReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_signUploadRequest:
            {
                this.SignUploadRequestReturn(response.MainThread,returnObject);
                break;
            }
            case Requestype_getServiceCategories:
            {
                this.GetServiceCategoriesReturn(response.MainThread,returnObject);
                break;
            }
            case Requestype_getServices:
            {
                this.GetServicesReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_getappointmentoptions:
            {
                this.GetAppointmentOptionsReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_isAppointmentSlotFree:
            {
                this.IsAppointmentSlotFreeReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_bookAppointment2:
            {
                this.BookAppointmentReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_deleteAppointment:
            {
                this.DeleteAppointmentReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_testPushNotification:
            {
                this.TestPushNotificationReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_setVisitFlag:
            {
                this.SetVisitFlagReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_getVisit:
            {
                this.GetVisitReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_getChildVisits:
            {
                this.GetChildVisitsReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_addChildVisit:
            {
                this.AddChildVisitReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_updateVisitHistoryComments:
            {
                this.UpdateVisitHistoryCommentsReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_sendSMS:
            {
                this.SendSMSReturn(response.MainThread,returnObject);
                break;
            }
            // The image handler receives the Bitmap rather than returnObject.
            case RequestType_getClientImage:
            {
                this.GetClientImageReturn(response.MainThread,response.responseImage);
                break;
            }
            case RequestType_getSettings:
            {
                this.GetSettingsReturn(response.MainThread,returnObject);
                break;
            }
            case RequestType_registerForPushNotifications:
            {
                // No Context is passed, since this handler only logs.
                this.RegisterForPushNotificationsReturn(returnObject);
                break;
            }




            // A tag with no case here is logged and produces no callback.
            default:
                Log.e("ERROR", "Unknown request type.");
                break;
        }
    }
}
