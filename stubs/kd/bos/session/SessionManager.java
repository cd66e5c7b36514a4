// Stand-in for the host platform: attributes kept per session id.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

public class SessionManager {

    private static final Map<String, Map<String, String>> SESSIONS = new HashMap<>();

    /**
     * Nothing in this stub fills SESSIONS, so this always gives null; the platform returns the
     * attribute stored in the session.
     */
    public static synchronized String getAttributeFromSession(String sessionId, String key) {
        Map<String, String> attributes = SESSIONS.get(sessionId);
        return attributes == null ? null : attributes.get(key);
    }
}
