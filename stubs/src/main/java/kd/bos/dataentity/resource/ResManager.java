// Stand-in of the host platform: user texts. The default text is returned, formatted with its arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String key, String project, Object... args) {
        return format(text, args);
    }

    private static String format(String text, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String result = text.contains("%") ? String.format(text, args) : text;
        return result.contains("{0") ? MessageFormat.format(result.replace("'", "''"), args) : result;
    }
}
