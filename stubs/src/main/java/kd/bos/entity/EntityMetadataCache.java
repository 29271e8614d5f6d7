// Stand-in for the platform's metadata cache: reads entity types from metadata/<number>.json on the class path (format in README.md).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Optional<JSONObject>> METADATA = new ConcurrentHashMap<>();
    private static final Map<String, Class<?>> SIMPLE_TYPES = ImmutableMap.of("long", Long.class, "int", Integer.class,
            "decimal", BigDecimal.class, "boolean", Boolean.class, "date", Date.class);

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject json = getMetadata(number);
            if (json == null) {
                throw new IllegalArgumentException("No metadata/" + number + ".json on the class path");
            }
            type = new BasedataEntityType(number);
            fill(type, json);
            TYPES.put(number, type);
        }
        return type;
    }

    /** The whole metadata file (also its "controls"), or null when there is none; read once per number. */
    public static JSONObject getMetadata(String number) {
        return METADATA.computeIfAbsent(number, EntityMetadataCache::readMetadata).orElse(null);
    }

    private static Optional<JSONObject> readMetadata(String number) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : EntityMetadataCache.class.getClassLoader())
                .getResourceAsStream("metadata/" + number + ".json")) {
            return in == null ? Optional.empty()
                    : Optional.of(JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(DynamicObjectType type, JSONObject json) {
        String name = type.getName();
        type.setDisplayName(new LocaleString(json.containsKey("displayName") ? json.getString("displayName") : name));
        type.setAlias(json.containsKey("alias") ? json.getString("alias") : "t_" + name);
        DynamicSimpleProperty id = new DynamicSimpleProperty("id", Long.class);
        id.setAlias("fid");
        type.registerProperty(id);
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                type.registerProperty(createProperty(key, fields.getJSONObject(key)));
            }
        }
    }

    private static DynamicProperty createProperty(String name, JSONObject f) {
        String kind = f.getString("type");
        int maxLength = f.containsKey("maxLength") ? f.getIntValue("maxLength") : 255;
        DynamicProperty p;
        switch (kind) {
            case "text":
            case "combo":
                p = new TextProp(name, maxLength);
                break;
            case "locale":
                p = new MuliLangTextProp(name, maxLength);
                break;
            case "basedata":
                p = ref(name, f.getString("ref"));
                break;
            case "mulbasedata":
                DynamicObjectType row = new DynamicObjectType(name);
                fill(row, new JSONObject());
                row.registerProperty(ref("fbasedataid", f.getString("ref")));
                p = new MulBasedataProp(name, row, f.getString("ref"));
                break;
            case "entry":
                DynamicObjectType item = new DynamicObjectType(name);
                fill(item, f);
                p = new EntryProp(name, item);
                break;
            default:
                if (!SIMPLE_TYPES.containsKey(kind)) {
                    throw new IllegalArgumentException("Unknown field type \"" + kind + "\" of field " + name);
                }
                p = new DynamicSimpleProperty(name, SIMPLE_TYPES.get(kind));
        }
        p.setDisplayName(new LocaleString(f.containsKey("displayName") ? f.getString("displayName") : name));
        p.setDbIgnore(f.getBooleanValue("dbIgnore"));
        p.setDefaultValue(f.get("default"));
        p.setAlias(f.containsKey("alias") ? f.getString("alias") : p.isDbIgnore() ? "" : "f" + name);
        return p;
    }

    private static BasedataProp ref(String name, String baseEntityId) {
        BasedataProp p = new BasedataProp();
        p.setName(name);
        p.setBaseEntityId(baseEntityId);
        return p;
    }
}
