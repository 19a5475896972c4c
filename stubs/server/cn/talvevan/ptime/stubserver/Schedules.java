/*
 * Stand-in backend: events, team schedules and the timetable import.
 * Events are kept per user (table events); a team's schedule is its members' events. The timetable import
 * logs in to the school's academic system (the school accounts of schools.json, with a captcha picture per
 * session in ed_sessions) and hands out the account's table (school_classes).
 */
package cn.talvevan.ptime.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import static cn.talvevan.ptime.stubserver.StubServer.fail;
import static cn.talvevan.ptime.stubserver.StubServer.ok;

public class Schedules {

    private static final Random random = new Random();

    static void register() {
        // The user's events, or those changed since last_update_time (deleted ones included, flagged).
        StubServer.route("GET", "/api/event/raw", request -> {
            Date since = request.param("last_update_time").length() == 0 ? null
                    : new SimpleDateFormat("yyyy-M-d H:m:s").parse(request.param("last_update_time"));
            JSONArray result = new JSONArray();
            for (JSONObject event : Store.where("events", "user_id", request.user.getInt("id"))) {
                if (since == null || !time(event.getString("updated_at")).before(since)) {
                    result.put(view(event));
                }
            }
            return ok(result);
        });
        StubServer.route("POST", "/api/event", request -> {
            JSONObject event = new JSONObject().put("user_id", request.user.getInt("id"))
                    .put("calendar_id", 1).put("calendar_name", "拾光日历").put("created_at", Store.now());
            String refused = fill(event, request);
            if (refused != null) {
                return fail(refused);
            }
            return ok(Store.insert("events", event).getInt("id"));
        });
        StubServer.route("PUT", "/api/event/(\\d+)", request -> {
            JSONObject event = Store.find("events", "id", request.group(1));
            if (event == null || event.getInt("user_id") != request.user.getInt("id") || event.getInt("is_deleted") == 1) {
                return fail("日程不存在");
            }
            JSONObject changed = new JSONObject(event.toString());
            String refused = fill(changed, request);
            if (refused != null) {
                return fail(refused);
            }
            for (Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                event.put(key, changed.get(key));
            }
            return ok(event.getInt("id"));
        });
        // A team's schedule: its members' events on each day they occur (yyyy-MM-dd), repeats expanded.
        StubServer.route("GET", "/v1/pt/event", request -> {
            boolean member = false;
            for (JSONObject row : Store.where("team_members", "team_id", request.intParam("team_id"))) {
                member |= row.getInt("user_id") == request.user.getInt("id") && row.optInt("state") == 1;
            }
            if (!member) {
                return fail("你不在此团队中");
            }
            JSONObject days = new JSONObject();
            for (JSONObject row : Store.where("team_members", "team_id", request.intParam("team_id"))) {
                if (row.optInt("state") != 1) {
                    continue;
                }
                for (JSONObject event : Store.where("events", "user_id", row.getInt("user_id"))) {
                    if (event.getInt("is_deleted") == 0) {
                        for (JSONObject occurrence : occurrences(event)) {
                            String day = occurrence.getString("dtstart").substring(0, 10);
                            days.put(day, (days.has(day) ? days.getJSONArray(day) : new JSONArray()).put(occurrence));
                        }
                    }
                }
            }
            return ok(null).put("events", days);
        });

        // The school login's first step: the user's school number and a captcha picture for this session.
        StubServer.route("GET", "/api/ed/pre", request -> {
            String code = String.format("%04d", random.nextInt(10000));
            String timeMd5 = md5(System.nanoTime() + code);
            Store.table("ed_sessions").put(new JSONObject().put("time_md5", timeMd5)
                    .put("user_id", request.user.getInt("id")).put("vcode", code).put("state", "new"));
            return ok(new JSONObject().put("school_num", request.user.getString("number")).put("type", "ysu")
                    .put("pic_path", "data:image/png;base64," + captcha(code)).put("time_md5", timeMd5));
        });
        StubServer.route("POST", "/api/ed/login", request -> {
            JSONObject session = session(request);
            if (session == null) {
                return fail("登录已过期，请重新打开导入页面");
            }
            if (!session.getString("vcode").equals(request.param("vcode"))) {
                return fail("验证码错误");
            }
            JSONObject account = Store.find("school_accounts", "school_id", request.param("school_num"));
            if (account == null || !account.getString("password").equals(request.param("password"))) {
                return fail("学号或密码错误");
            }
            session.put("state", "login").put("number", account.getString("school_id"));
            return ok(null);
        });
        // Asks the academic system for the table: table 1 when it is ready to be fetched.
        StubServer.route("POST", "/api/ed/table", request -> {
            JSONObject session = session(request);
            if (session == null || session.getString("state").equals("new")) {
                return fail("请先登录教务系统");
            }
            boolean ready = !Store.where("school_classes", "number", session.getString("number")).isEmpty();
            session.put("state", ready ? "table" : "login");
            return ok(new JSONObject().put("table", ready ? 1 : 0));
        });
        // The table itself; the app sends only its token (as a parameter), no headers.
        StubServer.open("GET", "/api/ed/table", request -> {
            JSONObject user = Store.userByToken(request.param("token"));
            JSONObject session = null;
            for (JSONObject row : Store.where("ed_sessions", "state", "table")) {
                if (user != null && row.getInt("user_id") == user.getInt("id")) {
                    session = row;
                }
            }
            if (session == null) {
                return fail("课表尚未准备好");
            }
            JSONObject week = new JSONObject();
            for (JSONObject row : Store.where("school_classes", "number", session.getString("number"))) {
                String day = row.getString("week_n");
                JSONObject classes = week.has(day) ? week.getJSONObject(day) : new JSONObject().put("count", 0);
                JSONObject lesson = new JSONObject(row.toString()).put("record_type", 1);
                lesson.remove("number");
                classes.put(String.valueOf(classes.getInt("count")), lesson).put("count", classes.getInt("count") + 1);
                week.put(day, classes);
            }
            return ok(new JSONObject().put("result", week));
        });
    }

    /** Takes the event's fields from the request (as CreateEvent sends them); a refusal's message, or null. */
    private static String fill(JSONObject event, StubServer.Request request) throws Exception {
        if (request.param("summary").trim().length() == 0) {
            return "标题不能为空";
        }
        Date start = time(request.param("dtstart"));
        Date end = request.params.containsKey("dtend") ? time(request.param("dtend")) : start;
        if (start == null || end == null) {
            return "时间格式不正确";
        }
        if (end.before(start)) {
            return "结束时间不能早于开始时间";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        event.put("summary", request.param("summary")).put("description", request.param("description"))
                .put("dtstart", format.format(start)).put("dtend", format.format(end))
                .put("duration", request.param("duration")).put("rrule", request.param("rrule"))
                .put("until", request.param("until"))
                .put("remind", request.params.containsKey("remind") ? request.param("remind") : "-1")
                .put("updated_at", Store.now()).put("is_deleted", 0);
        return null;
    }

    /** yyyy-MM-dd H:m:s as the app writes it (unpadded hours and minutes too), or null. */
    private static Date time(String value) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd H:m:s").parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The event on each day it occurs, its times moved there, from its start to a year from now (the app asks for
     * no range). The rules the app writes repeat on the start's own weekday, month day or date, so each occurrence
     * is the start moved on by whole days, weeks, months or years (a month without that day is skipped), up to the
     * rule's COUNT or UNTIL; an event without a rule occurs once.
     */
    private static List<JSONObject> occurrences(JSONObject event) throws Exception {
        Map<String, String> rule = new HashMap<String, String>();
        for (String part : event.getString("rrule").split(";")) {
            rule.put(part.replaceAll("=.*", ""), part.replaceAll("^[^=]*=", ""));
        }
        int freq = Arrays.asList("DAILY", "WEEKLY", "MONTHLY", "YEARLY").indexOf(rule.get("FREQ"));
        int count = rule.containsKey("COUNT") ? Integer.parseInt(rule.get("COUNT")) : freq < 0 ? 1 : Integer.MAX_VALUE;
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long last = System.currentTimeMillis() + 366L * 24 * 3600 * 1000;
        last = rule.containsKey("UNTIL") ? Math.min(last, utc.parse(rule.get("UNTIL")).getTime()) : last;
        Calendar first = Calendar.getInstance();
        first.setTime(time(event.getString("dtstart")));
        long length = time(event.getString("dtend")).getTime() - first.getTimeInMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int n = 0; found.size() < count; n++) {
            Calendar day = (Calendar) first.clone();
            day.add(new int[]{Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR}[Math.max(freq, 0)], n);
            if (day.getTimeInMillis() > last) {
                break;
            }
            if (freq < 2 || day.get(Calendar.DAY_OF_MONTH) == first.get(Calendar.DAY_OF_MONTH)) {
                found.add(view(event).put("dtstart", format.format(day.getTime()))
                        .put("dtend", format.format(new Date(day.getTimeInMillis() + length))));
            }
        }
        return found;
    }

    /** The event as /api/event/raw gives it: every field the app reads, with the owner's name. */
    private static JSONObject view(JSONObject event) throws Exception {
        JSONObject view = new JSONObject(event.toString());
        view.remove("user_id");
        return view.put("user_name", Store.find("users", "id", event.getInt("user_id")).getString("name"));
    }

    private static JSONObject session(StubServer.Request request) throws Exception {
        JSONObject session = Store.find("ed_sessions", "time_md5", request.param("time_md5"));
        return session == null || session.getInt("user_id") != request.user.getInt("id") ? null : session;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** The code drawn as seven-segment digits on a PNG, base64. */
    static String captcha(String code) throws Exception {
        // Segments a..g of each digit 0-9, as bits.
        int[] digits = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] segments = {{2, 0, 8, 2}, {10, 2, 2, 8}, {10, 12, 2, 8}, {2, 20, 8, 2}, {0, 12, 2, 8}, {0, 2, 2, 8}, {2, 10, 8, 2}};
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(new Color(0x1E, 0x3A, 0x8A));
        for (int i = 0; i < code.length(); i++) {
            int bits = digits[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((bits >> s & 1) == 1) {
                    g.fillRect(6 + i * 18 + segments[s][0], 4 + segments[s][1], segments[s][2], segments[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
