/*
 * Stand-in backend: comments on the web apps' objects, collections, activities (with their enrolments, likes
 * and comments), the personal page's widgets and their data, and the small pages of the web apps.
 */
package cn.talvevan.ptime.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static cn.talvevan.ptime.stubserver.StubServer.fail;
import static cn.talvevan.ptime.stubserver.StubServer.ok;

/**
 * Serves the comment, collection, activity and widget endpoints from Store tables. In place of the
 * web apps' own pages, it serves short generated HTML whose buttons only post bridge messages to
 * the app.
 */
public class Comments {

    /** Comments on one page of the "new" list. */
    static final int PAGE = 20;
    /** Stars a comment needs to be hot; at most HOT_COUNT hot comments are shown. */
    static final int HOT_STARS = 2;
    static final int HOT_COUNT = 3;

    static void register() {
        registerComments();
        registerCollects();
        registerActivities();
        registerWidgets();
        StubServer.open("GET", "/(news|lost|library|guide|club)", request -> page(webAppPage(request)));
        StubServer.open("GET", "/table", request -> page(tablePage(request)));
    }

    private static void registerComments() {
        StubServer.hosted("GET", "comment", "/comment/firstload", request -> {
            List<JSONObject> all = objectComments(request);
            List<JSONObject> hot = new ArrayList<JSONObject>();
            for (JSONObject comment : all) {
                if (comment.optInt("is_deleted") == 0 && starCount(comment.getInt("id")) >= HOT_STARS) {
                    hot.add(comment);
                }
            }
            Collections.sort(hot, (a, b) -> starCount(b.optInt("id")) - starCount(a.optInt("id")));
            JSONArray hotViews = new JSONArray();
            for (JSONObject comment : hot.subList(0, Math.min(HOT_COUNT, hot.size()))) {
                hotViews.put(view(comment, request.intParam("user_id")));
            }
            return ok(new JSONObject().put("hot", hotViews).put("new", views(all, 1, request.intParam("user_id"))));
        });
        StubServer.hosted("GET", "comment", "/comment", request ->
                ok(views(objectComments(request), Math.max(1, request.intParam("page")), request.intParam("user_id"))));
        StubServer.hosted("POST", "comment", "/comment", request -> {
            if (request.param("content").trim().length() == 0) {
                return fail("评论内容不能为空");
            }
            int replied = request.intParam("replied_comment_id");
            Store.insert("comments", new JSONObject().put("user_id", request.intParam("user_id"))
                    .put("app_id", request.intParam("app_id")).put("object", request.param("object"))
                    .put("object_id", request.param("object_id")).put("content", request.param("content"))
                    .put("replied_comment_id", replied).put("is_deleted", 0).put("created_at", Store.now()));
            return ok(null);
        });
        StubServer.hosted("DELETE", "comment", "/comment/(\\d+)", request -> {
            Store.find("comments", "id", request.group(1)).put("is_deleted", 1);
            return ok(null);
        });
        StubServer.hosted("POST", "comment", "/comment/(\\d+)/star", request -> {
            if (star(request.group(1), request.intParam("user_id")) != null) {
                return fail("已经赞过了");
            }
            Store.table("comment_stars").put(new JSONObject().put("comment_id", request.group(1))
                    .put("user_id", request.intParam("user_id")));
            return ok(null);
        });
        StubServer.hosted("DELETE", "comment", "/comment/(\\d+)/star", request -> {
            JSONObject star = star(request.group(1), request.intParam("user_id"));
            if (star == null) {
                return fail("还没有赞过");
            }
            Store.remove("comment_stars", star);
            return ok(null);
        });
        // The conversation a comment is in: the comments it replies to, itself, and the replies to it.
        StubServer.hosted("GET", "comment", "/comment/(\\d+)/relate", request -> {
            JSONObject comment = Store.find("comments", "id", request.group(1));
            List<JSONObject> thread = new ArrayList<JSONObject>();
            for (JSONObject up = comment; up != null; up = Store.find("comments", "id", up.optInt("replied_comment_id"))) {
                thread.add(0, up);
            }
            thread.addAll(Store.where("comments", "replied_comment_id", comment.getInt("id")));
            JSONArray result = new JSONArray();
            for (JSONObject item : thread) {
                result.put(view(item, request.intParam("user_id")));
            }
            return ok(result);
        });
    }

    private static void registerCollects() {
        StubServer.hosted("GET", "collect", "/collect", request -> {
            JSONArray result = new JSONArray();
            for (JSONObject collect : Store.where("collects", "user_id", request.intParam("user_id"))) {
                JSONObject item = new JSONObject(collect.toString());
                item.remove("user_id");
                result.put(item);
            }
            return ok(result);
        });
        StubServer.hosted("DELETE", "collect", "/collect/(\\d+)", request -> {
            Store.delete("collects", "id", request.group(1));
            return ok(null);
        });
    }

    private static void registerActivities() {
        // Recent: the activities not yet over, soonest first; mine: the ones the user enrolled in.
        StubServer.open("GET", "/api/activity", request -> {
            int userId = request.intParam("user_id");
            JSONArray all = new JSONArray();
            JSONArray mine = new JSONArray();
            List<JSONObject> recent = new ArrayList<JSONObject>();
            JSONArray activities = Store.table("activities");
            for (int i = 0; i < activities.length(); i++) {
                JSONObject activity = new JSONObject(activities.getJSONObject(i).toString());
                activity.put("is_like", like(activity.getInt("id"), userId) == null ? 0 : 1);
                all.put(activity);
                String end = activity.isNull("end_time") ? activity.getString("start_time") : activity.getString("end_time");
                if (end.compareTo(Store.now()) > 0) {
                    recent.add(activity);
                }
                if (enrolment(activity.getInt("id"), userId) != null) {
                    mine.put(activity);
                }
            }
            Collections.sort(recent, (a, b) -> a.optString("start_time").compareTo(b.optString("start_time")));
            return ok(new JSONObject().put("recent", StubServer.array(recent)).put("all", all).put("mine", mine));
        });
        StubServer.open("GET", "/api/activity/(\\d+)/introduction", request -> {
            JSONObject activity = Store.find("activities", "id", request.group(1));
            return page("<h3>" + activity.getString("title") + "</h3><p>" + activity.getString("summary") + "</p><p>已报名 "
                    + Store.where("activity_enrolls", "activity_id", activity.getInt("id")).size() + " 人，"
                    + Store.where("activity_likes", "activity_id", activity.getInt("id")).size() + " 人赞</p>");
        });
        StubServer.route("GET", "/api/activity/(\\d+)/person", request -> {
            JSONArray result = new JSONArray();
            for (JSONObject enrolment : Store.where("activity_enrolls", "activity_id", request.group(1))) {
                JSONObject user = Store.find("users", "id", enrolment.getInt("user_id"));
                result.put(new JSONObject().put("user_id", user.getInt("id")).put("icon", user.getString("icon"))
                        .put("name", user.getString("name")));
            }
            return ok(result);
        });
        StubServer.route("POST", "/api/activity/(\\d+)/enroll", request -> {
            Store.table("activity_enrolls").put(new JSONObject().put("activity_id", request.group(1))
                    .put("user_id", request.intParam("user_id")));
            return ok(null);
        });
        StubServer.route("POST", "/api/activity/(\\d+)/like", request -> {
            Store.table("activity_likes").put(new JSONObject().put("activity_id", request.group(1))
                    .put("user_id", request.intParam("user_id")));
            return ok(null);
        });
        StubServer.route("DELETE", "/api/activity/(\\d+)/like", request -> {
            Store.remove("activity_likes", like(request.group(1), request.intParam("user_id")));
            return ok(null);
        });
        // The top-level comments, newest first, each with its replies (oldest first) as children.
        StubServer.route("GET", "/api/activity/(\\d+)/comment", request -> {
            List<JSONObject> roots = new ArrayList<JSONObject>();
            for (JSONObject comment : Store.where("activity_comments", "activity_id", request.group(1))) {
                if (comment.optInt("root_id") == 0) {
                    JSONArray children = new JSONArray();
                    for (JSONObject child : Store.where("activity_comments", "root_id", comment.getInt("id"))) {
                        children.put(activityComment(child));
                    }
                    roots.add(0, activityComment(comment).put("children", children));
                }
            }
            return ok(StubServer.array(roots));
        });
        StubServer.route("POST", "/api/activity/(\\d+)/comment", request -> {
            JSONObject row = new JSONObject().put("root_id", 0).put("activity_id", request.group(1)).put("father_id", 0)
                    .put("created_by", request.intParam("user_id")).put("content", request.param("content"))
                    .put("created_at", Store.now());
            int replied = request.intParam("replied_comment_id");
            if (replied > 0) {
                JSONObject father = Store.find("activity_comments", "id", replied);
                row.put("father_id", replied).put("root_id", father.getInt("root_id") == 0 ? replied : father.getInt("root_id"));
            }
            Store.insert("activity_comments", row);
            return ok(null);
        });
    }

    private static void registerWidgets() {
        // A widget for each of the user's apps that has one.
        StubServer.route("GET", "/api/user/(\\d+)/widget", request -> {
            JSONArray result = new JSONArray();
            for (JSONObject mine : Store.where("user_apps", "user_id", request.group(1))) {
                JSONObject widget = Store.find("widgets", "app_id", mine.getInt("app_id"));
                if (widget != null) {
                    result.put(widget);
                }
            }
            return ok(result);
        });
        StubServer.route("GET", "/api/app/(\\d+)/widget/data", request -> {
            JSONArray result = new JSONArray();
            for (JSONObject item : Store.where("widget_data", "app_id", request.group(1))) {
                result.put(new JSONObject().put("title", item.getString("title")).put("pic", item.getString("pic"))
                        .put("url", item.getString("url")));
            }
            return ok(result);
        });
    }

    /** The comments on the object the request names, newest first. */
    private static List<JSONObject> objectComments(StubServer.Request request) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject comment : Store.where("comments", "object", request.param("object"))) {
            if (comment.getString("object_id").equals(request.param("object_id"))
                    && comment.getInt("app_id") == request.intParam("app_id")) {
                found.add(0, comment);
            }
        }
        return found;
    }

    private static JSONArray views(List<JSONObject> comments, int page, int userId) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, comments.size()); i++) {
            result.put(view(comments.get(i), userId));
        }
        return result;
    }

    /** A comment as the app reads it, seen by the given user. */
    private static JSONObject view(JSONObject comment, int userId) throws Exception {
        JSONObject author = Store.find("users", "id", comment.getInt("user_id"));
        JSONObject replied = Store.find("comments", "id", comment.optInt("replied_comment_id"));
        String repliedName = replied == null ? "" : Store.find("users", "id", replied.getInt("user_id")).getString("name");
        return new JSONObject().put("id", comment.getInt("id")).put("content", comment.getString("content"))
                .put("star_count", starCount(comment.getInt("id"))).put("created_at", comment.getString("created_at"))
                .put("is_deleted", comment.optInt("is_deleted")).put("user_name", author.getString("name"))
                .put("user_icon", author.getString("icon")).put("is_owned", comment.getInt("user_id") == userId ? 1 : 0)
                .put("replied_user_name", repliedName)
                .put("is_stared", star(comment.getInt("id"), userId) == null ? 0 : 1);
    }

    private static int starCount(int commentId) {
        return Store.where("comment_stars", "comment_id", commentId).size();
    }

    private static JSONObject star(Object commentId, int userId) {
        return pair("comment_stars", "comment_id", commentId, userId);
    }

    private static JSONObject enrolment(Object activityId, int userId) {
        return pair("activity_enrolls", "activity_id", activityId, userId);
    }

    private static JSONObject like(Object activityId, int userId) {
        return pair("activity_likes", "activity_id", activityId, userId);
    }

    private static JSONObject pair(String table, String key, Object value, int userId) {
        for (JSONObject row : Store.where(table, key, value)) {
            if (row.optInt("user_id") == userId) {
                return row;
            }
        }
        return null;
    }

    private static JSONObject activityComment(JSONObject comment) throws Exception {
        JSONObject author = Store.find("users", "id", comment.getInt("created_by"));
        JSONObject father = Store.find("activity_comments", "id", comment.optInt("father_id"));
        String fatherName = father == null ? "" : Store.find("users", "id", father.getInt("created_by")).getString("name");
        return new JSONObject().put("id", comment.getInt("id")).put("root_id", comment.getInt("root_id"))
                .put("activity_id", comment.getInt("activity_id")).put("father_id", comment.getInt("father_id"))
                .put("father_name", fatherName).put("created_by", comment.getInt("created_by"))
                .put("content", comment.getString("content")).put("user_name", author.getString("name"))
                .put("icon", author.getString("icon")).put("created_at", comment.getString("created_at"));
    }

    /**
     * A web app's page: its name, the user the app passed, and buttons that send the app's bridge
     * (window.timepicker) the messages the app handles: Share, Comment (with the object's comment count), ImageBox.
     */
    private static String webAppPage(StubServer.Request request) throws Exception {
        String object = request.path.substring(1);
        JSONObject app = null;
        JSONArray apps = Store.table("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).optString("url").endsWith("/" + object)) {
                app = apps.getJSONObject(i);
            }
        }
        String title = app == null ? object : app.getString("name");
        int appId = app == null ? 0 : app.getInt("id");
        String objectId = request.param("id").length() == 0 ? "1" : request.param("id");
        int count = 0;
        for (JSONObject comment : Store.where("comments", "object", object)) {
            if (comment.getString("object_id").equals(objectId) && comment.getInt("app_id") == appId) {
                count++;
            }
        }
        // The share link and image address use hosts under the reserved .example domain, so a
        // share made from this page carries a link and picture that do not load.
        JSONObject share = new JSONObject().put("type", "Share").put("content", new JSONObject().put("title", title)
                .put("summary", "来自拾光的" + title).put("url", "http://www.schedule-host.example:92/" + object)
                .put("imageUrl", "http://images.example/" + object + ".png"));
        JSONObject comment = new JSONObject().put("type", "Comment").put("content", new JSONObject().put("object", object)
                .put("object_id", objectId).put("app_id", appId).put("count", count));
        // The image box always offers the same two pictures on that host, opening at the first,
        // whatever object is shown.
        JSONObject images = new JSONObject().put("type", "ImageBox").put("content", new JSONObject().put("index", 0)
                .put("images", new JSONArray().put("http://images.example/" + object + "1.png")
                        .put("http://images.example/" + object + "2.png")));
        return "<h3>" + title + "</h3><p>用户 " + request.param("number") + "（" + request.param("user_id") + "）</p>"
                + button("分享", share) + button("评论 (" + count + ")", comment) + button("看图", images);
    }

    /**
     * The timetable app's page: the classes of the school account the user bound, by weekday, and the button whose
     * ClassTableImport message hands them to the app (Monday = 1 ... Sunday = 7, as the widget reads the table).
     */
    private static String tablePage(StubServer.Request request) throws Exception {
        JSONObject user = Store.find("users", "id", request.param("user_id"));
        JSONObject week = new JSONObject();
        for (int day = 1; day <= 7; day++) {
            week.put(String.valueOf(day), new JSONArray());
        }
        StringBuilder rows = new StringBuilder();
        for (JSONObject row : Store.where("school_classes", "number", user == null ? "" : user.getString("school_id"))) {
            JSONObject lesson = new JSONObject(row.toString());
            lesson.remove("number");
            week.getJSONArray(lesson.getString("week_n")).put(lesson);
            rows.append("<p>周" + "一二三四五六日".charAt(lesson.getInt("week_n") - 1) + " 第" + lesson.getString("class_n") + "节 "
                    + lesson.getString("subject_name") + " " + lesson.getString("addr") + "</p>");
        }
        // error is always false here; when no class rows match, the app is sent seven empty days
        // rather than an error.
        JSONObject message = new JSONObject().put("type", "ClassTableImport")
                .put("content", new JSONObject().put("error", false).put("result", week));
        return "<h3>课程表</h3>" + rows + button("导入课表", message);
    }

    private static String button(String text, JSONObject message) {
        String script = "timepicker.postMessage(" + JSONObject.quote(message.toString()) + ")";
        return "<p><button onclick='" + script.replace("'", "&#39;") + "'>" + text + "</button></p>";
    }

    private static StubServer.Response page(String body) {
        // Pages carry only a charset header and the body, with no stylesheet or script. The inline
        // onclick handlers therefore work only where the app has put a timepicker object on the
        // page's window.
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
        return new StubServer.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
