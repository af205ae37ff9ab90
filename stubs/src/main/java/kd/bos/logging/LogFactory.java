// Stand-in of the host platform: gives loggers.
package kd.bos.logging;

/**
 * Each logger prints to standard error, tagged with its level and the class's simple name, instead
 * of going through the platform's logging.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + name + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable e) {
                System.err.println("ERROR " + name + ": " + message + ": " + e);
            }
        };
    }
}
