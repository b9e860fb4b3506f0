/*
 * A replacement for the salon's web service, for running the app here: the server's state.
 *
 * Everything the server knows lives in one SalonState, loaded fresh from the seed data file
 * (stubs/server/seed-data.json) at every start and changed only by the calls the app makes.
 * Seed visits and rosters are given by day offset from the server's start date. The field names
 * of the nested classes are the JSON keys of the seed file. Callers that read or change the state
 * while the server runs should hold its lock: synchronized (state) { ... }.
 */
package salonserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SalonState {

    public static class Company {
        public String CompanyID;
        public String CompanyName;
        /** The dome (parent) company's ID, or "" for a company without one. */
        public String DomeCompanyID = "";
        /** Opening hours as decimal hours (17.5 = 5:30 PM) and the grid interval in minutes. */
        public double StartTime = 8;
        public double EndTime = 18;
        public int Interval = 15;
        public String NameDisplay = "first";
        public boolean AutomaticRosterOff;
        /** Setting key to "true"/"false", answered by getSettings. */
        public Map<String, String> Settings = new LinkedHashMap<>();
    }

    public static class User {
        public int UserID;
        public String UserName;
        public String Password;
        public String CompanyID;
        public String RoleID = "1";
        public String DisplayName;
        public boolean isDome;
    }

    public static class Operator {
        public String OperatorID;
        public String Firstname;
        public String Surname;
        public String DisplayName;
        public String LevelID = "1";
        public int OrderNumber;
        public String CompanyID;

        public boolean isSystemOperator() {
            return "System Operator".equals(DisplayName);
        }
    }

    public static class Category {
        public int VisitTypeCategoryID;
        public String Name;
    }

    public static class Service {
        public String VisitTypeID;
        public int VisitTypeCategoryID;
        public String Name;
        public String DisplayColour;
        public double Price;
        public int Duration;
    }

    public static class VisitFlag {
        public int VisitFlagID;
        public String Name;
    }

    public static class RosterType {
        public String RosterTypeID;
        public String Name;
        public String DisplayColour;
        public int Duration;
        public boolean IsBlocked;
    }

    public static class Roster {
        public String RosterID;
        public String OperatorID;
        public String RosterTypeID;
        public String Time;
        public int Duration;
        /** Seed only: the day, as an offset from the start date. */
        public Integer DayOffset;
        /** A daily roster repeats on every day. */
        public boolean Daily;
        /** "dd/MM/yyyy", or null for a daily roster. */
        public String Date;
    }

    public static class Client {
        public String ClientID;
        public String CompanyID;
        public String Firstname = "";
        public String Surname = "";
        public String DisplayName = "";
        public String Mobile = "";
        public String Email = "";
        public String Address = "";
        public String Suburb = "";
        public String PostCode = "";
        public String StateID = "";
        public String Gender = "";
        public String DOB = "";
        public String Barcode = "";
        public String Comments = "";
        public String Twitter = "";
        public boolean SMSPromotionEnabled;
        public boolean SMSReminderEnabled;
        public boolean EmailPromotionEnabled;
        public boolean EmailReminderEnabled;
    }

    public static class Visit {
        public String VisitID;
        /** Kept as given (proposed, sent or seeded); "dd/MM/yyyy" when the server writes it. */
        public String Date;
        public String Time;
        public String EndTime;
        public int Duration;
        public Double Price;
        public String ClientID;
        public String VisitTypeID;
        public String OperatorID;
        public String CompanyID;
        public String Flags = "";
        public boolean IsDB;
        public boolean IsClass;
        public boolean IsTask;
        public boolean IsGroupParent;
        /** The group parent's VisitID for a child service, else "". */
        public String ParentVisitID = "";
        public String Comments = "";
        public boolean CommentsLocked;
        /** An online (Slick) booking still waiting for approval. */
        public boolean IsSlickUnconfirmed;
        public String SlickFeeAmount = "";
        public String SlickFeeDesc = "";
        /** Seed only: the day as an offset from the start date, and the services of a group. */
        public Integer DayOffset;
        public List<Visit> Children;
    }

    public static class ClientFile {
        public String FileID;
        public String ClientID;
        public String CompanyID;
        public String VisitID;
        public String Name;
        public String ContentType;
        public boolean IsImage;
        public byte[] Data;
        public byte[] Thumbnail;
        public LocalDateTime Created;
        public List<String> Tags = new ArrayList<>();
    }

    public static class Device {
        public String DeviceToken;
        public String DeviceName;
        public String DeviceType;
        public String DeviceUUID;
        public String CompanyID;
        public String OperatorID;
        public String UserName;
        public LocalDateTime RegisteredAt;
    }

    public static class SentSms {
        /** "manual" for sendSMS, "confirmation" for a booking confirmation. */
        public String Kind;
        public String ClientID;
        public String CompanyID;
        public String Mobile;
        public String Message;
        public String SentBy;
        public LocalDateTime SentAt;
    }

    public static class TestPush {
        public String CompanyID;
        public String OperatorID;
        public String RoleName;
        public String SentBy;
        public List<String> DeviceTokens = new ArrayList<>();
        public LocalDateTime SentAt;
    }

    public static class Session {
        public String Cookie;
        public String LoginToken;
        public User User;
        public LocalDateTime CreatedAt;
    }

    public static class UploadTicket {
        public String Token;
        public String ClientID;
        public String CompanyID;
        public String VisitID;
        public String FileName;
        public boolean Used;
    }

    /** The shape of the seed file. */
    static class Seed {
        String MinVersion;
        List<Company> Companies;
        List<User> Users;
        List<Operator> Operators;
        List<Category> ServiceCategories;
        List<Service> Services;
        List<VisitFlag> VisitFlags;
        List<RosterType> RosterTypes;
        List<Roster> Rosters;
        List<Client> Clients;
        List<Visit> Visits;
    }

    public final LocalDate startDate;
    public String minVersion = "1.0";
    public final List<Company> companies = new ArrayList<>();
    public final List<User> users = new ArrayList<>();
    public final List<Operator> operators = new ArrayList<>();
    public final List<Category> categories = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    public final List<VisitFlag> visitFlags = new ArrayList<>();
    public final List<RosterType> rosterTypes = new ArrayList<>();
    public final List<Roster> rosters = new ArrayList<>();
    public final List<Client> clients = new ArrayList<>();
    /** Every visit: plain ones, group parents, their child services and unapproved online bookings. */
    public final List<Visit> visits = new ArrayList<>();
    /** ClientID to the picture uploaded through uploadClientImage. */
    public final Map<String, byte[]> clientPictures = new HashMap<>();
    public final List<ClientFile> clientFiles = new ArrayList<>();
    public final List<Device> devices = new ArrayList<>();
    public final List<SentSms> sentSms = new ArrayList<>();
    public final List<TestPush> testPushes = new ArrayList<>();
    /** Session cookie value to session. */
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<String, UploadTicket> uploadTickets = new HashMap<>();
    private int nextID = 1;

    public SalonState(LocalDate startDate) {
        this.startDate = startDate;
    }

    public static SalonState load(Path seedFile, LocalDate startDate) throws IOException {
        String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        Seed seed = new Gson().fromJson(text, Seed.class);
        SalonState s = new SalonState(startDate);
        if (seed.MinVersion != null)
            s.minVersion = seed.MinVersion;
        addAll(s.companies, seed.Companies);
        addAll(s.users, seed.Users);
        addAll(s.operators, seed.Operators);
        addAll(s.categories, seed.ServiceCategories);
        addAll(s.services, seed.Services);
        addAll(s.visitFlags, seed.VisitFlags);
        addAll(s.rosterTypes, seed.RosterTypes);
        addAll(s.clients, seed.Clients);
        for (Client c : s.clients)
            s.noteID(c.ClientID);
        if (seed.Rosters != null) {
            for (Roster r : seed.Rosters) {
                if (!r.Daily && r.Date == null)
                    r.Date = formatDate(startDate.plusDays(r.DayOffset == null ? 0 : r.DayOffset));
                s.rosters.add(r);
            }
        }
        if (seed.Visits != null) {
            for (Visit v : seed.Visits) {
                s.noteID(v.VisitID);
                if (v.Children != null)
                    for (Visit c : v.Children)
                        s.noteID(c.VisitID);
            }
            for (Visit v : seed.Visits)
                s.addSeedVisit(v);
        }
        return s;
    }

    private static <T> void addAll(List<T> to, List<T> from) {
        if (from != null)
            to.addAll(from);
    }

    private void noteID(String id) {
        try {
            nextID = Math.max(nextID, Integer.parseInt(id) + 1);
        } catch (Exception ignored) {
        }
    }

    /** A new ID for a visit, client or roster, above every ID seen so far. */
    public synchronized String newID() {
        return Integer.toString(nextID++);
    }

    private void addSeedVisit(Visit v) {
        if (v.VisitID == null)
            v.VisitID = newID();
        if (v.Date == null)
            v.Date = formatDate(startDate.plusDays(v.DayOffset == null ? 0 : v.DayOffset));
        Operator op = operator(v.OperatorID);
        if (v.CompanyID == null && op != null)
            v.CompanyID = op.CompanyID;
        if (v.Flags == null)
            v.Flags = "";
        if (v.Comments == null)
            v.Comments = "";
        List<Visit> children = v.Children;
        v.Children = null;
        if (children != null && !children.isEmpty()) {
            v.IsGroupParent = true;
            if (v.VisitTypeID == null)
                v.VisitTypeID = children.get(0).VisitTypeID;
            visits.add(v);
            for (Visit c : children) {
                Service s = service(c.VisitTypeID);
                c.ParentVisitID = v.VisitID;
                if (c.VisitID == null)
                    c.VisitID = newID();
                if (c.Duration <= 0 && s != null)
                    c.Duration = s.Duration;
                if (c.Price == null)
                    c.Price = s == null ? 0 : s.Price;
                c.Date = v.Date;
                c.OperatorID = v.OperatorID;
                c.ClientID = v.ClientID;
                c.CompanyID = v.CompanyID;
                if (c.Flags == null)
                    c.Flags = "";
                if (c.Comments == null)
                    c.Comments = "";
                visits.add(c);
            }
            reflowGroup(v);
        } else {
            Service s = service(v.VisitTypeID);
            if (v.Duration <= 0 && s != null)
                v.Duration = s.Duration;
            if (v.Price == null)
                v.Price = s == null ? 0 : s.Price;
            if (v.EndTime == null)
                v.EndTime = formatTime(parseTime(v.Time) + v.Duration);
            visits.add(v);
        }
    }

    /**
     * Lays a group's child services back to back from the parent's start, and sets the parent's
     * duration, end time and price from them.
     */
    public void reflowGroup(Visit parent) {
        int start = parseTime(parent.Time);
        int cur = start;
        double price = 0;
        for (Visit c : children(parent.VisitID)) {
            c.Date = parent.Date;
            c.OperatorID = parent.OperatorID;
            c.Time = formatTime(cur);
            cur += c.Duration;
            c.EndTime = formatTime(cur);
            price += c.Price == null ? 0 : c.Price;
        }
        parent.Duration = cur - start;
        parent.EndTime = formatTime(cur);
        parent.Price = price;
    }

    // ---- look-ups

    public Company company(String id) {
        for (Company c : companies)
            if (c.CompanyID.equals(id))
                return c;
        return null;
    }

    public User user(String username) {
        for (User u : users)
            if (u.UserName.equalsIgnoreCase(username))
                return u;
        return null;
    }

    public Operator operator(String id) {
        for (Operator o : operators)
            if (o.OperatorID.equals(id))
                return o;
        return null;
    }

    /** The company's operators by OrderNumber, the System Operator included. */
    public List<Operator> operatorsOf(String companyID) {
        List<Operator> l = new ArrayList<>();
        for (Operator o : operators)
            if (o.CompanyID.equals(companyID))
                l.add(o);
        Collections.sort(l, (a, b) -> Integer.compare(a.OrderNumber, b.OrderNumber));
        return l;
    }

    /** The operators that take appointments: the System Operator left out. */
    public List<Operator> workingOperatorsOf(String companyID) {
        List<Operator> l = operatorsOf(companyID);
        l.removeIf(Operator::isSystemOperator);
        return l;
    }

    public Category category(int id) {
        for (Category c : categories)
            if (c.VisitTypeCategoryID == id)
                return c;
        return null;
    }

    public Service service(String id) {
        for (Service s : services)
            if (s.VisitTypeID.equals(id))
                return s;
        return null;
    }

    public VisitFlag visitFlag(int id) {
        for (VisitFlag f : visitFlags)
            if (f.VisitFlagID == id)
                return f;
        return null;
    }

    public RosterType rosterType(String id) {
        for (RosterType t : rosterTypes)
            if (t.RosterTypeID.equals(id))
                return t;
        return null;
    }

    public Client client(String id) {
        for (Client c : clients)
            if (c.ClientID.equals(id))
                return c;
        return null;
    }

    public Visit visit(String id) {
        for (Visit v : visits)
            if (v.VisitID.equals(id))
                return v;
        return null;
    }

    /** A group's child services, in the order they were added. */
    public List<Visit> children(String parentVisitID) {
        List<Visit> l = new ArrayList<>();
        for (Visit v : visits)
            if (parentVisitID.equals(v.ParentVisitID))
                l.add(v);
        return l;
    }

    public Map<String, String> settings(String companyID) {
        Company c = company(companyID);
        return c == null ? null : c.Settings;
    }

    // ---- the diary

    /**
     * The first visit of the operator that overlaps [start, end) on the day, or null. Only
     * top-level visits count (a group parent spans its services); visits whose ID is in ignore
     * and double bookings are skipped.
     */
    public Visit clash(String operatorID, LocalDate day, int start, int end, Set<String> ignore) {
        for (Visit v : visits) {
            if (!v.ParentVisitID.isEmpty() || v.IsDB || !operatorID.equals(v.OperatorID))
                continue;
            if (ignore != null && ignore.contains(v.VisitID))
                continue;
            if (!day.equals(parseDate(v.Date)))
                continue;
            int vs = parseTime(v.Time);
            int ve = vs + v.Duration;
            if (vs < end && start < ve)
                return v;
        }
        return null;
    }

    /** The rosters of an operator on a day, daily ones included, with their day's date. */
    public List<Roster> rostersOn(String operatorID, LocalDate day) {
        List<Roster> l = new ArrayList<>();
        for (Roster r : rosters) {
            if (operatorID != null && !operatorID.equals(r.OperatorID))
                continue;
            if (r.Daily) {
                Roster copy = new Roster();
                copy.RosterID = r.RosterID + "-" + day.format(DateTimeFormatter.BASIC_ISO_DATE);
                copy.OperatorID = r.OperatorID;
                copy.RosterTypeID = r.RosterTypeID;
                copy.Time = r.Time;
                copy.Duration = r.Duration;
                copy.Date = formatDate(day);
                l.add(copy);
            } else if (day.equals(parseDate(r.Date))) {
                l.add(r);
            }
        }
        return l;
    }

    /**
     * Whether [start, end) is closed for the operator: outside opening hours, overlapping a
     * blocked roster or, where rosters switch time on (AutomaticRosterOff), not inside an
     * unblocked roster.
     */
    public boolean isClosed(Company c, String operatorID, LocalDate day, int start, int end) {
        if (start < hoursToMinutes(c.StartTime) || end > hoursToMinutes(c.EndTime))
            return true;
        boolean covered = false;
        for (Roster r : rostersOn(operatorID, day)) {
            int rs = parseTime(r.Time);
            int re = rs + r.Duration;
            RosterType t = rosterType(r.RosterTypeID);
            boolean blocked = t != null && t.IsBlocked;
            if (blocked && rs < end && start < re)
                return true;
            if (!blocked && rs <= start && end <= re)
                covered = true;
        }
        return c.AutomaticRosterOff && !covered;
    }

    // ---- formats

    private static final DateTimeFormatter VISIT_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final Pattern ORDINAL = Pattern.compile("(\\d+)(st|nd|rd|th)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TIME = Pattern.compile("\\s*(\\d{1,2})\\s*:\\s*(\\d{2})\\s*([AaPp][Mm])?\\s*");

    public static String formatDate(LocalDate d) {
        return d.format(VISIT_DATE);
    }

    /**
     * Reads "dd/MM/yyyy" (leading zeros optional), "yyyy-MM-dd" or "d MMM yyyy" with an optional
     * ordinal ("3rd Mar 2025"). Null when none fits.
     */
    public static LocalDate parseDate(String s) {
        if (s == null)
            return null;
        s = s.trim();
        String[] patterns = {"d/M/yyyy", "yyyy-M-d", "d MMM yyyy", "d MMMM yyyy"};
        String plain = ORDINAL.matcher(s).replaceAll("$1");
        for (String p : patterns) {
            try {
                return LocalDate.parse(plain, DateTimeFormatter.ofPattern(p, Locale.ENGLISH));
            } catch (DateTimeParseException ignored) {
            }
        }
        return null;
    }

    /**
     * Minutes after midnight for "h:mm AM", "hh:mm PM" or 24-hour "HH:mm", or -1. "12:xx AM" is
     * just after midnight, and the app's after-midnight forms "00:15 AM" and "24:00 AM" are read
     * as written.
     */
    public static int parseTime(String s) {
        if (s == null)
            return -1;
        Matcher m = TIME.matcher(s);
        if (!m.matches())
            return -1;
        int h = Integer.parseInt(m.group(1));
        int min = Integer.parseInt(m.group(2));
        String ampm = m.group(3);
        if (ampm != null) {
            boolean pm = ampm.equalsIgnoreCase("PM");
            if (h == 12)
                h = pm ? 12 : 0;
            else if (pm)
                h += 12;
        }
        if (h > 24 || min > 59)
            return -1;
        return h * 60 + min;
    }

    /** "h:mm AM" / "h:mm PM" for minutes after midnight; midnight (0 or 1440) is "12:00 AM". */
    public static String formatTime(int minutes) {
        minutes = ((minutes % 1440) + 1440) % 1440;
        int h = minutes / 60;
        int m = minutes % 60;
        String ampm = h < 12 ? "AM" : "PM";
        int h12 = h % 12 == 0 ? 12 : h % 12;
        return String.format(Locale.ENGLISH, "%d:%02d %s", h12, m, ampm);
    }

    public static int hoursToMinutes(double hours) {
        return (int) Math.round(hours * 60);
    }

    // ---- flags

    public static List<String> flagIDs(String flags) {
        List<String> l = new ArrayList<>();
        if (flags != null)
            for (String f : flags.split("\\|"))
                if (!f.trim().isEmpty() && !l.contains(f.trim()))
                    l.add(f.trim());
        return l;
    }

    public static String joinFlags(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids)
            sb.append('|').append(id);
        return sb.toString();
    }

    // ---- JSON shapes the app parses (model/*.java)

    public JsonObject visitJson(Visit v) {
        JsonObject o = new JsonObject();
        o.addProperty("VisitID", v.VisitID);
        o.addProperty("Date", v.Date);
        o.addProperty("Time", v.Time);
        o.addProperty("EndTime", v.EndTime);
        o.addProperty("Duration", v.Duration);
        o.addProperty("Price", v.Price == null ? 0.0 : v.Price);
        o.addProperty("ClientID", v.ClientID == null ? "" : v.ClientID);
        o.addProperty("VisitTypeID", v.VisitTypeID);
        o.addProperty("OperatorID", v.OperatorID);
        o.addProperty("Flags", v.Flags == null ? "" : v.Flags);
        o.addProperty("IsDB", v.IsDB);
        o.addProperty("IsClass", v.IsClass);
        o.addProperty("IsTask", v.IsTask);
        o.addProperty("IsGroupParent", v.IsGroupParent);
        o.addProperty("Comments", v.Comments == null ? "" : v.Comments);
        o.addProperty("CommentsLocked", v.CommentsLocked);
        o.addProperty("IsSlickUnconfirmed", v.IsSlickUnconfirmed);
        o.addProperty("SlickFeeAmount", v.SlickFeeAmount == null ? "" : v.SlickFeeAmount);
        o.addProperty("SlickFeeDesc", v.SlickFeeDesc == null ? "" : v.SlickFeeDesc);
        Service s = service(v.VisitTypeID);
        o.addProperty("VisitTypeName", s == null ? "" : s.Name);
        Client c = v.ClientID == null ? null : client(v.ClientID);
        o.addProperty("ClientName", c == null ? "" : c.DisplayName);
        return o;
    }

    public JsonObject clientJson(Client c) {
        JsonObject o = new JsonObject();
        o.addProperty("ClientID", c.ClientID);
        o.addProperty("CompanyID", c.CompanyID);
        o.addProperty("Firstname", nz(c.Firstname));
        o.addProperty("Surname", nz(c.Surname));
        o.addProperty("DisplayName", nz(c.DisplayName));
        o.addProperty("Mobile", nz(c.Mobile));
        o.addProperty("Email", nz(c.Email));
        o.addProperty("Address", nz(c.Address));
        o.addProperty("Suburb", nz(c.Suburb));
        o.addProperty("PostCode", nz(c.PostCode));
        o.addProperty("StateID", nz(c.StateID));
        o.addProperty("Gender", nz(c.Gender));
        o.addProperty("DOB", nz(c.DOB));
        o.addProperty("Barcode", nz(c.Barcode));
        o.addProperty("Comments", nz(c.Comments));
        o.addProperty("Twitter", nz(c.Twitter));
        o.addProperty("SMSPromotionEnabled", c.SMSPromotionEnabled);
        o.addProperty("SMSReminderEnabled", c.SMSReminderEnabled);
        o.addProperty("EmailPromotionEnabled", c.EmailPromotionEnabled);
        o.addProperty("EmailReminderEnabled", c.EmailReminderEnabled);
        return o;
    }

    public JsonObject operatorJson(Operator op) {
        JsonObject o = new JsonObject();
        Company c = company(op.CompanyID);
        o.addProperty("OperatorID", op.OperatorID);
        o.addProperty("Firstname", nz(op.Firstname));
        o.addProperty("Surname", nz(op.Surname));
        o.addProperty("DisplayName", nz(op.DisplayName));
        o.addProperty("LevelID", nz(op.LevelID));
        o.addProperty("OrderNumber", op.OrderNumber);
        o.addProperty("CompanyID", op.CompanyID);
        o.addProperty("CompanyName", c == null ? "" : c.CompanyName);
        return o;
    }

    public JsonObject serviceJson(Service s) {
        JsonObject o = new JsonObject();
        Category cat = category(s.VisitTypeCategoryID);
        o.addProperty("VisitTypeID", s.VisitTypeID);
        o.addProperty("VisitTypeCategoryID", Integer.toString(s.VisitTypeCategoryID));
        o.addProperty("VisitTypeCategoryName", cat == null ? "" : cat.Name);
        o.addProperty("Name", s.Name);
        o.addProperty("DisplayColour", nz(s.DisplayColour));
        o.addProperty("Price", s.Price);
        o.addProperty("Duration", s.Duration);
        return o;
    }

    public JsonObject rosterJson(Roster r) {
        JsonObject o = new JsonObject();
        RosterType t = rosterType(r.RosterTypeID);
        o.addProperty("RosterID", r.RosterID);
        o.addProperty("Date", r.Date);
        o.addProperty("Time", r.Time);
        o.addProperty("Duration", r.Duration);
        o.addProperty("RosterTypeID", r.RosterTypeID);
        o.addProperty("OperatorID", r.OperatorID);
        o.addProperty("IsBlocked", t != null && t.IsBlocked);
        return o;
    }

    public JsonArray rosterTypesJson() {
        JsonArray a = new JsonArray();
        for (RosterType t : rosterTypes) {
            JsonObject o = new JsonObject();
            o.addProperty("RosterTypeID", t.RosterTypeID);
            o.addProperty("Name", t.Name);
            o.addProperty("DisplayColour", nz(t.DisplayColour));
            o.addProperty("Duration", t.Duration);
            o.addProperty("IsBlocked", t.IsBlocked);
            a.add(o);
        }
        return a;
    }

    public JsonArray visitFlagsJson() {
        JsonArray a = new JsonArray();
        for (VisitFlag f : visitFlags) {
            JsonObject o = new JsonObject();
            o.addProperty("VisitFlagID", f.VisitFlagID);
            o.addProperty("Name", f.Name);
            a.add(o);
        }
        return a;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }
}
