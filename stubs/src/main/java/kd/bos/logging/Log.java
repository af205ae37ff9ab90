// Stand-in of the host platform: a logger (to standard error).
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message);

    void error(String message, Throwable e);
}
