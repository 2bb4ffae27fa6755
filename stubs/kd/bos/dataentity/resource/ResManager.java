// Stand-in for the platform's ResManager: returns the given text (no translations), formatted only when arguments are passed.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resKey, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
