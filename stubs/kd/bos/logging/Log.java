// Stand-in for the platform's Log: java.util.logging with "{}" placeholders; a trailing Throwable is logged with its stack.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    private void log(Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int argIndex = 0;
        int from = 0;
        for (int at = msg.indexOf("{}"); at >= 0 && argIndex < args.length; at = msg.indexOf("{}", from)) {
            text.append(msg, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        text.append(msg.substring(from));
        Throwable thrown = argIndex < args.length && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        logger.logp(level, logger.getName(), null, text.toString(), thrown);
    }
}
