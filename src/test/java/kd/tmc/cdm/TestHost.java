package kd.tmc.cdm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Lays rows into a fresh host stand-in and runs requests through its pipelines, as the start does. */
public final class TestHost {
    private TestHost() {
    }

    /** A fresh host: empty store, current user 1. */
    public static Host fresh() {
        return Host.reset();
    }

    /** Field/value pairs as a map; a list of maps is an entry. */
    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Stores a row with an id and field/value pairs; references are ids, entries lists of map(...). */
    public static DynamicObject row(String entity, long id, Object... pairs) {
        Map<String, Object> data = map(pairs);
        data.put("id", id);
        return Scenario.lay(Host.get(), entity, (JSONObject) JSON.toJSON(data));
    }

    public static OperationResult run(String entity, String operation, Object... ids) {
        return run(entity, operation, new HashMap<>(), ids);
    }

    public static OperationResult run(String entity, String operation, Map<String, ?> variables, Object... ids) {
        OperateOption option = OperateOption.create();
        variables.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        return Host.get().operations().execute(entity, operation, ids, option);
    }

    /** Imports rows (maps as the import file gives them) with the options. */
    public static ImportLogger importRows(String entity, Map<String, Object> options, Map<?, ?>... rows) {
        return Host.get().operations().importRows(entity, (JSONArray) JSON.toJSON(List.of(rows)), options);
    }

    public static List<DynamicObject> push(String source, String target, Map<String, String> variables, Object... ids) {
        OperateOption option = OperateOption.create();
        variables.forEach(option::setVariableValue);
        return Host.get().operations().push(source, target, ids, option, true);
    }

    /** Exactly these rows were refused. */
    public static void refused(ImportLogger log, Integer... rows) {
        assertEquals(Set.of(rows), log.getLines().stream().map(l -> Integer.valueOf(l.replaceAll("row (\\d+):.*", "$1")))
                .collect(Collectors.toSet()), log.getLines().toString());
        assertEquals(rows.length, log.getFailed());
    }

    /** The stored row as loaded now, or null. */
    public static DynamicObject load(String entity, Object id) {
        return Host.get().store().get(entity, id);
    }

    public static List<DynamicObject> all(String entity) {
        return Host.get().store().load(entity, null);
    }

    public static List<MessageInfo> sent() {
        return Host.get().messages();
    }
}
