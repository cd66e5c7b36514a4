// Stand-in for the host platform: a class's logger.
package kd.bos.logging;

import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String message, Object... args) {
        logger.info(args.length == 0 ? message : message + " " + java.util.Arrays.toString(args));
    }
}
