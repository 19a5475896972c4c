/*
 * Stand-in backend: teams, their members, invite codes, search and recommendations, the team icon upload
 * and the account.
 */
package cn.talvevan.ptime.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import static cn.talvevan.ptime.stubserver.StubServer.fail;
import static cn.talvevan.ptime.stubserver.StubServer.ok;

public class Teams {

    private static final int PAGE_SIZE = 20;
    private static final Random random = new Random();

    static void register() {
        // A user's teams (state 1), pinned first: the message tab's list, TeamChoose, TeamFragment.
        StubServer.route("GET", "/api/user/(\\d+)/team", request -> {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            List<JSONObject> pinned = new ArrayList<JSONObject>();
            for (JSONObject member : Store.where("team_members", "user_id", request.group(1))) {
                if (member.optInt("state") == 1) {
                    (member.optInt("is_stick") == 1 ? pinned : rows).add(member);
                }
            }
            rows.addAll(0, pinned);
            JSONArray result = new JSONArray();
            for (JSONObject member : rows) {
                result.put(view(Store.find("teams", "id", member.getInt("team_id")), request.group(1)));
            }
            return ok(result);
        });
        // Pin or unpin a team in the user's list.
        StubServer.Handler stick = request -> {
            member(request.group(2), request.group(1)).put("is_stick", request.method.equals("POST") ? 1 : 0);
            return ok(null);
        };
        StubServer.route("POST", "/api/user/(\\d+)/team/(\\d+)/stick", stick);
        StubServer.route("DELETE", "/api/user/(\\d+)/team/(\\d+)/stick", stick);
        // A team's members and applicants (TeamMember); could_opera: whether the caller may pick them for a notice.
        StubServer.route("GET", "/api/team/(\\d+)/user", request -> {
            JSONObject team = Store.find("teams", "id", request.group(1));
            boolean leader = team.getInt("leader_id") == request.user.getInt("id");
            JSONArray result = new JSONArray();
            for (JSONObject member : Store.where("team_members", "team_id", request.group(1))) {
                JSONObject user = Store.find("users", "id", member.getInt("user_id"));
                result.put(new JSONObject().put("team_user_id", member.getInt("id")).put("id", user.getInt("id"))
                        .put("state", member.getInt("state")).put("name", user.getString("name"))
                        .put("easemob_id", user.optString("easemob_name")).put("phone", user.optString("phone"))
                        .put("email", user.optString("email")).put("school_id", user.optString("school_id"))
                        .put("icon", user.optString("icon")).put("join_time", member.optString("join_time"))
                        .put("is_leader", user.getInt("id") == team.getInt("leader_id")).put("sex", user.optInt("sex"))
                        .put("could_opera", leader || team.getInt("is_public") == 0));
            }
            return ok(result);
        });
        // The leader removes a member.
        StubServer.route("DELETE", "/api/team/(\\d+)/user/(\\d+)", request -> {
            Store.remove("team_members", member(request.group(1), request.group(2)));
            return ok(null);
        });
        // Search the public teams by name or description, 20 a page; state is the caller's (-1 none, 0 applied, 1 member).
        StubServer.route("GET", "/api/team", request -> {
            String search = request.param("search");
            List<JSONObject> found = new ArrayList<JSONObject>();
            JSONArray teams = Store.table("teams");
            for (int i = 0; i < teams.length(); i++) {
                JSONObject team = teams.getJSONObject(i);
                if (team.getInt("is_public") == 1 && (team.getString("name").contains(search)
                        || team.getString("description").contains(search))) {
                    found.add(view(team, request.user.getInt("id")));
                }
            }
            found.sort((a, b) -> b.optInt("user_count") - a.optInt("user_count"));
            int page = Math.max(1, request.intParam("page"));
            JSONArray result = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
                JSONObject member = member(found.get(i).getInt("id"), request.user.getInt("id"));
                result.put(found.get(i).put("state", member == null ? -1 : member.getInt("state")));
            }
            return ok(result);
        });
        // The teams recommended to the caller; id is the recommendation's, team_id the team's.
        StubServer.route("GET", "/api/team/recommend", request -> {
            JSONArray result = new JSONArray();
            for (JSONObject recommend : Store.where("team_recommends", "user_id", request.user.getInt("id"))) {
                JSONObject team = view(Store.find("teams", "id", recommend.getInt("team_id")), request.user.getInt("id"));
                result.put(new JSONObject().put("id", recommend.getInt("id")).put("team_id", team.getInt("id"))
                        .put("team_name", team.getString("name")).put("description", team.getString("description"))
                        .put("leader_name", team.getString("leader_name")).put("created_at", team.getString("created_at"))
                        .put("user_count", team.getInt("user_count")).put("icon", team.getString("icon")));
            }
            return ok(result);
        });
        // Accepting a recommendation joins the team; the first member of an empty team becomes its leader.
        StubServer.route("POST", "/api/team/recommend/(\\d+)/agree", request -> {
            JSONObject recommend = Store.find("team_recommends", "id", request.group(1));
            JSONObject team = Store.find("teams", "id", recommend.getInt("team_id"));
            if (view(team, 0).getInt("user_count") == 0) {
                team.put("leader_id", request.user.getInt("id"));
            }
            join(team, request.user.getInt("id"));
            Store.remove("team_recommends", recommend);
            return ok(null);
        });
        // Create a team: the caller leads it and is its first member; the new id comes back.
        StubServer.route("POST", "/api/team", request -> {
            if (request.param("name").trim().length() == 0) {
                return fail("团队名称不能为空");
            }
            JSONObject team = Store.insert("teams", new JSONObject().put("name", request.param("name"))
                    .put("description", request.param("description")).put("icon", request.param("icon"))
                    .put("leader_id", request.user.getInt("id")).put("is_public", request.intParam("is_public"))
                    .put("is_verified", 0).put("invite_code", newCode()).put("created_at", Store.now()));
            team.put("easemob_id", "group_" + team.getInt("id")).put("set_id", team.getInt("id"));
            join(team, request.user.getInt("id"));
            return ok(team.getInt("id"));
        });
        // The leader edits the team.
        StubServer.route("PUT", "/api/team/(\\d+)", request -> {
            if (request.param("name").trim().length() == 0) {
                return fail("团队名称不能为空");
            }
            Store.find("teams", "id", request.group(1)).put("name", request.param("name")).put("description", request.param("description"))
                    .put("icon", request.param("icon")).put("is_public", request.intParam("is_public"));
            return ok(null);
        });
        // The invite code, for the team's members; the leader may replace it.
        StubServer.route("GET", "/api/team/(\\d+)/invite_code", request ->
                ok(Store.find("teams", "id", request.group(1)).getString("invite_code")));
        StubServer.route("PUT", "/api/team/(\\d+)/invite_code/refresh", request -> {
            JSONObject team = Store.find("teams", "id", request.group(1));
            team.put("invite_code", newCode());
            return ok(team.getString("invite_code"));
        });
        // Join with an invite code (TeamJoinCode, TeamInfo after a scan).
        StubServer.route("POST", "/api/team/user/(\\d+)", request -> {
            JSONObject team = byCode(request.param("invite_code"));
            if (team == null) {
                return fail("邀请码无效");
            }
            JSONObject member = member(team.getInt("id"), request.group(1));
            if (member != null && member.getInt("state") == 1) {
                return fail("您已在此团队中");
            }
            join(team, request.group(1));
            return ok(team.getInt("id"));
        });
        // Apply to a team found by search; the application waits (state 0).
        StubServer.route("POST", "/api/team/(\\d+)/user/(\\d+)/apply", request -> {
            Store.insert("team_members", new JSONObject().put("team_id", request.group(1)).put("user_id", request.group(2))
                    .put("state", 0).put("is_stick", 0).put("join_time", Store.now()));
            return ok(null);
        });
        // The account: the team's payments.
        StubServer.route("GET", "/api/team/(\\d+)/account", request -> {
            JSONArray result = new JSONArray();
            for (JSONObject account : Store.where("team_accounts", "team_id", request.group(1))) {
                JSONObject payer = Store.find("users", "id", account.getInt("payer_id"));
                result.put(new JSONObject().put("type_name", account.getString("type_name")).put("money", account.getString("money"))
                        .put("payer_name", payer.getString("name")).put("pay_time", account.getString("pay_time")));
            }
            return ok(result);
        });
        // A team by id (TeamInfo, TeamSetting) or by its invite code (TeamInfo after a scan).
        StubServer.route("GET", "/api/team/(\\w+)", request -> {
            String key = request.groups.get(0);
            JSONObject team = byCode(key);
            if (team == null && key.matches("\\d+")) {
                team = Store.find("teams", "id", key);
            }
            if (team == null) {
                return fail(key.matches("\\d+") ? "团队不存在" : "邀请码无效");
            }
            return ok(view(team, request.user.getInt("id")));
        });
        // An uploaded picture (a team icon): its path comes back, and the image hosts serve it with any size suffix.
        StubServer.route("POST", "/api/file", request -> {
            JSONObject row = Store.insert("files",
                    new JSONObject().put("data", Base64.getEncoder().encodeToString(request.files.get("file"))));
            row.put("path", "/uploads/images/team_icon_" + row.getInt("id") + ".jpg");
            return ok(row.getString("path"));
        });
        StubServer.open("GET", "(/uploads/.+?)(-\\d+)?", request -> {
            JSONObject row = Store.find("files", "path", request.groups.get(0));
            if (row == null) {
                return StubServer.json(404, fail("not found"));
            }
            return new StubServer.Response(200, "image/jpeg", Base64.getDecoder().decode(row.getString("data")));
        });
    }

    /** The user's row in the team's members, or null. */
    static JSONObject member(Object teamId, Object userId) {
        for (JSONObject member : Store.where("team_members", "team_id", teamId)) {
            if (String.valueOf(userId).equals(String.valueOf(member.opt("user_id")))) {
                return member;
            }
        }
        return null;
    }

    /** Makes the user a member (state 1), taking an open application as it is. */
    private static void join(JSONObject team, Object userId) throws Exception {
        JSONObject member = member(team.getInt("id"), userId);
        if (member == null) {
            member = Store.insert("team_members", new JSONObject().put("team_id", team.getInt("id"))
                    .put("user_id", Integer.parseInt(String.valueOf(userId))).put("is_stick", 0));
        }
        member.put("state", 1).put("join_time", Store.now());
    }

    private static JSONObject byCode(String code) {
        JSONArray teams = Store.table("teams");
        for (int i = 0; i < teams.length(); i++) {
            if (teams.optJSONObject(i).optString("invite_code").equalsIgnoreCase(code)) {
                return teams.optJSONObject(i);
            }
        }
        return null;
    }

    /** A new invite code: six letters and digits, no other team's. */
    private static String newCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(letters.charAt(random.nextInt(letters.length())));
        }
        return byCode(code.toString()) == null ? code.toString() : newCode();
    }

    /** A team as the app reads it, with the user's own is_leader, is_stick and join_time. */
    static JSONObject view(JSONObject team, Object userId) throws Exception {
        JSONObject view = new JSONObject(team.toString());
        view.remove("invite_code");
        int count = 0;
        for (JSONObject member : Store.where("team_members", "team_id", team.getInt("id"))) {
            count += member.optInt("state") == 1 ? 1 : 0;
        }
        JSONObject leader = Store.find("users", "id", team.getInt("leader_id"));
        view.put("user_count", count);
        view.put("leader_name", leader == null ? "" : leader.getString("name"));
        view.put("calendar_id", "");
        view.put("is_leader", String.valueOf(userId).equals(String.valueOf(team.getInt("leader_id"))));
        JSONObject member = member(team.getInt("id"), userId);
        view.put("is_stick", member == null ? 0 : member.optInt("is_stick"));
        view.put("join_time", member == null ? JSONObject.NULL : member.opt("join_time"));
        return view;
    }
}
