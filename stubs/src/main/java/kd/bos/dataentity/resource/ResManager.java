// Stand-in for the platform's resource manager: the stand-in has no translations, so each call gives its default text.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String key, String module, Object... args) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String key, String module) {
        return new LocaleString(text);
    }
}
