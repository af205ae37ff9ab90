// Stand-in of the host platform: what the plug-ins told the host, line by line, as the run prints it.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

public final class Journal {

    private static final List<String> LINES = new ArrayList<>();

    private Journal() {
    }

    public static synchronized void log(String page, String text) {
        LINES.add("[" + page + "] " + text);
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized int size() {
        return LINES.size();
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
