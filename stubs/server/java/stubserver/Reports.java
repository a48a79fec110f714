// Replacement for the app's server (for local runs and tests): reports, goals and the service portfolio, summed from the commitments.
package stubserver;

import static stubserver.Json.*;

import stubserver.StubServer.ApiError;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class Reports {

    private Reports() {
    }

    static void register(Map<String, StubServer.Command> m) {
        m.put("report-user", Reports::userReport);
        m.put("report-impact", Reports::impactReport);
        m.put("goal-award-get", Reports::goalAward);
        m.put("user-portfolio", Reports::portfolio);
    }

    /** Validated commitments of these users (at inst, when inst > 0) that started after since. */
    static List<JsonObject> validated(Store st, List<JsonObject> users, int inst, String since) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject cm : st.commitments) {
            boolean mine = users.stream().anyMatch(u -> i(u, "id") == i(cm, "user"));
            if (mine && "validated".equals(s(cm, "attendance")) && (inst == 0 || st.instOf(cm) == inst)
                    && (since == null || !Store.at(s(cm, "start")).isBefore(Store.at(since)))) {
                list.add(cm);
            }
        }
        return list;
    }

    static int minutes(List<JsonObject> cms) {
        return cms.stream().mapToInt(cm -> i(cm, "timevalidated")).sum();
    }

    static String orgName(Store st, JsonObject opp) {
        JsonObject org = Store.byId(st.organizations, i(opp, "organization"));
        return org != null ? s(org, "name") : s(opp, "organizationname");
    }

    /** The three largest {n, d} groups by validated minutes; the app adds the rest as "Other". */
    static JsonArray top(Store st, List<JsonObject> cms, boolean byOrganization) {
        Map<String, Integer> sums = new LinkedHashMap<>();
        for (JsonObject cm : cms) {
            JsonObject opp = st.oppOf(cm);
            String n = byOrganization ? orgName(st, opp) : s(Store.byId(st.categories, i(opp, "category")), "name");
            sums.merge(n == null ? "Other" : n, i(cm, "timevalidated"), Integer::sum);
        }
        JsonArray a = new JsonArray();
        sums.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(3).forEach(e -> a.add(obj("n", e.getKey(), "d", e.getValue())));
        return a;
    }

    static void userReport(StubServer.Ctx c) {
        List<JsonObject> me = List.of(c.user);
        List<JsonObject> all = validated(c.st, me, 0, null);
        c.out.add("report", obj("start", c.st.seasonStart,
                "user", obj("id", i(c.user, "id"), "name", s(c.user, "firstname") + " " + s(c.user, "lastname"), "timevalidated", minutes(all),
                        "seasonvalidated", minutes(validated(c.st, me, 0, c.st.seasonStart)), "impact", minutes(all)),
                "organizations", top(c.st, all, true), "categories", top(c.st, all, false)));
    }

    /** Valid members of inst, narrowed to a branch or a team when those are above 0. */
    static List<JsonObject> members(Store st, int inst, int branch, int team) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : st.users) {
            JsonObject m = st.membership(u, inst);
            if (m != null && i(m, "valid") > 0 && (branch == 0 || i(m, "branch") == branch) && (team == 0 || i(m, "team") == team)) {
                list.add(u);
            }
        }
        return list;
    }

    static JsonObject item(Store st, int inst, int id, String name, List<JsonObject> members, String since) {
        List<JsonObject> cms = validated(st, members, inst, since);
        long participants = members.stream().filter(u -> cms.stream().anyMatch(cm -> i(cm, "user") == i(u, "id"))).count();
        return obj("id", id, "name", name, "members", members.size(), "participants", participants, "timevalidated", minutes(cms),
                "seasonvalidated", minutes(validated(st, members, inst, st.seasonStart)), "impact", minutes(cms));
    }

    /** Teams of an institution as {id, name, branchid, branchname}. */
    static List<JsonObject> teams(JsonObject inst) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : objs(inst, "branches")) {
            objs(b, "teams").forEach(t -> list.add(obj("id", i(t, "id"), "name", s(t, "name"), "branchid", i(b, "id"), "branchname", s(b, "name"))));
        }
        objs(inst, "teams").forEach(t -> list.add(obj("id", i(t, "id"), "name", s(t, "name"), "branchid", 0, "branchname", "")));
        return list;
    }

    static JsonArray ranked(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.stream().sorted((x, y) -> i(y, "impact") - i(x, "impact")).forEach(a::add);
        return a;
    }

    /** The institution's impact, or a branch's or team's, from start (yyyy-MM-dd) or the season start. */
    static void impactReport(StubServer.Ctx c) {
        int instId = i(c.req, "institutionid"), branch = i(c.req, "branchid"), team = i(c.req, "teamid");
        JsonObject inst = c.st.inst(instId);
        if (inst == null || !c.st.valid(c.user, instId)) {
            throw new ApiError(2, "Not Found", "You are not an active member of this organization.");
        }
        ZonedDateTime from = Store.parse(s(c.req, "start"), ZoneId.systemDefault());
        String since = from == null ? c.st.seasonStart : Store.ISO.format(from);
        JsonObject report = obj("start", since, "organizations", new JsonArray(), "categories", new JsonArray());
        report.add("institution", item(c.st, instId, instId, s(inst, "name"), members(c.st, instId, 0, 0), since));
        List<JsonObject> branches = new ArrayList<>(), teamItems = new ArrayList<>();
        List<JsonObject> scope = members(c.st, instId, branch, team);
        if (team > 0) {
            JsonObject t = teams(inst).stream().filter(x -> i(x, "id") == team).findFirst().orElseThrow(() -> new ApiError(2, "Not Found", "This team could not be found."));
            report.add("team", put(item(c.st, instId, team, s(t, "name"), scope, since), "branchid", i(t, "branchid")));
        } else {
            if (branch > 0) {
                JsonObject b = Store.byId(objs(inst, "branches"), branch);
                if (b == null) {
                    throw new ApiError(2, "Not Found", "This branch could not be found.");
                }
                report.add("branch", item(c.st, instId, branch, s(b, "name"), scope, since));
            } else {
                objs(inst, "branches").forEach(b -> branches.add(item(c.st, instId, i(b, "id"), s(b, "name"), members(c.st, instId, i(b, "id"), 0), since)));
            }
            for (JsonObject t : teams(inst)) {
                if (branch == 0 || i(t, "branchid") == branch) {
                    teamItems.add(put(item(c.st, instId, i(t, "id"), s(t, "name"), members(c.st, instId, 0, i(t, "id")), since), "branchid", i(t, "branchid")));
                }
            }
        }
        report.add("branches", ranked(branches));
        report.add("teams", ranked(teamItems));
        List<JsonObject> cms = validated(c.st, scope, instId, since);
        report.add("organizations", top(c.st, cms, true));
        report.add("categories", top(c.st, cms, false));
        JsonObject m = c.st.membership(c.user, instId);
        JsonArray memberof = new JsonArray();
        for (JsonObject t : teams(inst)) {
            if (i(t, "id") == i(m, "team")) {
                memberof.add(obj("branchid", i(t, "branchid"), "branchname", s(t, "branchname"), "teamid", i(t, "id"), "teamname", s(t, "name")));
            }
        }
        if (memberof.size() == 0 && i(m, "branch") > 0) {
            memberof.add(obj("branchid", i(m, "branch"), "branchname", s(Store.byId(objs(inst, "branches"), i(m, "branch")), "name"), "teamid", 0, "teamname", ""));
        }
        report.add("memberof", memberof);
        c.out.add("report", report);
    }

    /** The featured and other goals the user takes part in: their own, their team's and their branch's. */
    static JsonArray goals(StubServer.Ctx c, JsonObject u) {
        JsonArray a = new JsonArray();
        for (JsonObject g : c.st.goals) {
            JsonObject m = c.st.membership(u, i(g, "institution"));
            boolean mine = i(g, "teamid") > 0 ? i(m, "team") == i(g, "teamid") : i(g, "branchid") == 0 || i(m, "branch") == i(g, "branchid");
            if (m != null && i(m, "valid") > 0 && mine) {
                a.add(goal(c.st, g, u));
            }
        }
        return a;
    }

    /** HHGoal with each tier's and requirement's progress from the season's validated commitments. */
    static JsonObject goal(Store st, JsonObject g, JsonObject u) {
        int inst = i(g, "institution"), team = i(g, "teamid"), branch = i(g, "branchid");
        List<JsonObject> people = team > 0 || branch > 0 ? members(st, inst, team > 0 ? 0 : branch, team) : List.of(u);
        List<JsonObject> cms = validated(st, people, inst, st.seasonStart);
        JsonObject o = pick(g, "id", "name", "description", "featured", "institution", "teamid", "branchid");
        for (JsonObject t : teams(st.inst(inst))) {
            if (i(t, "id") == team) {
                o.addProperty("teamname", s(t, "name"));
            }
        }
        JsonObject b = Store.byId(objs(st.inst(inst), "branches"), branch);
        put(o, "branchname", b == null ? null : s(b, "name"));
        JsonArray tiers = new JsonArray();
        for (JsonObject tier : objs(g, "tiers")) {
            JsonArray reqs = new JsonArray();
            int best = 0, sum = 0;
            String latest = null;
            for (JsonObject r : objs(tier, "requirements")) {
                List<JsonObject> counted = new ArrayList<>();
                for (JsonObject cm : cms) {
                    JsonObject opp = st.oppOf(cm);
                    if ((!r.has("category") || i(r, "category") == i(opp, "category")) && (!r.has("organization") || i(r, "organization") == i(opp, "organization"))) {
                        counted.add(cm);
                        latest = latest == null || Store.at(s(cm, "start")).isAfter(Store.at(latest)) ? s(cm, "start") : latest;
                    }
                }
                double value = "C".equals(s(r, "type")) ? counted.size() : minutes(counted) / 60.0;
                int progress = (int) Math.min(100, Math.floor(value * 100 / Double.parseDouble(s(r, "target"))));
                best = Math.max(best, progress);
                sum += progress;
                JsonObject ro = pick(r, "id", "type", "name", "target");
                ro.addProperty("amount", value == Math.floor(value) ? String.valueOf((int) value) : String.format(Locale.ROOT, "%.2f", value));
                ro.addProperty("progress", progress);
                reqs.add(ro);
            }
            int progress = "any".equals(s(tier, "match")) ? best : reqs.size() == 0 ? 0 : sum / reqs.size();
            JsonObject to = pick(tier, "id", "name", "match");
            to.addProperty("progress", progress);
            put(to, "awardedon", progress >= 100 ? latest : null);
            to.add("requirements", reqs);
            tiers.add(to);
        }
        o.add("tiers", tiers);
        return o;
    }

    static void goalAward(StubServer.Ctx c) {
        for (com.google.gson.JsonElement g : goals(c, c.user)) {
            if (String.valueOf(s(c.req, "id")).equals(s(g.getAsJsonObject(), "id"))) {
                c.out.add("goal", g);
                return;
            }
        }
        throw new ApiError(2, "Not Found", "This goal could not be found.");
    }

    static void portfolio(StubServer.Ctx c) {
        if (i(o(c.user, "options"), "portfolio") == 0) {
            throw new ApiError(1, "Service Portfolio", "Downloading a service portfolio isn't enabled for your account.");
        }
        if (validated(c.st, List.of(c.user), 0, null).isEmpty()) {
            throw new ApiError(1, "Service Portfolio", "You have no validated hours yet.");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        c.st.portfolios.put(token, i(c.user, "id"));
        c.out.addProperty("redirect", c.url("/portfolio/" + token));
    }

    /** The HTML page user-portfolio points at: the user's validated commitments, newest first. */
    static String portfolioPage(Store st, JsonObject u) {
        List<JsonObject> cms = validated(st, List.of(u), 0, null);
        cms.sort((x, y) -> Store.at(s(y, "start")).compareTo(Store.at(s(x, "start"))));
        StringBuilder rows = new StringBuilder();
        for (JsonObject cm : cms) {
            JsonObject opp = st.oppOf(cm);
            rows.append("<tr><td>").append(s(cm, "start"), 0, 10).append("</td><td>").append(esc(s(opp, "name"))).append("</td><td>")
                    .append(esc(orgName(st, opp))).append("</td><td>").append(esc(s(st.inst(i(opp, "institution")), "name")))
                    .append("</td><td>").append(String.format(Locale.ROOT, "%.2f", i(cm, "timevalidated") / 60.0)).append("</td></tr>\n");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Service Portfolio</title></head><body>\n<h1>Service Portfolio: "
                + esc(s(u, "firstname") + " " + s(u, "lastname")) + "</h1>\n<p>Generated " + Instant.now().toString().substring(0, 10)
                + ". Total validated hours: " + String.format(Locale.ROOT, "%.2f", minutes(cms) / 60.0) + "</p>\n<table border=\"1\">\n"
                + "<tr><th>Date</th><th>Opportunity</th><th>Organization</th><th>Institution</th><th>Hours</th></tr>\n" + rows
                + "</table>\n</body></html>\n";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
