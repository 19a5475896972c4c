/*
 * Stand-in backend: notices (informs), their replies and statistics, and the notice sets.
 * Tables (seed/informs.json): informs {id, team_id, sender_id, title, content, is_urgent, summary, dtstart, dtend,
 * send_time, is_closed, close_time}, inform_reply_opts {id, inform_id, content, is_expected, url_page}, messages
 * (one per receiver) {id, inform_id, user_id, token, reply_opt_id, reply_time, attached_msg, reply_method_id} and
 * reply_methods {id, name, icon}. Counts are computed from the messages.
 */
package cn.talvevan.ptime.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static cn.talvevan.ptime.stubserver.StubServer.fail;
import static cn.talvevan.ptime.stubserver.StubServer.ok;

public class Informs {

    /** Rows of the notice list a page. */
    static final int PER_PAGE = 15;

    static void register() {
        // The user's notices (received or sent), newest first, 15 a page after the inform_time/inform_id cursor;
        // is_unreplied=1 keeps the open ones the user has still to answer, set_id one team's notices.
        StubServer.route("GET", "/api/message", request -> {
            int userId = request.user.getInt("id");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (int i = 0; i < Store.table("informs").length(); i++) {
                JSONObject inform = Store.table("informs").getJSONObject(i);
                JSONObject message = message(inform.getInt("id"), userId);
                if (message == null && inform.getInt("sender_id") != userId) {
                    continue;
                }
                if (request.params.containsKey("set_id")
                        && team(inform).optInt("set_id") != request.intParam("set_id")) {
                    continue;
                }
                if (request.intParam("is_unreplied") == 1
                        && (message == null || !message.isNull("reply_opt_id") || inform.optInt("is_closed") != 0)) {
                    continue;
                }
                if (request.param("inform_time").length() > 0) {
                    int order = inform.getString("send_time").compareTo(request.param("inform_time"));
                    if (order > 0 || (order == 0 && inform.getInt("id") >= request.intParam("inform_id"))) {
                        continue;
                    }
                }
                rows.add(inform);
            }
            rows.sort((a, b) -> {
                int order = b.optString("send_time").compareTo(a.optString("send_time"));
                return order != 0 ? order : b.optInt("id") - a.optInt("id");
            });
            JSONArray result = new JSONArray();
            for (int i = 0; i < rows.size() && i < PER_PAGE; i++) {
                result.put(listRow(rows.get(i), userId));
            }
            return ok(result);
        });

        // A reply with one of the notice's options. The message's token is the proof: the older detail screen
        // sends no ptimeauth. A closed notice takes no more replies; replying again changes the choice.
        StubServer.Handler reply = request -> {
            JSONObject message = Store.find("messages", "id", request.group(1));
            if (!message.getString("token").equals(request.param("token"))) {
                return fail("消息口令出错");
            }
            JSONObject inform = Store.find("informs", "id", message.getInt("inform_id"));
            if (inform.optInt("is_closed") != 0) {
                return fail("通知已关闭，无法回复");
            }
            message.put("reply_opt_id", request.intParam("reply_opt_id"));
            message.put("reply_time", Store.now());
            message.put("reply_method_id", request.intParam("reply_method_id") == 0 ? 1 : request.intParam("reply_method_id"));
            message.put("attached_msg", request.param("attached_msg").length() == 0 ? JSONObject.NULL : request.param("attached_msg"));
            return ok(null);
        };
        StubServer.open("POST", "/api/message/(\\d+)/reply", reply);
        StubServer.hosted("POST", "inform", "/message/(\\d+)/reply", reply);

        // The sender closes the notice.
        StubServer.hosted("PUT", "inform", "/inform/(\\d+)/close", request -> {
            JSONObject inform = Store.find("informs", "id", request.group(1));
            inform.put("is_closed", 1);
            inform.put("close_time", Store.now());
            return ok(null);
        });

        // One notice with its options, receivers and the user's own message (MessageDetailUltra, MessageDetail).
        // The older detail screen passes the user's token as a parameter instead of ptimeauth.
        StubServer.open("GET", "/api/inform/(\\d+)", request -> {
            JSONObject user = user(request);
            if (user == null) {
                return StubServer.json(401, fail("unauthorized"));
            }
            return ok(detail(Store.find("informs", "id", request.group(1)), user.getInt("id")));
        });
        // The user's message with its notice (MessageDetail, could_reply 1).
        StubServer.open("GET", "/api/message/(\\d+)", request -> {
            JSONObject user = user(request);
            if (user == null) {
                return StubServer.json(401, fail("unauthorized"));
            }
            JSONObject message = Store.find("messages", "id", request.group(1));
            JSONObject inform = Store.find("informs", "id", message.getInt("inform_id"));
            JSONObject result = messageView(message);
            result.put("special", JSONObject.NULL);
            result.put("inform_id", inform.getInt("id"));
            result.put("inform", detail(inform, user.getInt("id")));
            return ok(result);
        });

        // Who replied with what (MessageStatistics), by the user's message or by the notice.
        StubServer.route("GET", "/api/message/(\\d+)/reply", request ->
                ok(statistics(Store.find("informs", "id", Store.find("messages", "id", request.group(1)).getInt("inform_id")))));
        StubServer.route("GET", "/api/inform/(\\d+)/reply", request ->
                ok(statistics(Store.find("informs", "id", request.group(1)))));

        // A new notice to some of the team's members (CreateInform): users[i][user_id], reply_opts[i][content],
        // reply_opts[i][is_expected], title, is_urgent, summary, dtstart, dtend. Each receiver gets a message.
        StubServer.route("POST", "/api/team/(\\d+)/inform", request -> {
            JSONObject team = Store.find("teams", "id", request.group(1));
            if (request.param("title").trim().length() == 0) {
                return fail("通知内容不能为空");
            }
            List<Integer> users = new ArrayList<Integer>();
            for (int i = 0; request.params.containsKey("users[" + i + "][user_id]"); i++) {
                int userId = request.intParam("users[" + i + "][user_id]");
                if (!users.contains(userId)) {
                    users.add(userId);
                }
            }
            JSONObject inform = Store.insert("informs", new JSONObject()
                    .put("team_id", team.getInt("id")).put("sender_id", request.user.getInt("id"))
                    .put("title", request.param("title")).put("content", request.param("title"))
                    .put("is_urgent", request.intParam("is_urgent"))
                    .put("summary", request.param("summary")).put("dtstart", request.param("dtstart"))
                    .put("dtend", request.param("dtend")).put("send_time", Store.now())
                    .put("is_closed", 0).put("close_time", JSONObject.NULL));
            for (int i = 0; request.params.containsKey("reply_opts[" + i + "][content]"); i++) {
                Store.insert("inform_reply_opts", new JSONObject().put("inform_id", inform.getInt("id"))
                        .put("content", request.param("reply_opts[" + i + "][content]"))
                        .put("is_expected", request.intParam("reply_opts[" + i + "][is_expected]")).put("url_page", ""));
            }
            for (int userId : users) {
                Store.insert("messages", new JSONObject().put("inform_id", inform.getInt("id")).put("user_id", userId)
                        .put("token", UUID.randomUUID().toString().replace("-", ""))
                        .put("reply_opt_id", JSONObject.NULL).put("reply_time", JSONObject.NULL)
                        .put("attached_msg", JSONObject.NULL).put("reply_method_id", JSONObject.NULL));
            }
            return ok(new JSONObject().put("id", inform.getInt("id")));
        });

        // The notice sets: one per team the user is in, with its newest notice and the user's unreplied count.
        StubServer.route("GET", "/api/set", request -> {
            int userId = request.user.getInt("id");
            JSONArray result = new JSONArray();
            for (JSONObject member : Store.where("team_members", "user_id", userId)) {
                JSONObject team = Store.find("teams", "id", member.getInt("team_id"));
                if (member.optInt("state") != 1 || team == null) {
                    continue;
                }
                JSONObject newest = null;
                int unreplied = 0;
                for (JSONObject inform : Store.where("informs", "team_id", team.getInt("id"))) {
                    JSONObject message = message(inform.getInt("id"), userId);
                    if (message == null && inform.getInt("sender_id") != userId) {
                        continue;
                    }
                    if (newest == null || inform.getString("send_time").compareTo(newest.getString("send_time")) > 0) {
                        newest = inform;
                    }
                    if (message != null && message.isNull("reply_opt_id") && inform.optInt("is_closed") == 0) {
                        unreplied++;
                    }
                }
                result.put(new JSONObject().put("set_id", team.getInt("set_id")).put("set_name", team.getString("name"))
                        .put("set_icon", team.optString("icon"))
                        .put("inform_id", newest == null ? 0 : newest.getInt("id"))
                        .put("inform_title", newest == null ? "暂无通知" : newest.getString("title"))
                        .put("time", newest == null ? "" : newest.getString("send_time"))
                        .put("unreplied_count", unreplied));
            }
            return ok(result);
        });
    }

    /** The signed-in user by ptimeauth, or by the token parameter the older screens send. */
    private static JSONObject user(StubServer.Request request) {
        return request.user != null ? request.user : Store.userByToken(request.param("token"));
    }

    /** The user's message for the notice, or null when the notice was not sent to them. */
    static JSONObject message(int informId, int userId) throws Exception {
        for (JSONObject message : Store.where("messages", "inform_id", informId)) {
            if (message.getInt("user_id") == userId) {
                return message;
            }
        }
        return null;
    }

    private static JSONObject team(JSONObject inform) throws Exception {
        return Store.find("teams", "id", inform.getInt("team_id"));
    }

    private static int repliedCount(int informId) throws Exception {
        int count = 0;
        for (JSONObject message : Store.where("messages", "inform_id", informId)) {
            count += message.isNull("reply_opt_id") ? 0 : 1;
        }
        return count;
    }

    /** The notice's reply options, each with how many chose it. */
    private static JSONArray options(int informId) throws Exception {
        JSONArray options = new JSONArray();
        for (JSONObject opt : Store.where("inform_reply_opts", "inform_id", informId)) {
            int count = 0;
            for (JSONObject message : Store.where("messages", "inform_id", informId)) {
                count += message.optInt("reply_opt_id") == opt.getInt("id") ? 1 : 0;
            }
            options.put(new JSONObject().put("id", opt.getInt("id")).put("content", opt.getString("content"))
                    .put("is_expected", opt.optInt("is_expected")).put("replied_count", count)
                    .put("url_page", opt.optString("url_page")));
        }
        return options;
    }

    /** A receiver and their reply, as the statistics read it. */
    private static JSONObject receiver(JSONObject message) throws Exception {
        JSONObject user = Store.find("users", "id", message.getInt("user_id"));
        JSONObject method = message.isNull("reply_method_id") ? null : Store.find("reply_methods", "id", message.getInt("reply_method_id"));
        return new JSONObject().put("user_id", user.getInt("id")).put("user_name", user.getString("name"))
                .put("user_icon", user.optString("icon")).put("user_phone", user.optString("phone"))
                .put("reply_time", message.opt("reply_time")).put("attached_msg", message.opt("attached_msg"))
                .put("reply_method_id", message.opt("reply_method_id"))
                .put("reply_method_name", method == null ? JSONObject.NULL : method.getString("name"))
                .put("reply_method_icon", method == null ? JSONObject.NULL : method.getString("icon"))
                .put("reply_opt_id", message.opt("reply_opt_id"));
    }

    /** The user's own message: its token and reply. */
    private static JSONObject messageView(JSONObject message) throws Exception {
        JSONObject opt = message.isNull("reply_opt_id") ? null : Store.find("inform_reply_opts", "id", message.getInt("reply_opt_id"));
        return new JSONObject().put("id", message.getInt("id")).put("token", message.getString("token"))
                .put("reply_opt_id", message.opt("reply_opt_id"))
                .put("reply_opt_content", opt == null ? JSONObject.NULL : opt.getString("content"))
                .put("reply_time", message.opt("reply_time")).put("attached_msg", message.opt("attached_msg"));
    }

    /** The fields the notice list and the detail share. */
    private static JSONObject common(JSONObject inform, int userId) throws Exception {
        JSONObject sender = Store.find("users", "id", inform.getInt("sender_id"));
        JSONObject message = message(inform.getInt("id"), userId);
        return new JSONObject().put("title", inform.getString("title")).put("content", inform.getString("content"))
                .put("sender_id", sender.getInt("id")).put("sender_name", sender.getString("name"))
                .put("sender_icon", sender.optString("icon")).put("send_time", inform.getString("send_time"))
                .put("send_count", Store.where("messages", "inform_id", inform.getInt("id")).size())
                .put("replied_count", repliedCount(inform.getInt("id")))
                .put("is_closed", inform.optInt("is_closed")).put("close_time", inform.opt("close_time"))
                .put("is_own", inform.getInt("sender_id") == userId ? 1 : 0)
                .put("could_reply", message == null ? 0 : 1).put("is_urgent", inform.optInt("is_urgent"))
                .put("set_name", team(inform).getString("name"))
                .put("inform_reply_opt", options(inform.getInt("id")));
    }

    /** A row of the notice list: the user's message (id, token, reply) on the notice. */
    private static JSONObject listRow(JSONObject inform, int userId) throws Exception {
        JSONObject row = common(inform, userId);
        JSONObject message = message(inform.getInt("id"), userId);
        JSONObject mine = message == null ? null : messageView(message);
        row.put("id", mine == null ? JSONObject.NULL : mine.get("id"));
        row.put("inform_id", inform.getInt("id"));
        row.put("token", mine == null ? "" : mine.getString("token"));
        row.put("reply_opt_content", mine == null ? JSONObject.NULL : mine.get("reply_opt_content"));
        row.put("special", JSONObject.NULL);
        return row;
    }

    /** One notice with its receivers and the user's message. */
    private static JSONObject detail(JSONObject inform, int userId) throws Exception {
        JSONObject detail = common(inform, userId);
        detail.put("id", inform.getInt("id"));
        detail.put("summary", inform.opt("summary")).put("dtstart", inform.opt("dtstart")).put("dtend", inform.opt("dtend"));
        JSONObject message = message(inform.getInt("id"), userId);
        detail.put("message", message == null ? JSONObject.NULL : messageView(message));
        JSONArray users = new JSONArray();
        for (JSONObject receiver : Store.where("messages", "inform_id", inform.getInt("id"))) {
            users.put(receiver(receiver));
        }
        detail.put("inform_user", users);
        return detail;
    }

    /** The counts and, for each option, who chose it. */
    private static JSONObject statistics(JSONObject inform) throws Exception {
        int informId = inform.getInt("id");
        JSONArray list = new JSONArray();
        for (JSONObject opt : Store.where("inform_reply_opts", "inform_id", informId)) {
            JSONArray users = new JSONArray();
            for (JSONObject message : Store.where("messages", "inform_id", informId)) {
                if (message.optInt("reply_opt_id") == opt.getInt("id")) {
                    users.put(receiver(message));
                }
            }
            list.put(new JSONObject().put("id", opt.getInt("id")).put("content", opt.getString("content"))
                    .put("is_expected", opt.optInt("is_expected")).put("users", users));
        }
        JSONObject count = new JSONObject().put("send_count", Store.where("messages", "inform_id", informId).size())
                .put("replied_count", repliedCount(informId));
        return new JSONObject().put("count", count).put("list", list);
    }
}
