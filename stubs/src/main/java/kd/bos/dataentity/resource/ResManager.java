/* Stand-in for the kd.bos platform: localized texts; here every text is the one the code gives. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
