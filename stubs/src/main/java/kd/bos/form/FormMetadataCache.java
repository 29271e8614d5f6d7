// Stand-in for the platform's form metadata cache: a list form's config from its metadata file ("f7ListFormId").
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {
    public static FormConfig getListFormConfig(String formId) {
        JSONObject metadata = EntityMetadataCache.getMetadata(formId);
        return metadata == null ? null : new FormConfig(metadata.containsKey("f7ListFormId") ? metadata.getString("f7ListFormId") : "bos_listf7");
    }
}
