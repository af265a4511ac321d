/*
 * Part of the backend stand-in (see StubServer): the actions of the app's start.
 */
package backend;

import java.awt.Color;

class StartActions {
    static void register(final StubServer server) {
        final State state = server.state;

        server.on("doGetWelcomePic", req -> server.placeholderPicture("welcome", new Color(0x6D, 0x41, 0xF5)));

        server.on("doCheckImInfo", req -> {
            for (State.User user : state.users) {
                if (user.imId.equals(req.get("IMId")) && user.imSecret.equals(req.get("IMSecret"))) {
                    return "";
                }
            }
            throw new StubServer.Refusal("IM信息错误");
        });
    }
}
