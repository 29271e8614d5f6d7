// Stand-in for the platform's entity property contract: name, caption, value type and storage flags.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    boolean isDbIgnore();

    String getAlias();
}
