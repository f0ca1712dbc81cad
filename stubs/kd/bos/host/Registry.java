// Stand-in for the host platform: the host's metadata, read from host-registry.json
// (which plug-ins serve which entity and operation, imports, pushes, and reference fields).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Registry {
    private final JSONObject root;

    public Registry(JSONObject root) {
        this.root = root;
    }

    public static Registry fromResource(String name) {
        try (InputStream in = Registry.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("missing registry: " + name);
            }
            return new Registry(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject section(String name) {
        JSONObject section = root.getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    /** The operation's entry: plugins, permission, push; empty for an operation with none. */
    public Map<String, Object> operation(String entity, String operationKey) {
        JSONObject ops = section("operations").getJSONObject(entity);
        JSONObject op = ops == null ? null : ops.getJSONObject(operationKey);
        return op == null ? new HashMap<>() : op;
    }

    public String importPlugin(String entity) {
        return section("imports").getString(entity);
    }

    /** The push from source to target: plugins and the field mapping (target field: source field). */
    public JSONObject convert(String source, String target) {
        JSONObject byTarget = section("converts").getJSONObject(source);
        JSONObject convert = byTarget == null ? null : byTarget.getJSONObject(target);
        if (convert == null) {
            throw new IllegalStateException("no push from " + source + " to " + target);
        }
        return convert;
    }

    /** The stored tables behind an entity: a view names several, any other entity is its own table. */
    public List<String> tables(String entity) {
        JSONArray view = section("views").getJSONArray(entity);
        return view == null ? List.of(entity) : view.toJavaList(String.class);
    }

    /** The values a new row of the entity starts with. */
    public JSONObject defaults(String entity) {
        JSONObject defaults = section("defaults").getJSONObject(entity);
        return defaults == null ? new JSONObject() : defaults;
    }

    /**
     * The entity a field of the row refers to; entry fields are named entry.field. A registry value
     * "@typefield" takes the entity from the row's typefield ("" when the row names none).
     */
    public String refEntity(String entity, String path, Map<String, Object> row) {
        JSONObject refs = section("refs").getJSONObject(entity);
        String ref = refs == null ? null : refs.getString(path);
        if (ref != null && ref.startsWith("@")) {
            Object type = row.get(ref.substring(1));
            return type == null ? "" : type.toString();
        }
        return ref;
    }
}
