/*
 * Stand-in backend: school binding. The school's own accounts (seed/schools.json: students with number, password
 * and name, teachers with number, name and ID number) stand in for the school's systems. Students bind in the app
 * with the code of a picture that /pre issues (a PNG drawn here), or on the binding page that LoginSchoolWeb loads,
 * whose script hands the result to the app's JS bridge; teachers bind with number and name. A bind makes the app's
 * user verified.
 */
package cn.talvevan.ptime.stubserver;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import static cn.talvevan.ptime.stubserver.StubServer.fail;
import static cn.talvevan.ptime.stubserver.StubServer.ok;

public class Schools {

    private static final Random random = new Random();

    /** The digits 0-9 in 3x5 cells, row by row, for the code picture (no fonts needed). */
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"};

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
                result.put("pic_data", "data:image/png;base64," + Base64.getEncoder().encodeToString(picture(code)));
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
            return bind(request, request.group(1), account);
        });
        // A teacher's bind: number and name, and the ID number when one is given.
        StubServer.route("POST", "/api/user/(\\d+)/ysu/teacher/verify", request -> {
            JSONObject account = account("teacher", request.param("school_id"));
            if (account == null || !account.getString("name").equals(request.param("name"))
                    || (request.param("id_num").length() > 0 && !account.getString("id_num").equals(request.param("id_num")))) {
                return fail("工号、姓名或身份证号错误");
            }
            return bind(request, request.group(1), account);
        });
        // The binding page that LoginSchoolWeb loads (?user_id=&token=), and the bind its form sends.
        StubServer.open("GET", "/bind", request -> new StubServer.Response(200, "text/html; charset=utf-8",
                PAGE.getBytes(StandardCharsets.UTF_8)));
        StubServer.route("POST", "/bind", request -> {
            JSONObject account = account("student", request.param("school_id"));
            if (account == null || !account.getString("password").equals(request.param("password"))) {
                return fail("学号或密码错误");
            }
            return bind(request, request.user.getInt("id"), account);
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
    private static JSONObject bind(StubServer.Request request, int userId, JSONObject account) throws Exception {
        if (userId != request.user.getInt("id")) {
            return fail("无权操作");
        }
        request.user.put("is_verified", 1).put("school_id", account.getString("school_id"))
                .put("name", account.getString("name"));
        return ok(new JSONObject().put("school_id", account.getString("school_id")).put("name", account.getString("name"))
                .put("sex", account.getInt("sex")).put("phone", account.getString("phone"))
                .put("email", account.getString("email")));
    }

    /** A PNG of the code: dark digits drawn cell by cell on a light ground. */
    private static byte[] picture(String code) throws Exception {
        int cell = 6;
        BufferedImage image = new BufferedImage(code.length() * 4 * cell + cell, 7 * cell, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xF2F2F2));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(new Color(0x333333));
        for (int i = 0; i < code.length(); i++) {
            String shape = DIGITS[code.charAt(i) - '0'];
            for (int k = 0; k < 15; k++) {
                if (shape.charAt(k) == '1') {
                    graphics.fillRect(cell + (i * 4 + k % 3) * cell, cell + k / 3 * cell, cell, cell);
                }
            }
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
