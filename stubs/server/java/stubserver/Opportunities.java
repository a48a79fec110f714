// Replacement for the app's server (for local runs and tests): opportunities, timeslots, commitments, past hours and VTO.
package stubserver;

import static stubserver.Json.*;

import stubserver.StubServer.ApiError;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Opportunities {

    private Opportunities() {
    }

    static void register(Map<String, StubServer.Command> m) {
        m.put("opportunities-list", Opportunities::upcoming);
        m.put("opportunities-listongoing", Opportunities::ongoing);
        m.put("opportunity-get", Opportunities::get);
        m.put("opportunity-checkin", Opportunities::checkin);
        m.put("timeslot-participants", Opportunities::participants);
        m.put("commitment-list", Opportunities::list);
        m.put("commitment-get", c -> bundle(c, owned(c), true));
        m.put("commitment-add", Opportunities::add);
        m.put("commitment-update", Opportunities::update);
        m.put("commitment-delete", Opportunities::delete);
        m.put("commitment-surveys-update", Opportunities::surveysUpdate);
        m.put("commitment-upload", Opportunities::upload);
        m.put("commitment-upload-delete", Opportunities::uploadDelete);
        m.put("pastcommitment-opportunities", Opportunities::pastOpportunities);
        m.put("pastcommitment-add", c -> pastAdd(c, false));
        m.put("vtorequest-add", c -> pastAdd(c, true));
        m.put("volunteeradded-settings", Opportunities::volunteerAddedSettings);
        m.put("volunteeradded-update", Opportunities::volunteerAddedUpdate);
        m.put("volunteeradded-delete", Opportunities::volunteerAddedDelete);
    }

    private static ApiError err(String title, String message) {
        return new ApiError(1, title, message);
    }

    static boolean listed(StubServer.Ctx c, JsonObject opp) {
        return Store.adminCreated(opp) && c.st.valid(c.user, i(opp, "institution"));
    }

    /** opportunities, timeslots (sorted by start) and commitments, as SessionStore.loadData reads them. */
    static void lists(StubServer.Ctx c, Set<JsonObject> opps, Set<JsonObject> slots, List<JsonObject> cms) {
        JsonArray o = new JsonArray(), t = new JsonArray(), m = new JsonArray();
        opps.forEach(x -> o.add(c.st.opportunity(x, c.user, c.base)));
        slots.stream().sorted(Comparator.comparing((JsonObject x) -> Store.at(s(x, "start")))).forEach(x -> t.add(c.st.timeslot(x, c.user, true)));
        cms.forEach(x -> m.add(c.st.commitment(x, c.base)));
        c.out.add("opportunities", o);
        c.out.add("timeslots", t);
        c.out.add("commitments", m);
    }

    /** Upcoming opportunities with their open timeslots, plus the slots of the last two weeks' commitments. */
    static void upcoming(StubServer.Ctx c) {
        Set<JsonObject> opps = new LinkedHashSet<>(), slots = new LinkedHashSet<>();
        Instant now = Instant.now();
        int ongoing = 0;
        for (JsonObject opp : c.st.opportunities) {
            if (listed(c, opp) && i(opp, "isongoing") > 0) {
                ongoing++;
            } else if (listed(c, opp)) {
                for (JsonObject ts : objs(opp, "timeslots")) {
                    if (Store.end(ts).isAfter(now)) {
                        slots.add(ts);
                        opps.add(opp);
                    }
                }
            }
        }
        List<JsonObject> cms = new ArrayList<>();
        for (JsonObject cm : c.st.commitmentsOf(c.user)) {
            JsonObject ts = c.st.timeslots.get(s(cm, "timeslot"));
            if (Store.adminCreated(c.st.oppOf(cm)) && Store.at(s(cm, "start")).isAfter(now.minus(Duration.ofDays(14)))) {
                slots.add(ts);
                opps.add(c.st.oppOf(cm));
            }
            if (slots.contains(ts)) {
                cms.add(cm);
            }
        }
        lists(c, opps, slots, cms);
        c.out.addProperty("ongoingcount", ongoing);
    }

    static void ongoing(StubServer.Ctx c) {
        JsonArray a = new JsonArray();
        for (JsonObject opp : c.st.opportunities) {
            if (listed(c, opp) && i(opp, "isongoing") > 0) {
                a.add(c.st.opportunity(opp, c.user, c.base));
            }
        }
        c.out.add("opportunities", a);
    }

    /** The opportunity, its open timeslots and the ones the user has commitments on. */
    static void details(StubServer.Ctx c, JsonObject opp) {
        Set<JsonObject> slots = new LinkedHashSet<>();
        List<JsonObject> cms = new ArrayList<>();
        for (JsonObject ts : objs(opp, "timeslots")) {
            JsonObject cm = c.st.commitmentOn(c.user, s(ts, "id"));
            if (cm != null || Store.end(ts).isAfter(Instant.now())) {
                slots.add(ts);
            }
            if (cm != null) {
                cms.add(cm);
            }
        }
        lists(c, new LinkedHashSet<>(List.of(opp)), slots, cms);
        c.out.add("opportunity", c.out.remove("opportunities").getAsJsonArray().get(0));
        c.out.add("surveys", c.st.allSurveys(c.user, c.base));
    }

    static JsonObject findOpportunity(StubServer.Ctx c, String id) {
        JsonObject opp = Store.byId(c.st.opportunities, id);
        if (opp == null || !(listed(c, opp) || hasCommitment(c, opp))) {
            throw new ApiError(2, "Not Found", "This opportunity is no longer available.");
        }
        return opp;
    }

    static boolean hasCommitment(StubServer.Ctx c, JsonObject opp) {
        for (JsonObject cm : c.st.commitmentsOf(c.user)) {
            if (c.st.oppOf(cm) == opp) {
                return true;
            }
        }
        return false;
    }

    static void get(StubServer.Ctx c) {
        details(c, findOpportunity(c, s(c.req, "opportunityid")));
    }

    /** Checks the user in (signing up a walk-in) or out of the slot open now, or of params.timeslotid. */
    static void checkin(StubServer.Ctx c) {
        JsonObject opp = findOpportunity(c, s(c.req, "opportunityid"));
        JsonObject params = o(c.req, "params");
        String wanted = s(params, "timeslotid") != null ? s(params, "timeslotid") : s(params, "timeslot");
        Instant now = Instant.now();
        JsonObject ts = null;
        for (JsonObject x : objs(opp, "timeslots")) {
            boolean open = !now.isBefore(Store.at(s(x, "start")).minus(Duration.ofMinutes(15))) && now.isBefore(Store.end(x).plus(Duration.ofMinutes(15)));
            if (wanted != null ? wanted.equals(s(x, "id")) : open && ts == null) {
                ts = open ? x : null;
            }
        }
        if (ts == null) {
            throw new ApiError(3, "Check-in", "There is no time slot of " + s(opp, "name") + " open for check-in right now.");
        }
        JsonObject cm = c.st.commitmentOn(c.user, s(ts, "id"));
        if (cm == null) {
            if (!"signedup".equals(c.st.placeFor(ts, 1))) {
                throw new ApiError(3, "Check-in", "This time slot is full.");
            }
            cm = create(c, ts, "signedup", obj());
        }
        String note;
        String key = s(params, "key");
        if ("waitlisted".equals(s(cm, "attendance")) || "rejected".equals(s(cm, "attendance"))) {
            throw new ApiError(3, "Check-in", "Your commitment to this time slot is " + s(cm, "attendance") + ".");
        } else if (s(cm, "checkin") == null) {
            cm.addProperty("checkin", Store.ISO.format(ZonedDateTime.now(c.st.zone(opp)).withNano(0)));
            if (i(ts, "tracktime") == 0 && ts.has("tracktime")) {
                recordTime(cm, i(cm, "duration"));
            }
            note = "You are checked in to " + s(opp, "name") + ".";
        } else if (s(cm, "checkout") == null) {
            cm.addProperty("checkout", Store.ISO.format(ZonedDateTime.now(c.st.zone(opp)).withNano(0)));
            recordTime(cm, (int) Duration.between(Store.at(s(cm, "checkin")), now).toMinutes());
            note = "You are checked out. Thank you for volunteering!";
        } else {
            note = "Your attendance is already recorded.";
        }
        if (key != null && key.equalsIgnoreCase(s(ts, "validationkey")) && s(cm, "attendance").equals("recorded")) {
            validate(cm);
        }
        details(c, opp);
        c.out.add("commitment", c.st.commitment(cm, c.base));
        c.out.add("note", obj("message", note, "icon", note.startsWith("Your attendance") ? "warning" : "success"));
    }

    static void participants(StubServer.Ctx c) {
        JsonObject ts = c.st.timeslots.get(s(c.req, "id"));
        if (ts == null) {
            throw new ApiError(2, "Not Found", "This time slot could not be found.");
        }
        List<String> names = new ArrayList<>();
        for (JsonObject cm : c.st.commitments) {
            if (s(ts, "id").equals(s(cm, "timeslot")) && Store.ACTIVE.contains(s(cm, "attendance"))) {
                JsonObject u = Store.byId(c.st.users, i(cm, "user"));
                int guests = i(cm, "plusadults") + i(cm, "pluskids");
                names.add((i(cm, "privacy") > 0 ? "A private volunteer" : s(u, "firstname") + " " + s(u, "lastname").charAt(0) + ".")
                        + (guests > 0 ? " (+" + guests + ")" : ""));
            }
        }
        if (i(ts, "othervolunteers") > 0) {
            names.add(i(ts, "othervolunteers") + " more volunteers");
        }
        JsonObject o = c.st.timeslot(ts, c.user, false);
        o.add("participants", arr(names));
        c.out.add("timeslot", o);
    }

    static void list(StubServer.Ctx c) {
        Set<JsonObject> opps = new LinkedHashSet<>(), slots = new LinkedHashSet<>();
        List<JsonObject> cms = c.st.commitmentsOf(c.user);
        for (JsonObject cm : cms) {
            opps.add(c.st.oppOf(cm));
            slots.add(c.st.timeslots.get(s(cm, "timeslot")));
        }
        lists(c, opps, slots, cms);
        c.out.add("surveys", c.st.allSurveys(c.user, c.base));
    }

    static JsonObject owned(StubServer.Ctx c) {
        JsonObject cm = Store.byId(c.st.commitments, i(o(c.req, "commitment"), "id"));
        if (cm == null || i(cm, "user") != i(c.user, "id")) {
            throw new ApiError(2, "Not Found", "This commitment could not be found.");
        }
        return cm;
    }

    /** commitment, opportunity and timeslot of one commitment (and the surveys when asked). */
    static void bundle(StubServer.Ctx c, JsonObject cm, boolean surveys) {
        c.out.add("commitment", c.st.commitment(cm, c.base));
        c.out.add("opportunity", c.st.opportunity(c.st.oppOf(cm), c.user, c.base));
        c.out.add("timeslot", c.st.timeslot(c.st.timeslots.get(s(cm, "timeslot")), c.user, true));
        if (surveys) {
            c.out.add("surveys", c.st.allSurveys(c.user, c.base));
        }
    }

    static JsonObject create(StubServer.Ctx c, JsonObject ts, String attendance, JsonObject fields) {
        JsonObject cm = fields;
        cm.addProperty("id", c.st.nextId(c.st.commitments));
        cm.addProperty("user", i(c.user, "id"));
        cm.addProperty("timeslot", s(ts, "id"));
        cm.addProperty("attendance", attendance);
        Store.defaults(cm, ts);
        c.st.commitments.add(cm);
        return cm;
    }

    static void recordTime(JsonObject cm, int minutes) {
        cm.addProperty("timerecorded", Math.max(minutes, 0));
        if ("signedup".equals(s(cm, "attendance"))) {
            cm.addProperty("attendance", "recorded");
        }
    }

    static void validate(JsonObject cm) {
        if (i(cm, "timerecorded") == 0 && s(cm, "checkout") == null) {
            cm.addProperty("timerecorded", i(cm, "duration"));
        }
        cm.addProperty("attendance", "validated");
        cm.addProperty("timevalidated", i(cm, "timerecorded"));
    }

    /** The start and duration a volunteer picked inside the slot (request start is "yyyy-MM-dd kk:mm:ss"). */
    static void applySpan(StubServer.Ctx c, JsonObject cm, JsonObject rc, JsonObject ts) {
        if (s(rc, "start") == null) {
            return;
        }
        ZonedDateTime start = Store.parse(s(rc, "start"), c.st.zone(c.st.oppOfSlot.get(s(ts, "id"))));
        int minutes = i(rc, "duration");
        if (start == null) {
            throw err("Sign-up", "Please enter a valid start time.");
        }
        if (minutes <= 0) {
            throw err("Sign-up", "The end time must be after the start time.");
        }
        if (start.toInstant().isBefore(Store.at(s(ts, "start"))) || start.plusMinutes(minutes).toInstant().isAfter(Store.end(ts))) {
            throw err("Sign-up", "Your start and end times must fall within the time slot.");
        }
        if (minutes < i(ts, "minimumtimecommitment")) {
            throw err("Sign-up", "This time slot needs at least " + i(ts, "minimumtimecommitment") + " minutes.");
        }
        cm.addProperty("start", Store.ISO.format(start));
        cm.addProperty("duration", minutes);
    }

    static void applyDetails(StubServer.Ctx c, JsonObject cm, JsonObject rc, JsonObject opp) {
        int guests = i(rc, "plusadults") + i(rc, "pluskids");
        if (guests > 0 && i(opp, "canaddguests") == 0 && i(cm, "plusadults") + i(cm, "pluskids") == 0) {
            throw err("Sign-up", "Guests can't be added for this opportunity.");
        }
        if (i(rc, "plusadults") < 0 || i(rc, "pluskids") < 0) {
            throw err("Sign-up", "The number of guests can't be negative.");
        }
        for (String k : new String[]{"plusadults", "pluskids", "privacy"}) {
            if (in(rc, k) != null) {
                cm.addProperty(k, i(rc, k));
            }
        }
        if (s(rc, "message") != null) {
            cm.addProperty("message", s(rc, "message"));
        }
        JsonObject opts = o(rc, "options");
        if (opts != null) {
            cm.add("options", opts.deepCopy());
        }
    }

    /** Signs up for the timeslot (and its linked slots); a full slot with a waitlist waitlists. */
    static void add(StubServer.Ctx c) {
        JsonObject rc = o(c.req, "commitment");
        JsonObject ts = c.st.timeslots.get(s(rc, "timeslotid"));
        JsonObject opp = ts == null ? null : c.st.oppOfSlot.get(s(ts, "id"));
        if (opp == null || !listed(c, opp)) {
            throw new ApiError(2, "Not Found", "This time slot is no longer available.");
        }
        if (!Store.end(ts).isAfter(Instant.now())) {
            throw err("Sign-up", "This time slot has already ended.");
        }
        if (c.st.commitmentOn(c.user, s(ts, "id")) != null) {
            throw err("Sign-up", "You are already signed up for this time slot.");
        }
        JsonObject cm = obj();
        Store.defaults(cm, ts);
        applySpan(c, cm, rc, ts);
        applyDetails(c, cm, rc, opp);
        String place = c.st.placeFor(ts, 1 + i(cm, "plusadults") + i(cm, "pluskids"));
        if (place == null) {
            throw err("Sign-up", "This time slot is full.");
        }
        c.st.saveCommitmentSurveys(cm, a(rc, "surveys"), c.user, i(opp, "institution"));
        Set<JsonObject> slots = new LinkedHashSet<>(List.of(ts));
        List<JsonObject> cms = new ArrayList<>(List.of(create(c, ts, place, cm)));
        for (String id : strs(ts.get("linkedto"))) {
            JsonObject linked = c.st.timeslots.get(id);
            if (linked != null && c.st.commitmentOn(c.user, id) == null) {
                String lp = c.st.placeFor(linked, 1);
                cms.add(create(c, linked, lp == null ? "waitlisted" : lp, obj()));
                slots.add(linked);
            }
        }
        lists(c, new LinkedHashSet<>(List.of(opp)), slots, cms);
        c.out.add("surveys", c.st.allSurveys(c.user, c.base));
    }

    /** Check-in/check-out (recording time) and the validation key, by the app's attendance modes. */
    static void applyAttendance(StubServer.Ctx c, JsonObject cm, JsonObject rc, JsonObject ts) {
        ZoneId zone = c.st.zone(c.st.oppOf(cm));
        String[] times = new String[2];
        String[] keys = {"checkin", "checkout"};
        for (int k = 0; k < 2; k++) {
            times[k] = s(cm, keys[k]);
            if (s(rc, keys[k]) != null) {
                ZonedDateTime t = Store.parse(s(rc, keys[k]), zone);
                if (t == null) {
                    throw err("Attendance", "Please enter a valid " + (k == 0 ? "check-in" : "check-out") + " time.");
                }
                if (t.toInstant().isAfter(Instant.now().plus(Duration.ofMinutes(15)))) {
                    throw err("Attendance", "You can't record a time in the future.");
                }
                times[k] = Store.ISO.format(t);
            }
        }
        if (s(rc, "checkin") != null || s(rc, "checkout") != null) {
            if ("validated".equals(s(cm, "attendance"))) {
                throw err("Attendance", "Validated hours can't be changed.");
            }
            if (times[1] != null && times[0] == null) {
                throw err("Attendance", "Please record your check-in time.");
            }
            if (times[1] != null && !Store.at(times[1]).isAfter(Store.at(times[0]))) {
                throw err("Attendance", "Check-out must be after check-in.");
            }
            put(cm, "checkin", times[0]);
            put(cm, "checkout", times[1]);
            if (times[1] != null) {
                recordTime(cm, (int) Duration.between(Store.at(times[0]), Store.at(times[1])).toMinutes());
            } else if (ts.has("tracktime") && i(ts, "tracktime") == 0) {
                recordTime(cm, i(cm, "duration"));
            }
        }
        String key = s(rc, "validationkey");
        if (key != null) {
            if (!key.trim().equalsIgnoreCase(s(ts, "validationkey"))) {
                throw new ApiError(4, "Validation", "The validation key is not correct.");
            }
            validate(cm);
        }
    }

    static void update(StubServer.Ctx c) {
        JsonObject cm = owned(c), rc = o(c.req, "commitment");
        JsonObject ts = c.st.timeslots.get(s(cm, "timeslot")), opp = c.st.oppOf(cm);
        if ("rejected".equals(s(cm, "attendance"))) {
            throw err("Commitment", "This commitment was declined by the coordinator.");
        }
        JsonObject copy = cm.deepCopy();
        if (i(rc, "promote") > 0 && "waitlisted".equals(s(cm, "attendance"))) {
            int max = i(ts, "maxvolunteers");
            if (max > 0 && c.st.counts(ts)[0] + 1 + i(cm, "plusadults") + i(cm, "pluskids") > max) {
                throw err("Commitment", "The time slot is still full.");
            }
            copy.addProperty("attendance", "signedup");
        }
        if ("signedup".equals(s(copy, "attendance")) || "waitlisted".equals(s(copy, "attendance"))) {
            applySpan(c, copy, rc, ts);
        }
        applyDetails(c, copy, rc, opp);
        applyAttendance(c, copy, rc, ts);
        c.st.saveCommitmentSurveys(copy, a(rc, "surveys"), c.user, i(opp, "institution"));
        copy.entrySet().forEach(e -> cm.add(e.getKey(), e.getValue()));
        bundle(c, cm, true);
    }

    /** Removes a commitment (with its volunteer-added opportunity), refunds VTO and moves up an auto waitlist. */
    static void remove(StubServer.Ctx c, JsonObject cm) {
        JsonObject ts = c.st.timeslots.get(s(cm, "timeslot")), opp = c.st.oppOf(cm);
        c.st.commitments.remove(cm);
        if (!Store.adminCreated(opp)) {
            c.st.opportunities.remove(opp);
        }
        if (i(cm, "usevto") > 0) {
            JsonObject m = c.st.membership(c.user, i(opp, "institution"));
            m.addProperty("vto", i(m, "vto") + i(cm, "usevto"));
            c.out.add("instvto", obj("id", i(opp, "institution"), "available", i(m, "vto")));
        }
        if ("auto".equals(s(ts, "waitlist"))) {
            for (JsonObject w : c.st.commitments) {
                if (s(ts, "id").equals(s(w, "timeslot")) && "waitlisted".equals(s(w, "attendance"))
                        && "signedup".equals(c.st.placeFor(ts, 1 + i(w, "plusadults") + i(w, "pluskids")))) {
                    w.addProperty("attendance", "signedup");
                }
            }
        }
    }

    static void delete(StubServer.Ctx c) {
        JsonObject cm = owned(c);
        if ("validated".equals(s(cm, "attendance"))) {
            throw err("Commitment", "Validated commitments can't be deleted.");
        }
        remove(c, cm);
        c.out.add("opportunity", c.st.opportunity(c.st.oppOf(cm), c.user, c.base));
        c.out.add("timeslot", c.st.timeslot(c.st.timeslots.get(s(cm, "timeslot")), c.user, true));
    }

    static void surveysUpdate(StubServer.Ctx c) {
        JsonObject cm = owned(c);
        c.st.saveCommitmentSurveys(cm, a(o(c.req, "commitment"), "surveys"), c.user, c.st.instOf(cm));
        bundle(c, cm, true);
    }

    /** upload.php with commitment.id: a photo of the commitment, within the institution's attachment rules. */
    static void upload(StubServer.Ctx c) {
        JsonObject cm = owned(c);
        JsonObject att = o(c.st.inst(c.st.instOf(cm)), "attachments");
        JsonArray photos = cm.getAsJsonArray("photos");
        if (i(att, "max") <= photos.size()) {
            throw err("Upload Failed", i(att, "max") == 0 ? "Photos can't be added to this commitment."
                    : "You can add up to " + i(att, "max") + " photos to a commitment.");
        }
        JsonObject file = Account.keep(c, s(att, "types"));
        int id = 1;
        for (JsonObject other : c.st.commitments) {
            for (JsonObject p : objs(other, "photos")) {
                id = Math.max(id, i(p, "id") + 1);
            }
        }
        photos.add(obj("id", id, "name", s(file, "name"), "url", "/files/" + s(file, "key") + "/" + s(file, "name"), "size", i(file, "size")));
        c.out.add("file", file);
        bundle(c, cm, false);
    }

    static void uploadDelete(StubServer.Ctx c) {
        JsonObject cm = owned(c);
        JsonObject p = objs(o(c.req, "commitment"), "photos").stream().findFirst().orElse(null);
        JsonObject photo = p == null ? null : Store.byId(objs(cm, "photos"), i(p, "id"));
        if (photo == null) {
            throw new ApiError(2, "Not Found", "This photo could not be found.");
        }
        cm.getAsJsonArray("photos").remove(photo);
        bundle(c, cm, false);
    }

    /** Timeslots that started on the day of commitment.start, in institutions that take past commitments. */
    static void pastOpportunities(StubServer.Ctx c) {
        String start = s(o(c.req, "commitment"), "start");
        LocalDate day;
        try {
            day = LocalDate.parse(start.substring(0, 10));
        } catch (RuntimeException ex) {
            throw err("Add Past Commitment", "Please choose a date.");
        }
        if (day.isAfter(LocalDate.now())) {
            throw err("Add Past Commitment", "Please choose a date that is not in the future.");
        }
        Set<JsonObject> opps = new LinkedHashSet<>(), slots = new LinkedHashSet<>();
        List<JsonObject> cms = new ArrayList<>();
        for (JsonObject opp : c.st.opportunities) {
            if (!listed(c, opp) || i(opp, "isongoing") > 0 || i(c.st.inst(i(opp, "institution")), "nopastcommits") > 0) {
                continue;
            }
            for (JsonObject ts : objs(opp, "timeslots")) {
                ZonedDateTime t = OffsetDateTime.parse(s(ts, "start"), Store.ISO).atZoneSameInstant(c.st.zone(opp));
                if (t.toLocalDate().equals(day) && t.toInstant().isBefore(Instant.now())) {
                    opps.add(opp);
                    slots.add(ts);
                    JsonObject cm = c.st.commitmentOn(c.user, s(ts, "id"));
                    if (cm != null) {
                        cms.add(cm);
                    }
                }
            }
        }
        lists(c, opps, slots, cms);
    }

    /** Checks (and with take, deducts) VTO minutes; answers instvto. */
    static void vto(StubServer.Ctx c, int inst, int minutes, boolean past, boolean take) {
        JsonObject in = c.st.inst(inst), m = c.st.membership(c.user, inst);
        if (!in.has("vto")) {
            throw err("VTO", "This organization doesn't offer VTO.");
        }
        if (past && i(o(in, "vto"), "disablepast") > 0) {
            throw err("VTO", "VTO can't be used for past commitments at this organization.");
        }
        if (minutes > i(m, "vto")) {
            throw new ApiError(5, "Not Enough VTO", String.format(Locale.ROOT, "You have %.1f hours of VTO available.", i(m, "vto") / 60.0));
        }
        if (take) {
            m.addProperty("vto", i(m, "vto") - minutes);
            c.out.add("instvto", obj("id", inst, "available", i(m, "vto")));
        }
    }

    /** pastcommitment-add and vtorequest-add: hours on a listed timeslot, or a volunteer-added entry. */
    static void pastAdd(StubServer.Ctx c, boolean vtoRequest) {
        JsonObject rc = o(c.req, "commitment");
        int usevto = i(rc, "usevto");
        if (vtoRequest && usevto <= 0) {
            throw err("VTO", "Please enter the hours of VTO to use.");
        }
        if (i(rc, "duration") <= 0) {
            throw err("Add Past Commitment", "Please enter how long you volunteered.");
        }
        JsonObject cm = obj("ispast", s(rc, "timeslotid") != null ? 1 : 2, "attendance", "recorded");
        JsonObject ts, opp;
        if (s(rc, "timeslotid") != null) {
            ts = c.st.timeslots.get(s(rc, "timeslotid"));
            opp = ts == null ? null : c.st.oppOfSlot.get(s(ts, "id"));
            if (opp == null || !listed(c, opp) || i(c.st.inst(i(opp, "institution")), "nopastcommits") > 0) {
                throw new ApiError(2, "Not Found", "This time slot can't take past commitments.");
            }
            if (Store.at(s(ts, "start")).isAfter(Instant.now())) {
                throw err("Add Past Commitment", "This time slot hasn't started yet. Sign up for it instead.");
            }
            if (c.st.commitmentOn(c.user, s(ts, "id")) != null) {
                throw err("Add Past Commitment", "You already have a commitment for this time slot.");
            }
            ZonedDateTime start = Store.parse(s(rc, "start"), c.st.zone(opp));
            cm.addProperty("start", start == null ? s(ts, "start") : Store.ISO.format(start));
        } else {
            opp = volunteerAdded(c, rc, null, vtoRequest);
            ts = objs(opp, "timeslots").get(0);
            cm.addProperty("start", s(ts, "start"));
        }
        boolean future = Store.at(s(cm, "start")).isAfter(Instant.now());
        if (future && !vtoRequest) {
            throw err("Add Past Commitment", "The date can't be in the future.");
        }
        cm.addProperty("duration", i(rc, "duration"));
        cm.addProperty("timerecorded", future ? 0 : i(rc, "duration"));
        cm.addProperty("attendance", future ? "signedup" : "recorded");
        if (usevto > 0) {
            vto(c, i(opp, "institution"), usevto, !vtoRequest, false);
            cm.addProperty("usevto", usevto);
        }
        applyDetails(c, cm, obj("message", s(rc, "message")), opp);
        c.st.saveCommitmentSurveys(cm, a(rc, "surveys"), c.user, i(opp, "institution"));
        if (!Store.adminCreated(opp)) {
            c.st.opportunities.add(opp);
            c.st.index(opp, ts);
        }
        if (usevto > 0) {
            vto(c, i(opp, "institution"), usevto, !vtoRequest, true);
        }
        bundle(c, create(c, ts, s(cm, "attendance"), cm), true);
    }

    /** Builds (or, given opp, updates) a volunteer-added opportunity "c<n>" with its single timeslot. */
    static JsonObject volunteerAdded(StubServer.Ctx c, JsonObject rc, JsonObject opp, boolean vtoRequest) {
        int instId = opp != null ? i(opp, "institution") : i(rc, "institutionid");
        JsonObject inst = c.st.inst(instId);
        if (inst == null || !c.st.valid(c.user, instId)) {
            throw err("Add Past Commitment", "Please choose an organization.");
        }
        if (!vtoRequest && i(inst, "nopastcommits") > 0) {
            throw err("Add Past Commitment", "This organization doesn't accept past commitments.");
        }
        String name = s(rc, "opportunityname") != null ? s(rc, "opportunityname") : s(opp, "name");
        JsonObject cat = Store.byId(c.st.categories, in(rc, "categoryid") != null ? i(rc, "categoryid") : i(opp, "category"));
        if (empty(name)) {
            throw err("Add Past Commitment", "Please enter what you did.");
        }
        if (cat == null || i(cat, "institution") != instId) {
            throw err("Add Past Commitment", "Please choose a category.");
        }
        JsonObject coord = o(rc, "coordinator") != null ? o(rc, "coordinator") : o(opp, "coordinator");
        String email = s(coord, "email"), phone = s(coord, "phone");
        if (i(inst, "requirecoordinatorcontact") > 0 && i(inst, "nopastcoord") == 0 && empty(email) && empty(phone)) {
            throw err("Add Past Commitment", "Please give the coordinator's e-mail address or phone number.");
        }
        if (!empty(email) && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw err("Add Past Commitment", "Please enter a valid e-mail address.");
        }
        ZoneId zone = ZoneId.of(s(inst, "timezone"));
        ZonedDateTime start = Store.parse(s(rc, "start"), zone);
        if (start == null && opp == null) {
            throw err("Add Past Commitment", "Please enter the date and time.");
        }
        JsonObject org = Store.byId(c.st.organizations, i(rc, "organizationid"));
        if (opp == null) {
            String id = "c" + c.st.nextId(c.st.opportunities);
            opp = obj("id", id, "institution", instId, "timezone", zone.getId(), "description", "Volunteer-added commitment.", "cause", "",
                    "timeslots", List.of(obj("id", id, "tracktime", 1, "novkey", 1)));
        }
        JsonObject ts = objs(opp, "timeslots").get(0);
        opp.addProperty("name", name.trim());
        opp.addProperty("category", i(cat, "id"));
        if (org != null && i(org, "institution") == instId) {
            opp.addProperty("organization", i(org, "id"));
            opp.addProperty("cause", s(org, "name"));
        } else if (s(rc, "organizationname") != null) {
            opp.remove("organization");
            opp.addProperty("organizationname", s(rc, "organizationname"));
            opp.addProperty("cause", s(rc, "organizationname"));
        }
        put(opp, "coordinator", coord == null ? null : pick(coord, "name", "email", "phone"));
        if (start != null) {
            ts.addProperty("start", Store.ISO.format(start));
        }
        if (i(rc, "duration") > 0) {
            ts.addProperty("duration", i(rc, "duration"));
        }
        return opp;
    }

    static void volunteerAddedSettings(StubServer.Ctx c) {
        JsonArray orgs = new JsonArray();
        JsonObject cats = new JsonObject();
        JsonArray surveys = new JsonArray();
        for (JsonObject inst : c.st.institutions) {
            int id = i(inst, "id");
            if (!c.st.valid(c.user, id)) {
                continue;
            }
            for (JsonObject org : c.st.organizations) {
                if (i(org, "institution") == id) {
                    JsonObject o = pick(org, "id", "name", "institution", "category", "coordinator");
                    List<String> names = new ArrayList<>();
                    c.st.opportunities.stream().filter(x -> i(x, "organization") == i(org, "id") && Store.adminCreated(x)).forEach(x -> names.add(s(x, "name")));
                    o.add("opportunitynames", arr(names));
                    orgs.add(o);
                }
            }
            JsonArray list = new JsonArray();
            c.st.categories.stream().filter(x -> i(x, "institution") == id).forEach(x -> list.add(pick(x, "id", "name", "color")));
            cats.add(String.valueOf(id), list);
            surveys.addAll(c.st.oppSurveys(obj("id", "c0", "institution", id), null));
        }
        c.out.add("organizations", orgs);
        c.out.add("instcategories", cats);
        JsonObject cmReq = o(c.req, "commitment");
        if (in(cmReq, "id") != null) {
            JsonObject cm = owned(c);
            c.out.add("opportunity", c.st.opportunity(c.st.oppOf(cm), c.user, c.base));
            c.out.getAsJsonObject("opportunity").add("surveys", c.st.oppSurveys(c.st.oppOf(cm), cm));
        } else {
            c.out.add("opportunity", obj("surveys", surveys));
        }
        c.out.add("surveys", c.st.allSurveys(c.user, c.base));
    }

    /** Edits a commitment the volunteer logged (ispast 1 or 2): times, duration, details and, for 2, what and who. */
    static void volunteerAddedUpdate(StubServer.Ctx c) {
        JsonObject cm = owned(c), rc = o(c.req, "commitment");
        JsonObject ts = c.st.timeslots.get(s(cm, "timeslot")), opp = c.st.oppOf(cm);
        if (i(cm, "ispast") == 0) {
            throw err("Commitment", "Only hours you logged yourself can be edited here.");
        }
        if ("validated".equals(s(cm, "attendance"))) {
            throw err("Commitment", "Validated hours can't be changed.");
        }
        JsonObject copy = cm.deepCopy();
        JsonObject draft = Store.adminCreated(opp) ? null : opp.deepCopy();
        if (draft != null) {
            volunteerAdded(c, rc, draft, false);
            copy.addProperty("start", s(objs(draft, "timeslots").get(0), "start"));
        } else if (Store.parse(s(rc, "start"), c.st.zone(opp)) != null) {
            copy.addProperty("start", Store.ISO.format(Store.parse(s(rc, "start"), c.st.zone(opp))));
        }
        if (Store.at(s(copy, "start")).isAfter(Instant.now())) {
            throw err("Commitment", "The date can't be in the future.");
        }
        if (i(rc, "duration") > 0) {
            copy.addProperty("duration", i(rc, "duration"));
            copy.addProperty("timerecorded", i(rc, "duration"));
        }
        applyDetails(c, copy, rc, opp);
        applyAttendance(c, copy, rc, ts);
        c.st.saveCommitmentSurveys(copy, a(rc, "surveys"), c.user, i(opp, "institution"));
        if (draft != null) {
            draft.entrySet().forEach(e -> opp.add(e.getKey(), e.getValue()));
            c.st.index(opp, objs(opp, "timeslots").get(0));
        }
        copy.entrySet().forEach(e -> cm.add(e.getKey(), e.getValue()));
        bundle(c, cm, true);
    }

    static void volunteerAddedDelete(StubServer.Ctx c) {
        JsonObject cm = owned(c);
        if (i(cm, "ispast") == 0) {
            throw err("Commitment", "Only hours you logged yourself can be deleted here.");
        }
        if ("validated".equals(s(cm, "attendance"))) {
            throw err("Commitment", "Validated hours can't be deleted.");
        }
        remove(c, cm);
    }
}
