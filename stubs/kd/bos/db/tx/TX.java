// Stand-in for the host platform: opens transaction scopes (see TXHandle).
package kd.bos.db.tx;

public class TX {

    /**
     * Both methods ignore any running transaction in this stub; in the platform, required joins
     * one and requiresNew always starts its own.
     */
    public static TXHandle required(String name) {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
