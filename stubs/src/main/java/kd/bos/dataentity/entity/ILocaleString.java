// Stand-in for the platform's multi-language text: a map of language to text with a current-language value.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Map;

public interface ILocaleString extends Map<String, String>, Serializable {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getDefaultItem();
}
