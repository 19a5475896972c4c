/*
 * Stand-in backend: school binding. The school's own accounts (seed/schools.json: students with number, password
 * and name, teachers with number, name and ID number) stand in for the school's systems. Students bind in the app
 * with the code of a picture that /pre issues (Schedules draws it), or on the binding page that LoginSchoolWeb loads,
 * whose script hands the result to the app's JS bridge; teachers bind with number and name. A bind makes the app's
 * user verified.
 */
package cn.talvevan.ptime.stubserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.UUID;

import static cn.talvevan.ptime.stubserver.StubServer.fail;
import static cn.talvevan.ptime.stubserver.StubServer.ok;

public class Schools {

    private static final Random random = new Random();

    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>教务信息绑定</title></head><body>"
            + "<form id=\"bind\"><p>学号 <input name=\"school_id\"></p>"
            + "<p>密码 <input name=\"password\" type=\"password\"></p>"
            + "<p id=\"message\"></p><button type=\"submit\">绑定</button></form>\n"
            + "<script>\n"
            + "document.getElementById('bind').onsubmit = function (event) {\n"
            + "  event.preventDefault();\n"
            + "  var token = new URLSearchParams(location.search).get('token');\n"
            + "  fetch('/bind', {method: 'POST', headers: {ptimeauth: token}, body: new URLSearchParams(new FormData(this))})\n"
            + "    .then(function (response) { return response.json(); })\n"
            + "    .then(function (reply) {\n"
            + "      if (reply.error) { document.getElementById('message').textContent = reply.message; return; }\n"
            + "      window.timepicker.postMessage(JSON.stringify({type: 'Verify', content: {result: 1, info: reply.result}}));\n"
            + "    });\n"
            + "};\n"
            + "</script></body></html>";

    static void register() {
        // Before a student's bind: a picture of a fresh code and its session (teachers get none).
        StubServer.route("GET", "/api/user/ysu/pre", request -> {
            JSONObject result = new JSONObject().put("exist", request.user.optInt("is_verified"));
            if (!request.param("user_type").equals("TEA")) {
                String code = String.format("%04d", random.nextInt(10000));
                String session = UUID.randomUUID().toString();
                Store.insert("school_sessions", new JSONObject().put("session_id", session).put("code", code));
                result.put("pic_data", "data:image/png;base64," + Schedules.captcha(code));
                result.put("session_id", session);
            }
            return ok(result);
        });
        // A student's bind: the picture's code (good once), then number and password.
        StubServer.route("POST", "/api/user/(\\d+)/ysu/verify", request -> {
            JSONObject session = Store.find("school_sessions", "session_id", request.param("session_id"));
            Store.delete("school_sessions", "session_id", request.param("session_id"));
            if (session == null || !session.getString("code").equals(request.param("vcode"))) {
                return fail("验证码错误");
            }
            JSONObject account = account("student", request.param("school_id"));
            if (account == null || !account.getString("password").equals(request.param("password"))) {
                return fail("学号或密码错误");
            }
            return bind(request, account);
        });
        // A teacher's bind: number and name, and the ID number when one is given.
        StubServer.route("POST", "/api/user/(\\d+)/ysu/teacher/verify", request -> {
            JSONObject account = account("teacher", request.param("school_id"));
            if (account == null || !account.getString("name").equals(request.param("name"))
                    || (request.param("id_num").length() > 0 && !account.getString("id_num").equals(request.param("id_num")))) {
                return fail("工号、姓名或身份证号错误");
            }
            return bind(request, account);
        });
        // The binding page that LoginSchoolWeb loads (?user_id=&token=), and the bind its form sends.
        StubServer.open("GET", "/bind", request -> new StubServer.Response(200, "text/html; charset=utf-8",
                PAGE.getBytes(StandardCharsets.UTF_8)));
        StubServer.route("POST", "/bind", request -> {
            JSONObject account = account("student", request.param("school_id"));
            if (account == null || !account.getString("password").equals(request.param("password"))) {
                return fail("学号或密码错误");
            }
            return bind(request, account);
        });
    }

    private static JSONObject account(String type, String schoolId) {
        for (JSONObject account : Store.where("school_accounts", "school_id", schoolId)) {
            if (account.optString("type").equals(type)) {
                return account;
            }
        }
        return null;
    }

    /** Makes the signed-in user verified as the school account; answers the account as the app reads it. */
    private static JSONObject bind(StubServer.Request request, JSONObject account) throws Exception {
        request.user.put("is_verified", 1).put("school_id", account.getString("school_id"))
                .put("name", account.getString("name"));
        return ok(new JSONObject().put("school_id", account.getString("school_id")).put("name", account.getString("name"))
                .put("sex", account.getInt("sex")).put("phone", account.getString("phone"))
                .put("email", account.getString("email")));
    }
}
