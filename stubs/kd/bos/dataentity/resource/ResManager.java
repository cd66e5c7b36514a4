// Stand-in for the host platform: resource texts; gives the text itself, formatted with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The resource id and project are ignored in this stub, while the platform looks up the text
     * translated for the current language.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
