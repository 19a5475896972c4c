/*
 * Stand-in backend: the apps (all apps, a user's apps and their notification switch) and the banners.
 */
package cn.talvevan.ptime.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import static cn.talvevan.ptime.stubserver.StubServer.fail;
import static cn.talvevan.ptime.stubserver.StubServer.ok;

public class Apps {

    static void register() {
        StubServer.route("GET", "/api/app", request -> ok(Store.table("apps")));
        StubServer.route("GET", "/api/app/recommend", request -> ok(Store.table("recommend")));
        StubServer.route("GET", "/api/user/(\\d+)/app", request -> {
            JSONArray result = new JSONArray();
            for (JSONObject mine : Store.where("user_apps", "user_id", request.group(1))) {
                JSONObject app = new JSONObject(Store.find("apps", "id", mine.getInt("app_id")).toString());
                result.put(app.put("is_inform", mine.getInt("is_inform")));
            }
            return ok(result);
        });
        StubServer.route("POST", "/api/user/(\\d+)/app/(\\d+)", request -> {
            if (userApp(request) == null) {
                Store.table("user_apps").put(new JSONObject().put("user_id", request.group(1))
                        .put("app_id", request.group(2)).put("is_inform", 1));
            }
            return ok(null);
        });
        StubServer.route("DELETE", "/api/user/(\\d+)/app/(\\d+)", request -> {
            Store.remove("user_apps", userApp(request));
            return ok(null);
        });
        StubServer.route("PUT", "/api/user/(\\d+)/app/(\\d+)", request -> {
            userApp(request).put("is_inform", request.intParam("is_inform"));
            return ok(null);
        });
    }

    private static JSONObject userApp(StubServer.Request request) {
        for (JSONObject mine : Store.where("user_apps", "user_id", request.group(1))) {
            if (mine.optInt("app_id") == request.group(2)) {
                return mine;
            }
        }
        return null;
    }
}
