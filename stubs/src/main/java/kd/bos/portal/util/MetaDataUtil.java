// Stand-in for the platform's metadata utility: whether a form's metadata is present.
package kd.bos.portal.util;

import kd.bos.entity.EntityMetadataCache;

public class MetaDataUtil {

    public boolean checkNumber(String number) {
        return EntityMetadataCache.getMetadata(number) != null;
    }
}
