// Stand-in of the host platform: a logger (to standard error).
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message);

    void error(String message, Throwable e);

    /** A message with "{}" placeholders filled from the arguments in order. */
    default void info(String format, Object... args) {
        StringBuilder b = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            b.append(format, from, at).append(arg);
            from = at + 2;
        }
        info(b.append(format.substring(from)).toString());
    }

    /** A warning, with "{}" placeholders filled as info does. */
    default void warn(String format, Object... args) {
        info("WARN " + format, args);
    }

    default void error(Throwable e) {
        error(String.valueOf(e.getMessage()), e);
    }
}
