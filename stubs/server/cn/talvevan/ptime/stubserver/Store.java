/*
 * Stand-in backend's state: the tables of stubs/server/seed/*.json (users, teams, notices, apps, ...) held in
 * memory as JSON rows. What a request creates or changes is what later requests see. Callers hold the class
 * lock (StubServer.dispatch does).
 */
package cn.talvevan.ptime.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {

    private static JSONObject data;
    private static final Map<String, JSONObject> tokens = new HashMap<String, JSONObject>();

    /** Reads the seed files, stubs/server/seed/*.json, each an object of tables. */
    public static synchronized void load() throws Exception {
        data = new JSONObject();
        File[] seeds = new File("stubs/server/seed").listFiles();
        Arrays.sort(seeds);
        for (File seed : seeds) {
            JSONObject tables = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> names = tables.keys(); names.hasNext(); ) {
                String name = names.next();
                data.put(name, tables.get(name));
            }
        }
        tokens.clear();
    }

    /** The rows of a table, created empty when the seed has none. */
    public static synchronized JSONArray table(String name) {
        JSONArray rows = data.optJSONArray(name);
        if (rows == null) {
            rows = new JSONArray();
            try {
                data.put(name, rows);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return rows;
    }

    /** The rows whose key equals the value (compared as text), in table order. */
    public static synchronized List<JSONObject> where(String table, String key, Object value) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (String.valueOf(value).equals(row.opt(key) == null ? null : String.valueOf(row.opt(key)))) {
                found.add(row);
            }
        }
        return found;
    }

    /** The first row whose key equals the value, or null. */
    public static synchronized JSONObject find(String table, String key, Object value) {
        List<JSONObject> found = where(table, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adds a row with the next free id and returns it. */
    public static synchronized JSONObject insert(String table, JSONObject row) throws Exception {
        JSONArray rows = table(table);
        int max = 0;
        for (int i = 0; i < rows.length(); i++) {
            max = Math.max(max, rows.getJSONObject(i).optInt("id"));
        }
        row.put("id", max + 1);
        rows.put(row);
        return row;
    }

    /** Takes the rows whose key equals the value out of the table. */
    public static synchronized void delete(String table, String key, Object value) {
        JSONArray rows = table(table);
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (String.valueOf(value).equals(String.valueOf(rows.optJSONObject(i).opt(key)))) {
                rows.remove(i);
            }
        }
    }

    /** Takes one row (the object itself) out of the table. */
    public static synchronized void remove(String table, JSONObject row) {
        JSONArray rows = table(table);
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.opt(i) == row) {
                rows.remove(i);
            }
        }
    }

    /** A fresh token for the user; older tokens of the user stay valid, as on other devices. */
    public static synchronized String issueToken(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    public static synchronized JSONObject userByToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** The time now as the app's server writes it: yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
