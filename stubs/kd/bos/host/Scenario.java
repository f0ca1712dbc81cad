// Stand-in for the host platform: lays a scenario (rows, parameters, cache, user) into the host,
// runs its one request (operation, import or push) and reports the outcome.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class Scenario {
    /** Lays the scenario's state into a fresh host. */
    public static Host load(JSONObject scenario) {
        Host host = Host.reset();
        if (scenario.containsKey("user")) {
            host.setUserId(scenario.getLongValue("user"));
        }
        JSONObject rows = scenario.getJSONObject("rows");
        if (rows != null) {
            for (String entity : rows.keySet()) {
                JSONArray list = rows.getJSONArray(entity);
                for (int i = 0; i < list.size(); i++) {
                    lay(host, entity, list.getJSONObject(i));
                }
            }
        }
        JSONObject parameters = scenario.getJSONObject("parameters");
        if (parameters != null) {
            parameters.forEach((org, values) -> host.parameters(Long.valueOf(org)).putAll((Map<String, Object>) values));
        }
        JSONObject cache = scenario.getJSONObject("cache");
        if (cache != null) {
            cache.forEach((region, values) -> host.cache(region).putAll((Map<String, Object>) values));
        }
        return host;
    }

    /** Stores one row given as JSON, keeping its id. */
    public static DynamicObject lay(Host host, String entity, JSONObject data) {
        DynamicObject row = host.store().newObject(entity);
        fill(host, row, entity, "", data);
        host.store().put(entity, row);
        return row;
    }

    /** Runs the request and returns what came of it, with the rows of the entities it changed. */
    public static JSONObject run(Host host, JSONObject request) {
        Map<String, String> before = snapshot(host);
        OperateOption option = OperateOption.create();
        JSONObject variables = request.getJSONObject("variables");
        if (variables != null) {
            variables.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        JSONObject out = new JSONObject(true);
        Object[] ids = request.containsKey("ids") ? request.getJSONArray("ids").toArray() : new Object[0];
        if (request.containsKey("operation")) {
            OperationResult result = host.operations().execute(request.getString("entity"), request.getString("operation"), ids, option);
            out.put("successIds", result.getSuccessPkIds());
            out.put("messages", result.getMessages());
        } else if (request.containsKey("import")) {
            JSONObject options = request.getJSONObject("options");
            ImportLogger log = host.operations().importRows(request.getString("import"), request.getJSONArray("rows"),
                    options == null ? new JSONObject() : options);
            out.put("importLog", log.getLines());
        } else if (request.containsKey("push")) {
            List<Object> targets = new ArrayList<>();
            host.operations().push(request.getString("push"), request.getString("target"), ids, option, true)
                    .forEach(t -> targets.add(t.getPkValue()));
            out.put("targetIds", targets);
        }
        List<JSONObject> sent = new ArrayList<>();
        for (MessageInfo message : host.messages()) {
            JSONObject m = new JSONObject(true);
            m.put("tag", message.getTag());
            m.put("title", message.getTitle());
            m.put("content", message.getContent());
            m.put("type", message.getType());
            m.put("userIds", message.getUserIds());
            sent.add(m);
        }
        out.put("sent", sent);
        JSONObject changed = new JSONObject(true);
        Map<String, String> after = snapshot(host);
        after.forEach((entity, rows) -> {
            if (!rows.equals(before.get(entity))) {
                changed.put(entity, JSON.parse(rows, Feature.OrderedField));
            }
        });
        out.put("rows", changed);
        return out;
    }

    private static Map<String, String> snapshot(Host host) {
        Map<String, String> tables = new LinkedHashMap<>();
        for (String entity : host.store().entities()) {
            JSONArray rows = new JSONArray();
            host.store().rawTable(entity).values().forEach(row -> rows.add(plain(row)));
            tables.put(entity, rows.toJSONString());
        }
        return tables;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            JSONObject row = new JSONObject(true);
            ((DynamicObject) value).getValues().forEach((k, v) -> row.put(k, plain(v)));
            return row;
        }
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) value).forEach(r -> rows.add(plain(r)));
            return rows;
        }
        if (value instanceof Store.Ref) {
            return ((Store.Ref) value).id;
        }
        return value instanceof Date ? DynamicObject.formatDate((Date) value) : value;
    }

    /**
     * Fills a row from JSON: arrays become entry rows, dates become dates, and a reference given as
     * an object ({"number": …}, {"importprop": "bankaccountnumber", …}) is looked up in the entity
     * the registry names.
     */
    static void fill(Host host, DynamicObject row, String entity, String prefix, JSONObject data) {
        for (String field : data.keySet()) {
            Object value = data.get(field);
            String path = prefix.isEmpty() ? field : prefix + "." + field;
            String refEntity = host.registry().refEntity(entity, path, data);
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(field);
                rows.clear();
                for (Object item : (JSONArray) value) {
                    if (item instanceof JSONObject) {
                        fill(host, rows.addNew(), entity, path, (JSONObject) item);
                    }
                }
            } else if (value instanceof JSONObject && refEntity != null) {
                row.set(field, lookUp(host, refEntity, (JSONObject) value));
            } else if (value instanceof JSONObject) {
                JSONObject text = (JSONObject) value;
                row.set(field, text.containsKey("zh_CN") ? text.getString("zh_CN") : text.toJSONString());
            } else if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
                row.set(field, DynamicObject.toDate(value));
            } else if (value instanceof Integer) {
                row.set(field, ((Integer) value).longValue());
            } else if (value instanceof Number && !(value instanceof Long)) {
                row.set(field, new BigDecimal(value.toString()));
            } else {
                row.set(field, value);
            }
        }
    }

    /** The row found by the field that importprop names, or else by id, number, name or the object's other field. */
    private static Object lookUp(Host host, String entity, JSONObject ref) {
        List<String> keys = new ArrayList<>(List.of("id", "number", "name"));
        keys.addAll(ref.keySet());
        if (ref.get("importprop") != null) {
            keys = List.of(ref.getString("importprop"));
        }
        for (String key : keys) {
            if (ref.get(key) != null) {
                List<DynamicObject> found = host.store().load(entity, new QFilter[]{new QFilter(key, "=", ref.get(key))});
                return found.isEmpty() ? null : found.get(0);
            }
        }
        return null;
    }
}
