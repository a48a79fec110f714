// Replacement for the app's server (for local runs and tests): sign-in, account settings, profiles, and forms and surveys.
package stubserver;

import static stubserver.Json.*;

import stubserver.StubServer.ApiError;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Account {

    private Account() {
    }

    static void register(Map<String, StubServer.Command> m) {
        m.put("user-loginemail", Account::loginEmail);
        m.put("user-login", Account::login);
        m.put("user-logout", Account::logout);
        m.put("forgot-password", Account::forgotPassword);
        m.put("user-update", Account::update);
        m.put("user-profile-get", Account::profileGet);
        m.put("user-profile-update", Account::profileUpdate);
        m.put("countries-phone", Account::countries);
        m.put("notification-updatedevice", Account::updateDevice);
        m.put("log-error", Account::logError);
        m.put("institutionsurvey-responses", Account::surveyResponses);
        m.put("institutionsurvey-update", Account::surveyUpdate);
        m.put("survey-uploadfile", Account::surveyUpload);
    }

    /** UserProfile: the account, its institutions (valid or not), institution surveys and goals. */
    static JsonObject user(StubServer.Ctx c, JsonObject u) {
        JsonObject o = pick(u, "id", "login", "firstname", "lastname", "pushtoken", "phone", "notifications", "options");
        JsonArray insts = new JsonArray();
        for (JsonObject m : objs(u, "memberships")) {
            insts.add(c.st.institution(c.st.inst(i(m, "institution")), u, c.base));
        }
        o.add("institutions", insts);
        JsonArray svs = new JsonArray();
        c.st.surveysFor(u, "institution").forEach(sv -> svs.add(c.st.survey(sv, u, c.base)));
        o.add("surveys", svs);
        o.add("goals", Reports.goals(c, u));
        return o;
    }

    static JsonObject session(StubServer.Ctx c) {
        return obj("authcode", c.authcode, "isadmin", 0, "singlesignon", c.session.sso ? 1 : 0, "temporary", c.session.temp ? 1 : 0);
    }

    static void loginEmail(StubServer.Ctx c) {
        String login = s(o(c.req, "user"), "login");
        if (empty(login)) {
            throw new ApiError(1, "Login", "Please enter your e-mail address.");
        }
        JsonObject u = c.st.userByLogin(login);
        if (u != null && i(u, "sso") > 0) {
            String back = s(c.req, "redirect") != null ? s(c.req, "redirect") : "examplesso://saml/v1/loggedin";
            c.out.addProperty("redirect", c.url("/sso/start?login=" + StubServer.enc(s(u, "login")) + "&redirect=" + StubServer.enc(back)));
        }
    }

    /** With user.login and user.password a new session; without them, the session of the authcode sent. */
    static void login(StubServer.Ctx c) {
        JsonObject ru = o(c.req, "user");
        if (ru != null && s(ru, "login") != null) {
            JsonObject u = c.st.userByLogin(s(ru, "login"));
            String pwd = s(ru, "password");
            if (u != null && i(u, "sso") > 0) {
                throw new ApiError(1, "Login Failed", "This account signs in through your organization's single sign-on.");
            }
            boolean temp = u != null && pwd != null && pwd.equals(s(u, "temppassword"));
            if (u == null || empty(pwd) || !(temp || pwd.equals(s(u, "password")))) {
                throw new ApiError(1, "Login Failed", "The e-mail address or password you entered is incorrect.");
            }
            c.user = u;
            c.authcode = UUID.randomUUID().toString().replace("-", "");
            c.session = new Store.Session(i(u, "id"), false, temp || i(u, "temporary") > 0);
            c.st.sessions.put(c.authcode, c.session);
        }
        c.out.add("session", session(c));
        c.out.add("user", user(c, c.user));
        Opportunities.upcoming(c);
        c.out.add("surveys", c.st.allSurveys(c.user, c.base));
    }

    static void logout(StubServer.Ctx c) {
        c.st.sessions.remove(c.authcode);
        String token = s(o(o(c.req, "user"), "device"), "token");
        if (token != null && token.equals(s(c.user, "pushtoken"))) {
            c.user.addProperty("pushtoken", "");
        }
        if (c.session.sso) {
            c.out.addProperty("redirect", c.url("/sso/logout?redirect=" + StubServer.enc(s(c.req, "redirect"))));
        }
    }

    /** Sets a temporary password (shown in /state) that signs in as a temporary session. */
    static void forgotPassword(StubServer.Ctx c) {
        JsonObject ru = o(c.req, "user");
        JsonObject u = c.st.userByLogin(s(ru, "login"));
        if (u == null) {
            throw new ApiError(1, "Password Reset", "No account was found for " + s(ru, "login") + ".");
        }
        if (i(u, "sso") > 0) {
            throw new ApiError(1, "Password Reset", "This account signs in through your organization. Reset your password there.");
        }
        boolean sms = i(ru, "resetpwsms") > 0;
        if (sms && empty(s(o(u, "phone"), "number"))) {
            throw new ApiError(1, "Password Reset", "There is no mobile number on this account. Turn off SMS to get the password by e-mail.");
        }
        u.addProperty("temppassword", "Reset" + (1000 + (int) (Math.random() * 9000)));
        u.add("lastreset", obj("via", sms ? "sms" : "email", "at", Store.now()));
    }

    /** Notifications, phone and password; a password change needs the current one (not for SSO). */
    static void update(StubServer.Ctx c) {
        JsonObject ru = o(c.req, "user"), u = c.user;
        if (ru == null) {
            throw new ApiError(1, "Update Failed", "Nothing to update.");
        }
        String newPwd = s(ru, "newpassword");
        JsonObject phone = o(ru, "phone");
        if ((newPwd != null || phone != null) && !c.session.sso) {
            String pwd = s(ru, "password");
            if (pwd == null || !(pwd.equals(s(u, "password")) || pwd.equals(s(u, "temppassword")))) {
                throw new ApiError(1, "Update Failed", "Your current password is incorrect.");
            }
        }
        if (newPwd != null) {
            if (c.session.sso) {
                throw new ApiError(1, "Update Failed", "Your password is managed by your organization's single sign-on.");
            }
            if (newPwd.length() < 8 || !newPwd.matches(".*[A-Z0-9].*")) {
                throw new ApiError(1, "Update Failed", "Passwords need at least 8 characters, including a capital letter or a number.");
            }
        }
        if (phone != null) {
            String number = s(phone, "number") == null ? "" : s(phone, "number").replaceAll("[^0-9]", "");
            boolean known = false;
            for (JsonObject ci : objs(o(c.st.seed, "countries"), "phone")) {
                known |= s(ci, "code").equals(s(phone, "country"));
            }
            if (number.length() < 4) {
                throw new ApiError(1, "Update Failed", "Please enter your phone number.");
            }
            if (!known) {
                throw new ApiError(1, "Update Failed", "Please choose your country code.");
            }
            u.add("phone", obj("number", number, "country", s(phone, "country")));
        }
        if (newPwd != null) {
            u.addProperty("password", newPwd);
            u.remove("temppassword");
            u.addProperty("temporary", 0);
            c.session.temp = false;
        }
        JsonObject n = o(ru, "notifications");
        for (String k : new String[]{"email", "push"}) {
            if (in(n, k) != null) {
                o(u, "notifications").addProperty(k, i(n, k) > 0 ? 1 : 0);
            }
        }
        c.out.add("user", user(c, u));
        c.out.add("session", session(c));
    }

    static JsonObject profileSurvey(StubServer.Ctx c) {
        JsonObject inst = c.st.inst(i(c.req, "institutionid"));
        if (inst == null || !c.st.valid(c.user, i(inst, "id"))) {
            throw new ApiError(2, "Not Found", "You are not an active member of this organization.");
        }
        if (!inst.has("profilesurvey")) {
            throw new ApiError(2, "Not Found", "This organization has no volunteer profile.");
        }
        return Store.byId(c.st.surveys, i(inst, "profilesurvey"));
    }

    static void profileGet(StubServer.Ctx c) {
        JsonObject sv = c.st.survey(profileSurvey(c), c.user, c.base);
        JsonArray rs = a(sv, "responses");
        if (rs.size() > 0) {
            sv.add("response", rs.get(rs.size() - 1));
        }
        c.out.add("survey", sv);
    }

    /** Saves the profile, or answers survey.errors keyed by question id. */
    static void profileUpdate(StubServer.Ctx c) {
        JsonObject sv = profileSurvey(c);
        JsonObject sreq = o(c.req, "survey");
        if (sreq == null || i(sreq, "id") != i(sv, "id")) {
            throw new ApiError(2, "Not Found", "This is not the organization's profile survey.");
        }
        if (!sreq.has("response") || i(sreq, "response") == 0) {
            List<JsonObject> rs = c.st.responsesOf(c.user, i(sv, "id"));
            put(sreq, "response", rs.isEmpty() ? null : in(rs.get(rs.size() - 1), "id"));
        }
        Object saved = c.st.save(sreq, c.user, i(sv, "institution"));
        JsonObject out = obj("id", i(sv, "id"), "institution", c.st.instSummary(i(sv, "institution"), c.user));
        if (saved instanceof JsonObject && ((JsonObject) saved).has("survey")) {
            JsonObject r = c.st.response((JsonObject) saved, c.base);
            r.addProperty("status", "available");
            out.add("response", r);
        } else {
            out.add("errors", (JsonObject) saved);
        }
        c.out.add("survey", out);
    }

    static void countries(StubServer.Ctx c) {
        JsonObject countries = o(c.st.seed, "countries").deepCopy();
        Store.absolutize(countries, c.base, "flagurl");
        c.out.add("countries", countries);
    }

    static void updateDevice(StubServer.Ctx c) {
        String token = s(o(o(c.req, "user"), "device"), "token");
        if (empty(token)) {
            throw new ApiError(1, "Device", "No device token was sent.");
        }
        c.user.addProperty("pushtoken", token);
        c.out.add("user", user(c, c.user));
    }

    static void logError(StubServer.Ctx c) {
        c.st.errors.add(obj("at", Store.now(), "user", c.user == null ? null : in(c.user, "id"), "error", s(c.req, "error"),
                "client", s(o(c.req, "session"), "clientIdentifier")));
    }

    static void surveyResponses(StubServer.Ctx c) {
        JsonArray a = new JsonArray();
        c.st.surveysFor(c.user, "institution").forEach(sv -> a.add(c.st.survey(sv, c.user, c.base)));
        c.out.add("surveys", a);
    }

    static void surveyUpdate(StubServer.Ctx c) {
        JsonObject sreq = o(c.req, "survey");
        JsonObject sv = sreq == null ? null : Store.byId(c.st.surveys, i(sreq, "id"));
        if (sv == null || !"institution".equals(s(sv, "kind"))) {
            throw new ApiError(2, "Not Found", "This survey could not be found.");
        }
        Object saved = c.st.save(sreq, c.user, 0);
        if (((JsonObject) saved).has("survey")) {
            c.out.add("survey", obj("id", i(sv, "id"), "response", c.st.response((JsonObject) saved, c.base)));
            c.out.add("surveys", c.st.allSurveys(c.user, c.base));
        } else {
            c.out.add("survey", obj("id", i(sv, "id"), "errors", saved));
        }
    }

    /** upload.php with upload{surveyid, questionid}: keeps the file and answers its key and URL. */
    static void surveyUpload(StubServer.Ctx c) {
        JsonObject up = o(c.req, "upload");
        JsonObject sv = Store.byId(c.st.surveys, i(up, "surveyid"));
        JsonObject q = sv == null ? null : Store.byId(objs(sv, "questions"), i(up, "questionid"));
        if (q == null || !"upload".equals(s(q, "type")) || !c.st.valid(c.user, i(sv, "institution"))) {
            throw new ApiError(2, "Upload Failed", "This question does not take files.");
        }
        c.out.add("file", keep(c, s(q, "accepts")));
    }

    /** Stores the uploaded file if its extension is accepted (".pdf,.jpg" or "jpg,png"); answers HHFileUpload. */
    static JsonObject keep(StubServer.Ctx c, String accepts) {
        if (c.file == null || c.file.data.length == 0) {
            throw new ApiError(1, "Upload Failed", "No file was received.");
        }
        String name = c.file.name.replaceAll("[^A-Za-z0-9._-]", "_");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        if (!empty(accepts) && !(("," + accepts.replace(".", "").replace(" ", "") + ",").contains("," + ext + ","))) {
            throw new ApiError(1, "Upload Failed", "Only these file types can be uploaded here: " + accepts);
        }
        String key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        c.st.files.put(key, new Store.StoredFile(key, name, StubServer.guessType(name), c.file.data));
        return obj("key", key, "name", name, "url", c.url("/files/" + key + "/" + name), "size", c.file.data.length);
    }
}
