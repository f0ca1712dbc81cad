// Stand-in for the host platform: the operation, push and import pipelines, run as the host runs them.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;

public class Operations {
    /** The bill status each standard operation starts from; a bill in another status is refused. */
    private static final Map<String, String> REQUIRED_STATUS = Map.of("submit", "A", "unsubmit", "B", "audit", "B", "unaudit", "C");

    private final Host host;

    Operations(Host host) {
        this.host = host;
    }

    /** Runs an operation on stored bills: plug-in events, validators, the standard effect. */
    public OperationResult execute(String entity, String operationKey, Object[] ids, OperateOption option) {
        Map<String, Object> meta = host.registry().operation(entity, operationKey);
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        String required = REQUIRED_STATUS.get(operationKey);
        for (Object id : ids) {
            DynamicObject bill = host.store().get(entity, id);
            if (bill == null) {
                result.getMessages().add(id + ": no such bill");
            } else if (required != null && !required.equals(bill.getString("billstatus"))) {
                result.getMessages().add(bill.getString("billno") + ": " + operationKey + " takes only bills in status "
                        + required + ", not " + bill.getString("billstatus"));
            } else {
                bills.add(bill);
            }
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object name : list(meta.get("plugins"))) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) instantiate(name.toString());
            plugin.initialize(option, result);
            plugins.add(plugin);
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            // The field keys a plug-in adds in this event are discarded and every bill keeps all
            // its stored fields, whereas on the platform a field that is not listed there can be
            // missing from the bills that the later events receive.
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.onAddValidators(validatorArgs);
        }
        for (Object name : list(meta.get("validators"))) {
            validatorArgs.addValidator((AbstractValidator) instantiate(name.toString()));
        }
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.size()];
            for (int i = 0; i < extended.length; i++) {
                extended[i] = new ExtendedDataEntity(bills.get(i));
            }
            validator.initialize(extended);
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> error : validator.getErrors().entrySet()) {
                bills.remove(error.getKey().getDataEntity());
                result.getMessages().addAll(error.getValue());
            }
        }
        DynamicObject[] passed = bills.toArray(new DynamicObject[0]);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(passed));
        }
        Map<String, Map<Object, DynamicObject>> before = host.store().snapshot();
        try {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(passed));
            }
            standardEffect(entity, operationKey, meta, passed, option, result);
        } catch (RuntimeException e) {
            // The transaction fails whole: what it wrote is rolled back and no bill succeeds.
            host.store().restore(before);
            result.getSuccessPkIds().clear();
            result.getMessages().add(String.valueOf(e.getMessage()));
            return result;
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(passed));
        }
        return result;
    }

    private void standardEffect(String entity, String operationKey, Map<String, Object> meta, DynamicObject[] bills,
                                OperateOption option, OperationResult result) {
        String status = null;
        switch (operationKey) {
            case "submit": status = "B"; break;
            case "unsubmit": case "unaudit": status = "A"; break;
            case "audit": status = "C"; break;
            default: break;
        }
        for (DynamicObject bill : bills) {
            if (result.getFailedPkIds().contains(bill.getPkValue())) {
                continue;
            }
            if ("delete".equals(operationKey)) {
                host.store().delete(entity, bill.getPkValue());
            } else if (meta.get("push") != null) {
                push(entity, meta.get("push").toString(), new Object[]{bill.getPkValue()}, option, true);
            } else if (status != null || "save".equals(operationKey)) {
                if (status != null) {
                    bill.set("billstatus", status);
                }
                host.store().save(bill);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
    }

    /** Pushes source bills to new target bills; with save, the targets are stored. */
    public List<DynamicObject> push(String source, String target, Object[] ids, OperateOption option, boolean save) {
        JSONObject convert = host.registry().convert(source, target);
        JSONObject mapping = convert.getJSONObject("mapping");
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject src = host.store().get(source, id);
            if (src == null) {
                continue;
            }
            DynamicObject tgt = host.store().newObject(target);
            if (mapping != null) {
                for (String field : mapping.keySet()) {
                    List<Object> found = QFilter.values(src, mapping.getString(field));
                    Object value = found.isEmpty() ? null : found.get(0);
                    int dot = field.indexOf('.');
                    if (dot > 0) {
                        // entry.field: the target's entry gets one row from the source
                        DynamicObjectCollection rows = tgt.getDynamicObjectCollection(field.substring(0, dot));
                        (rows.isEmpty() ? rows.addNew() : rows.get(0)).set(field.substring(dot + 1), value);
                    } else {
                        tgt.set(field, value);
                    }
                }
            }
            ExtendedDataEntity extended = new ExtendedDataEntity(tgt);
            extended.setValue("ConvertSource", new ArrayList<>(List.of(src)));
            set.add(extended);
            targets.add(tgt);
        }
        Map<String, DynamicProperty> fields = new HashMap<>();
        fields.put("id", new DynamicProperty("id"));
        for (Object name : list(convert.get("plugins"))) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) instantiate(name.toString());
            plugin.initialize(EntityMetadataCache.getDataEntityType(target), option);
            plugin.afterFieldMapping(new AfterFieldMappingEventArgs(set, fields));
        }
        if (save) {
            targets.forEach(host.store()::save);
        }
        return targets;
    }

    /** Imports rows: the plug-in checks them in beforeSave, the rows left are saved. */
    public ImportLogger importRows(String entity, JSONArray rows, Map<String, Object> options) {
        BatchImportPlugin plugin = (BatchImportPlugin) instantiate(host.registry().importPlugin(entity));
        Map<String, Object> option = new HashMap<>(options);
        option.putIfAbsent("importtype", plugin.getDefaultImportType());
        option.putIfAbsent("KeyFields", plugin.getDefaultKeyFields());
        plugin.setContext(RequestContext.get(), new ImportContext(option), new ArrayList<>());
        List<ImportBillData> billdatas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            row.putIfAbsent("rowNum", String.valueOf(i + 1));
            billdatas.add(new ImportBillData(row, i + 1));
        }
        ImportLogger logger = new ImportLogger();
        BatchImportPlugin.beforeSave(plugin, billdatas, logger);
        List<Map<String, Object>> results = new ArrayList<>();
        for (ImportBillData row : billdatas) {
            DynamicObject bill = toBill(entity, row.getData(), String.valueOf(option.get("importtype")),
                    String.valueOf(option.get("KeyFields")));
            host.store().save(bill);
            Map<String, Object> saved = new LinkedHashMap<>();
            saved.put("id", bill.getPkValue());
            saved.put("success", Boolean.TRUE);
            saved.put("index", row.getStartIndex());
            results.add(saved);
        }
        BatchImportPlugin.afterSave(plugin, results, logger);
        return logger;
    }

    /** The stored bill an imported row makes: a new one, or for override the one its key fields match. */
    private DynamicObject toBill(String entity, JSONObject data, String importType, String keyFields) {
        DynamicObject bill = null;
        if (!"new".equals(importType) && !keyFields.isEmpty()) {
            List<QFilter> filters = new ArrayList<>();
            for (String key : keyFields.split(",")) {
                Object value = data.get(key.trim());
                if (!key.trim().isEmpty()) {
                    filters.add(new QFilter(key.trim() + (value instanceof Map ? ".number" : ""), "=",
                            value instanceof Map ? ((Map<?, ?>) value).get("number") : value));
                }
            }
            List<DynamicObject> found = host.store().load(entity, filters.toArray(new QFilter[0]));
            bill = found.isEmpty() ? null : found.get(0);
        }
        if (bill == null) {
            bill = host.store().newObject(entity);
        }
        JSONObject fields = (JSONObject) data.clone();
        fields.remove("rowNum");
        Scenario.fill(host, bill, entity, "", fields);
        return bill;
    }

    static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : new ArrayList<>();
    }

    static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot start plug-in " + className, e);
        }
    }
}
