/*
 * Part of the backend stand-in (see StubServer): the server's in-memory state.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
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
}
