/*
 * Stand-in backend: sign-in, the app's init data, the newest version and its download.
 */
package cn.talvevan.ptime.stubserver;

import org.json.JSONObject;

import static cn.talvevan.ptime.stubserver.StubServer.fail;
import static cn.talvevan.ptime.stubserver.StubServer.ok;

public class Accounts {

    static void register() {
        StubServer.open("POST", "/api/user/login", request -> {
            JSONObject user = Store.find("users", "number", request.param("number"));
            if (user == null || !user.getString("password").equals(request.param("password"))) {
                return fail("账号或密码错误");
            }
            return ok(profile(user).put("token", Store.issueToken(user)));
        });
        StubServer.open("GET", "/api/app/1/end/android/init", request -> ok(Store.table("init").getJSONObject(0)));
        StubServer.Handler newest = request -> ok(Store.table("version").getJSONObject(0));
        StubServer.hosted("GET", "app", "/app/1/end/android/version/newest", newest);
        StubServer.route("GET", "/api/app/1/end/android/version/newest", newest);
        // The download serves a short text body under the package-archive content type, so a
        // downloaded update is not an installable package.
        StubServer.open("GET", "/download/ptime.apk", request -> new StubServer.Response(200,
                "application/vnd.android.package-archive", "stand-in package".getBytes("UTF-8")));
    }

    /** The user as the app reads it, without the password. */
    static JSONObject profile(JSONObject user) throws Exception {
        JSONObject profile = new JSONObject(user.toString());
        profile.remove("password");
        return profile;
    }
}
