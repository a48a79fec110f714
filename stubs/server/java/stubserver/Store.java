// Replacement for the app's server (for local runs and tests): the in-memory state and the reply models built from it.
package stubserver;

import static stubserver.Json.*;

import stubserver.StubServer.ApiError;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final Pattern DAYS = Pattern.compile("([+-]\\d+)d (\\d\\d?):(\\d\\d)");
    private static final Pattern NOW = Pattern.compile("now([+-]\\d+)([mhd])");
    static final Set<String> ACTIVE = Set.of("signedup", "recorded", "validated");

    static final class Session {
        final int user;
        final boolean sso;
        boolean temp;

        Session(int user, boolean sso, boolean temp) {
            this.user = user;
            this.sso = sso;
            this.temp = temp;
        }
    }

    static final class StoredFile {
        final String key, name, type;
        final byte[] data;

        StoredFile(String key, String name, String type, byte[] data) {
            this.key = key;
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    final JsonObject seed;
    final List<JsonObject> institutions, users, categories, organizations, surveys, goals, opportunities, commitments, responses;
    final Map<String, JsonObject> timeslots = new HashMap<>();
    final Map<String, JsonObject> oppOfSlot = new HashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final Map<String, Integer> portfolios = new HashMap<>();
    final JsonArray errors = new JsonArray();
    private final Map<List<JsonObject>, Integer> highest = new IdentityHashMap<>();
    final String seasonStart;

    Store(String seedText) {
        seed = Json.parse(seedText);
        institutions = objs(seed, "institutions");
        users = objs(seed, "users");
        categories = objs(seed, "categories");
        organizations = objs(seed, "organizations");
        surveys = objs(seed, "surveys");
        goals = objs(seed, "goals");
        opportunities = objs(seed, "opportunities");
        commitments = objs(seed, "commitments");
        responses = objs(seed, "responses");
        seasonStart = rel(s(seed, "seasonstart"), ZoneId.systemDefault());
        for (JsonObject opp : opportunities) {
            ZoneId zone = zone(opp);
            opp.addProperty("timezone", zone.getId());
            for (JsonObject ts : objs(opp, "timeslots")) {
                ts.addProperty("start", rel(s(ts, "start"), zone));
                index(opp, ts);
            }
        }
        for (JsonObject cm : commitments) {
            JsonObject ts = timeslots.get(s(cm, "timeslot"));
            ZoneId zone = zone(oppOfSlot.get(s(cm, "timeslot")));
            for (String k : new String[]{"checkin", "checkout", "start"}) {
                if (s(cm, k) != null) {
                    cm.addProperty(k, rel(s(cm, k), zone));
                }
            }
            defaults(cm, ts);
        }
        for (JsonObject r : responses) {
            r.addProperty("created", rel(s(r, "created"), ZoneId.systemDefault()));
        }
    }

    // ---- time

    static ZonedDateTime parse(String v, ZoneId zone) {
        if (empty(v)) {
            return null;
        }
        v = v.trim().replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
        try {
            if (v.length() == 10) {
                return LocalDate.parse(v).atStartOfDay(zone);
            }
            if (v.charAt(10) == 'T') {
                try {
                    return OffsetDateTime.parse(v).atZoneSameInstant(zone);
                } catch (RuntimeException ex) {
                    return LocalDateTime.parse(v).atZone(zone);
                }
            }
            // "yyyy-MM-dd kk:mm[:ss]" as the app writes it: hour 24 is midnight of the same day
            String[] t = v.substring(11).split(":");
            LocalDateTime at = LocalDate.parse(v.substring(0, 10)).atTime(Integer.parseInt(t[0]) % 24, Integer.parseInt(t[1]),
                    t.length > 2 ? Integer.parseInt(t[2]) : 0);
            return at.atZone(zone);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** Seed times: "+2d 09:00" and "now-45m" become absolute ISO times; others are normalised. */
    static String rel(String v, ZoneId zone) {
        if (v == null) {
            return null;
        }
        Matcher m = DAYS.matcher(v);
        if (m.matches()) {
            return ISO.format(LocalDate.now(zone).plusDays(Integer.parseInt(m.group(1)))
                    .atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))).atZone(zone));
        }
        m = NOW.matcher(v);
        if (m.matches()) {
            long n = Long.parseLong(m.group(1));
            Duration d = m.group(2).equals("m") ? Duration.ofMinutes(n) : m.group(2).equals("h") ? Duration.ofHours(n) : Duration.ofDays(n);
            return ISO.format(ZonedDateTime.now(zone).withSecond(0).withNano(0).plus(d));
        }
        ZonedDateTime t = parse(v, zone);
        return t == null ? v : ISO.format(t);
    }

    static Instant at(String iso) {
        return iso == null ? null : OffsetDateTime.parse(iso, ISO).toInstant();
    }

    static String now() {
        return ISO.format(ZonedDateTime.now().withNano(0));
    }

    ZoneId zone(JsonObject opp) {
        String tz = opp == null ? null : s(opp, "timezone");
        if (tz == null && opp != null) {
            tz = s(inst(i(opp, "institution")), "timezone");
        }
        return tz == null ? ZoneId.systemDefault() : ZoneId.of(tz);
    }

    // ---- lookups

    static JsonObject byId(List<JsonObject> list, Object id) {
        for (JsonObject o : list) {
            if (String.valueOf(id).equals(s(o, "id"))) {
                return o;
            }
        }
        return null;
    }

    /** One above the highest id the list has ever held, so deleted ids are not reused. */
    int nextId(List<JsonObject> list) {
        int max = highest.getOrDefault(list, 0);
        for (JsonObject o : list) {
            Integer id = in(o, "id");
            max = Math.max(max, id == null ? Integer.parseInt(s(o, "id").replaceAll("\\D", "0")) : id);
        }
        highest.put(list, max + 1);
        return max + 1;
    }

    JsonObject inst(int id) {
        return byId(institutions, id);
    }

    JsonObject userByLogin(String login) {
        for (JsonObject u : users) {
            if (login != null && s(u, "login").equalsIgnoreCase(login.trim())) {
                return u;
            }
        }
        return null;
    }

    JsonObject membership(JsonObject user, int inst) {
        for (JsonObject m : objs(user, "memberships")) {
            if (i(m, "institution") == inst) {
                return m;
            }
        }
        return null;
    }

    boolean valid(JsonObject user, int inst) {
        JsonObject m = membership(user, inst);
        return m != null && i(m, "valid") > 0;
    }

    void index(JsonObject opp, JsonObject ts) {
        timeslots.put(s(ts, "id"), ts);
        oppOfSlot.put(s(ts, "id"), opp);
    }

    static void defaults(JsonObject cm, JsonObject ts) {
        for (String k : new String[]{"plusadults", "pluskids", "privacy", "ispast", "timerecorded", "timevalidated"}) {
            if (!cm.has(k)) {
                cm.addProperty(k, 0);
            }
        }
        if (!cm.has("message")) {
            cm.addProperty("message", "");
        }
        if (!cm.has("start")) {
            cm.addProperty("start", s(ts, "start"));
        }
        if (!cm.has("duration")) {
            cm.addProperty("duration", i(cm, "timerecorded") > 0 ? i(cm, "timerecorded") : i(ts, "duration"));
        }
        for (String k : new String[]{"responses", "options"}) {
            if (!cm.has(k)) {
                cm.add(k, new JsonObject());
            }
        }
        if (!cm.has("photos")) {
            cm.add("photos", new JsonArray());
        }
    }

    List<JsonObject> commitmentsOf(JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject cm : commitments) {
            if (i(cm, "user") == i(user, "id")) {
                list.add(cm);
            }
        }
        return list;
    }

    JsonObject commitmentOn(JsonObject user, String tsId) {
        for (JsonObject cm : commitmentsOf(user)) {
            if (tsId.equals(s(cm, "timeslot"))) {
                return cm;
            }
        }
        return null;
    }

    JsonObject oppOf(JsonObject cm) {
        return oppOfSlot.get(s(cm, "timeslot"));
    }

    int instOf(JsonObject cm) {
        return i(oppOf(cm), "institution");
    }

    static Instant end(JsonObject slotOrCommitment) {
        return at(s(slotOrCommitment, "start")).plus(Duration.ofMinutes(i(slotOrCommitment, "duration")));
    }

    static boolean adminCreated(JsonObject opp) {
        return !s(opp, "id").startsWith("c");
    }

    /** Volunteers counted against maxvolunteers (guests included) and the waitlist length. */
    int[] counts(JsonObject ts) {
        int vols = i(ts, "othervolunteers"), wait = i(ts, "otherwaitlisted");
        for (JsonObject cm : commitments) {
            if (s(ts, "id").equals(s(cm, "timeslot"))) {
                if (ACTIVE.contains(s(cm, "attendance"))) {
                    vols += 1 + i(cm, "plusadults") + i(cm, "pluskids");
                } else if ("waitlisted".equals(s(cm, "attendance"))) {
                    wait++;
                }
            }
        }
        return new int[]{vols, wait};
    }

    /** "signedup", "waitlisted" or null (full) for a sign-up of the given size, by the app's Timeslot rules. */
    String placeFor(JsonObject ts, int size) {
        int[] n = counts(ts);
        int max = i(ts, "maxvolunteers");
        String wl = s(ts, "waitlist");
        boolean full = max > 0 && n[0] + size > max;
        boolean adminQueue = "admin".equals(wl) && n[1] > 0;
        if (!full && !adminQueue) {
            return "signedup";
        }
        if (!empty(wl) && (i(ts, "maxwaitlist") <= 0 || n[1] < i(ts, "maxwaitlist"))) {
            return "waitlisted";
        }
        return null;
    }

    List<JsonObject> surveysFor(JsonObject user, String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject sv : surveys) {
            if (valid(user, i(sv, "institution")) && (kind == null || kind.equals(s(sv, "kind")))) {
                list.add(sv);
            }
        }
        return list;
    }

    List<JsonObject> responsesOf(JsonObject user, int survey) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : responses) {
            if (i(r, "user") == i(user, "id") && i(r, "survey") == survey) {
                list.add(r);
            }
        }
        return list;
    }

    // ---- reply models (only the fields the app's models carry)

    static String url(String base, String path) {
        return path != null && path.startsWith("/") ? base + path : path;
    }

    static void absolutize(JsonObject o, String base, String... keys) {
        if (o != null) {
            for (String k : keys) {
                if (s(o, k) != null) {
                    o.addProperty(k, url(base, s(o, k)));
                }
            }
        }
    }

    JsonObject instSummary(int id, JsonObject user) {
        JsonObject inst = inst(id);
        return obj("id", id, "name", s(inst, "name"), "valid", valid(user, id) ? 1 : 0);
    }

    JsonObject institution(JsonObject inst, JsonObject user, String base) {
        int id = i(inst, "id");
        JsonObject m = membership(user, id);
        JsonObject o = pick(inst, "id", "name", "logourl", "menubgurl", "bgcolor", "nopastcommits", "nopastcoord", "twitterhashtag",
                "phonecountry", "ongoinglabel", "requirecoordinatorcontact", "voladded", "about", "attachments");
        absolutize(o, base, "logourl", "menubgurl");
        o.addProperty("valid", i(m, "valid"));
        if (inst.has("profilesurvey")) {
            List<JsonObject> rs = responsesOf(user, i(inst, "profilesurvey"));
            int rid = rs.isEmpty() ? 0 : i(rs.get(rs.size() - 1), "id");
            String status = rid == 0 && i(inst, "profilerequired") > 0 ? "required" : "available";
            o.add("profile", obj("status", status, "response", rid, "link", s(inst, "profilelink"), "icon", s(inst, "profileicon")));
        }
        if (inst.has("vto")) {
            JsonObject vto = pick(o(inst, "vto"), "strings", "disablepast");
            vto.addProperty("id", id);
            vto.addProperty("available", i(m, "vto"));
            o.add("vto", vto);
        }
        int upcoming = 0;
        for (JsonObject cm : commitmentsOf(user)) {
            upcoming += end(cm).isAfter(Instant.now()) ? 1 : 0;
        }
        JsonArray items = new JsonArray();
        for (JsonObject item : objs(inst, "homeitems")) {
            JsonObject copy = item.deepCopy();
            absolutize(copy, base, "src", "link");
            if ("menuMyCommits".equals(s(copy, "type"))) {
                copy.addProperty("bubble", String.valueOf(upcoming));
            }
            items.add(copy);
        }
        o.add("homeitems", items);
        return o;
    }

    JsonObject survey(JsonObject sv, JsonObject user, String base) {
        JsonObject o = pick(sv, "id", "title", "description", "submit", "featured");
        o.add("institution", instSummary(i(sv, "institution"), user));
        JsonArray qs = new JsonArray();
        for (JsonObject q : objs(sv, "questions")) {
            qs.add(pick(q, "id", "type", "text", "accepts", "maxfiles", "required", "datelabel", "timelabel", "answers", "answervalues",
                    "minresponses", "maxresponses"));
        }
        o.add("questions", qs);
        JsonArray rs = new JsonArray();
        for (JsonObject r : responsesOf(user, i(sv, "id"))) {
            rs.add(response(r, base));
        }
        o.add("responses", rs);
        return o;
    }

    JsonObject response(JsonObject r, String base) {
        JsonObject o = pick(r, "id", "questions", "created");
        o.addProperty("canedit", r.has("canedit") ? i(r, "canedit") : 1);
        o.addProperty("status", "submitted");
        o.addProperty("updated", r.has("updated") ? s(r, "updated") : s(r, "created"));
        JsonObject fs = r.has("files") ? o(r, "files").deepCopy() : new JsonObject();
        fs.entrySet().forEach(e -> absolutize(e.getValue().getAsJsonObject(), base, "url"));
        o.add("files", fs);
        if (!o.has("questions")) {
            o.add("questions", new JsonObject());
        }
        return o;
    }

    JsonArray allSurveys(JsonObject user, String base) {
        JsonArray a = new JsonArray();
        surveysFor(user, null).forEach(sv -> a.add(survey(sv, user, base)));
        return a;
    }

    /** The opportunity's survey seeds, each with the commitment's response id when cm is given. */
    JsonArray oppSurveys(JsonObject opp, JsonObject cm) {
        JsonArray a = new JsonArray();
        List<JsonObject> seeds = adminCreated(opp) ? objs(opp, "surveys") : objs(inst(i(opp, "institution")), "voladdedsurveys");
        for (JsonObject seedSurvey : seeds) {
            JsonObject o = pick(seedSurvey, "id", "when", "categories");
            o.addProperty("institution", i(opp, "institution"));
            if (cm != null) {
                o.addProperty("response", i(o(cm, "responses"), s(seedSurvey, "id")));
            }
            a.add(o);
        }
        return a;
    }

    JsonObject opportunity(JsonObject opp, JsonObject user, String base) {
        JsonObject o = pick(opp, "id", "name", "description", "timezone", "cause", "location", "listing", "files");
        o.addProperty("isongoing", i(opp, "isongoing"));
        o.addProperty("canaddguests", i(opp, "canaddguests"));
        absolutize(o(o(o, "listing"), "photo"), base, "url");
        for (JsonElement f : a(o, "files")) {
            absolutize(f.getAsJsonObject(), base, "url", "thumb");
        }
        JsonObject org = byId(organizations, i(opp, "organization"));
        JsonObject coord = opp.has("coordinator") ? o(opp, "coordinator") : o(org, "coordinator");
        put(o, "coordinator", coord == null ? null : coord.deepCopy());
        JsonObject cat = byId(categories, i(opp, "category"));
        put(o, "category", cat == null ? null : pick(cat, "id", "name", "color"));
        o.add("institution", instSummary(i(opp, "institution"), user));
        o.add("organization", org != null ? pick(org, "id", "name", "institution", "category")
                : obj("id", 0, "name", s(opp, "organizationname"), "institution", i(opp, "institution"), "category", i(opp, "category")));
        o.add("surveys", oppSurveys(opp, null));
        return o;
    }

    JsonObject timeslot(JsonObject ts, JsonObject user, boolean withLinks) {
        JsonObject o = pick(ts, "id", "name", "start", "duration", "maxvolunteers", "minimumtimecommitment", "tracktime", "waitlist",
                "maxwaitlist", "vto");
        o.addProperty("description", s(ts, "description") == null ? "" : s(ts, "description"));
        for (String k : new String[]{"maxvolunteers", "minimumtimecommitment", "maxwaitlist"}) {
            o.addProperty(k, i(ts, k));
        }
        o.addProperty("tracktime", ts.has("tracktime") ? i(ts, "tracktime") : 1);
        o.addProperty("opportunityid", s(oppOfSlot.get(s(ts, "id")), "id"));
        int[] n = counts(ts);
        o.addProperty("numvolunteers", n[0]);
        o.addProperty("numwaitlist", n[1]);
        JsonObject cm = user == null ? null : commitmentOn(user, s(ts, "id"));
        if (cm != null) {
            o.addProperty("commitmentid", i(cm, "id"));
        }
        JsonArray opts = new JsonArray();
        for (JsonObject opt : objs(ts, "options")) {
            JsonObject copy = opt.deepCopy();
            if (cm != null && o(cm, "options").has(s(opt, "name"))) {
                copy.addProperty("value", i(o(cm, "options"), s(opt, "name")));
            }
            opts.add(copy);
        }
        o.add("options", opts);
        if (withLinks && ts.has("linkedto")) {
            JsonArray links = new JsonArray();
            for (String id : strs(ts.get("linkedto"))) {
                links.add(timeslot(timeslots.get(id), user, false));
            }
            o.add("linkedto", links);
        }
        return o;
    }

    JsonObject commitment(JsonObject cm, String base) {
        JsonObject o = pick(cm, "id", "start", "duration", "checkin", "checkout", "timerecorded", "timevalidated", "plusadults", "pluskids",
                "privacy", "message", "attendance", "ispast", "photos");
        JsonObject ts = timeslots.get(s(cm, "timeslot"));
        o.addProperty("timeslotid", s(cm, "timeslot"));
        o.addProperty("opportunityid", s(oppOf(cm), "id"));
        o.addProperty("novkey", i(ts, "novkey"));
        for (JsonElement p : a(o, "photos")) {
            absolutize(p.getAsJsonObject(), base, "url");
        }
        o.add("surveys", oppSurveys(oppOf(cm), cm));
        return o;
    }

    // ---- surveys: validation and saving of HHSurveyRequest {id, response, responses}

    JsonObject validate(JsonObject sv, JsonObject answers, JsonObject existing) {
        JsonObject errs = new JsonObject();
        for (JsonObject q : objs(sv, "questions")) {
            String id = s(q, "id"), type = s(q, "type");
            if (type.equals("header") || type.equals("content")) {
                continue;
            }
            List<String> vals = strs(answers == null ? null : answers.get(id));
            vals.removeIf(Json::empty);
            String err = null;
            List<String> allowed = new ArrayList<>(strs(q.get("answervalues")));
            if (allowed.isEmpty()) {
                allowed = strs(q.get("answers"));
            }
            if (vals.isEmpty()) {
                err = i(q, "required") > 0 ? "This question is required." : null;
            } else if (type.equals("select") && !allowed.contains(vals.get(0))) {
                err = "Please choose one of the listed answers.";
            } else if ((type.equals("checkboxes") || type.equals("multiselect")) && !allowed.containsAll(vals)) {
                err = "Please choose from the listed answers.";
            } else if (vals.size() < i(q, "minresponses")) {
                err = "Please choose at least " + i(q, "minresponses") + ".";
            } else if (i(q, "maxresponses") > 0 && vals.size() > i(q, "maxresponses")) {
                err = "Please choose no more than " + i(q, "maxresponses") + ".";
            } else if ((type.equals("date") || type.equals("datetime") || type.equals("time")) && parse(vals.get(0), ZoneId.systemDefault()) == null) {
                err = "Please enter a valid " + (type.equals("time") ? "time." : "date.");
            } else if (type.equals("upload")) {
                if (i(q, "maxfiles") > 0 && vals.size() > i(q, "maxfiles")) {
                    err = "Please upload no more than " + i(q, "maxfiles") + " files.";
                }
                for (String key : vals) {
                    if (!files.containsKey(key) && (existing == null || !o(existing, "files").has(key))) {
                        err = "An uploaded file was not found. Please upload it again.";
                    }
                }
            }
            put(errs, id, err);
        }
        return errs;
    }

    /** Validates and stores one survey answer set; returns {errors} or the saved response. */
    Object save(JsonObject sreq, JsonObject user, int expectedInst) {
        JsonObject sv = byId(surveys, i(sreq, "id"));
        if (sv == null || (expectedInst > 0 && i(sv, "institution") != expectedInst) || !valid(user, i(sv, "institution"))) {
            throw new ApiError(2, "Not Found", "This survey could not be found.");
        }
        JsonObject r = byId(responses, i(sreq, "response"));
        if (r != null && (i(r, "user") != i(user, "id") || i(r, "survey") != i(sv, "id"))) {
            r = null;
        }
        if (r != null && r.has("canedit") && i(r, "canedit") == 0) {
            throw new ApiError(3, "Not Editable", "This response can no longer be changed.");
        }
        JsonObject answers = o(sreq, "responses");
        JsonObject errs = validate(sv, answers, r);
        if (errs.size() > 0) {
            return errs;
        }
        JsonObject fs = new JsonObject();
        for (JsonObject q : objs(sv, "questions")) {
            if (s(q, "type").equals("upload")) {
                for (String key : strs(answers.get(s(q, "id")))) {
                    StoredFile f = files.get(key);
                    fs.add(key, f != null ? obj("key", key, "name", f.name, "url", "/files/" + key + "/" + f.name, "size", f.data.length)
                            : o(r, "files").get(key).deepCopy());
                }
            }
        }
        if (r == null) {
            r = obj("id", nextId(responses), "user", i(user, "id"), "survey", i(sv, "id"), "created", now());
            responses.add(r);
        } else {
            r.addProperty("updated", now());
        }
        r.add("questions", answers == null ? new JsonObject() : answers.deepCopy());
        r.add("files", fs);
        return r;
    }

    /** Saves a commitment's survey answers; throws the per-survey errors the app maps onto its forms. */
    void saveCommitmentSurveys(JsonObject cm, JsonArray sreqs, JsonObject user, int inst) {
        if (!cm.has("responses")) {
            cm.add("responses", new JsonObject());
        }
        JsonArray errSurveys = new JsonArray();
        Map<String, JsonObject> saved = new LinkedHashMap<>();
        for (JsonElement e : sreqs) {
            JsonObject sreq = e.getAsJsonObject();
            JsonObject sv = byId(surveys, i(sreq, "id"));
            JsonObject errs = sv == null ? obj() : validate(sv, o(sreq, "responses"), byId(responses, i(sreq, "response")));
            if (errs.size() > 0) {
                errSurveys.add(obj("id", i(sreq, "id"), "errors", errs));
            }
        }
        if (errSurveys.size() > 0) {
            throw new ApiError(2, "Please Check Your Answers", "Please correct the errors marked on the form.",
                    obj("commitment", obj("id", in(cm, "id"), "surveys", errSurveys)));
        }
        for (JsonElement e : sreqs) {
            JsonObject sreq = e.getAsJsonObject();
            if (!sreq.has("response") || i(sreq, "response") == 0) {
                put(sreq, "response", in(o(cm, "responses"), s(sreq, "id")));
            }
            saved.put(s(sreq, "id"), (JsonObject) save(sreq, user, inst));
        }
        saved.forEach((sid, r) -> o(cm, "responses").addProperty(sid, i(r, "id")));
    }

    /** A dump of the mutable state for tests and curious developers. */
    JsonObject dump() {
        JsonObject o = obj("users", users, "opportunities", opportunities, "commitments", commitments, "responses", responses).deepCopy();
        JsonObject ss = new JsonObject();
        sessions.forEach((code, s) -> ss.add(code, obj("user", s.user, "sso", s.sso, "temporary", s.temp)));
        o.add("sessions", ss);
        JsonObject fs = new JsonObject();
        files.forEach((k, f) -> fs.add(k, obj("name", f.name, "type", f.type, "size", f.data.length)));
        o.add("files", fs);
        o.add("errors", errors);
        return o;
    }
}
