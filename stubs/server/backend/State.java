/*
 * Part of the backend stand-in (see StubServer): the server's in-memory state.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class State {
    public static final String BAD_TOKEN = "token信息不合法或者超时，请重新登录";

    /** A registered user. */
    public static class User {
        public final String id;
        public String phone;
        public String password;
        public String token = "";
        public String imId;
        public String imSecret;
        /** What the user has set about themselves (name, avatar, ...), under the app's field names. */
        public final JSONObject profile = new JSONObject();

        User(String id, String phone, String password) {
            this.id = id;
            this.phone = phone;
            this.password = password;
            this.imId = "im" + phone;
            this.imSecret = UUID.randomUUID().toString().replace("-", "");
        }
    }

    final StubServer server;
    public final List<User> users = new ArrayList<>();
    /** Records of one kind each (houses, shares, coupons, ...), in the order they were made. */
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private int lastId;
    private Map<String, String> data;

    State(StubServer server) {
        this.server = server;
    }

    /** Registers a user, as registration does; the caller logs in to get a token. */
    public synchronized User addUser(String phone, String password) {
        User user = new User(String.valueOf(users.size() + 1), phone, password);
        users.add(user);
        return user;
    }

    /** Gives the user a new token, as a login does. */
    public synchronized String newToken(User user) {
        user.token = UUID.randomUUID().toString().replace("-", "");
        return user.token;
    }

    public synchronized User userByPhone(String phone) {
        for (User user : users) {
            if (user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    /** The user holding the request's token; NK for a missing or unknown one. */
    public synchronized User userByToken(String token) throws StubServer.Refusal {
        for (User user : users) {
            if (!token.isEmpty() && user.token.equals(token)) {
                return user;
            }
        }
        throw new StubServer.Refusal(BAD_TOKEN);
    }

    public synchronized List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, key -> new ArrayList<>());
    }

    /** A new id, unique across all records. */
    public synchronized String newId() {
        return String.valueOf(++lastId);
    }

    /** The record of a table whose field has the value, or null. */
    public synchronized JSONObject find(String table, String field, String value) {
        for (JSONObject record : table(table)) {
            if (value.equals(record.optString(field))) {
                return record;
            }
        }
        return null;
    }

    /** Fixed reference data from data.txt beside this class: one "name<TAB>JSON" a line. */
    public synchronized JSONArray data(String name) {
        try {
            if (data == null) {
                data = new HashMap<>();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                        State.class.getResourceAsStream("data.txt"), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        int tab = line.indexOf('\t');
                        if (tab > 0) {
                            data.put(line.substring(0, tab), line.substring(tab + 1));
                        }
                    }
                }
            }
            return new JSONArray(data.get(name));
        } catch (Exception e) {
            throw new IllegalStateException("no data " + name, e);
        }
    }
}
