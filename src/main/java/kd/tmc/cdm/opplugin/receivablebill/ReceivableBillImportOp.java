/*
 * Validates and normalizes imported spreadsheet rows for registered receivable draft bills before
 * the framework saves them, and removes failing rows from the batch with a logged message.
 * beforeSave reads the importtype option and sends the batch down an add path, an update path, or
 * a mixed path that first splits rows by whether the chosen key fields already match a stored
 * cdm_receivablebill. Per-row checks look up bank, company, counterparty and bill type references
 * by number, falling back to name, and write the stored values back into the row. They also derive
 * the sub-bill package amounts and ranges. New and changed draft numbers are then checked for
 * duplicates against other rows and against registered bills in the database. The companyId field
 * carries the current row's company from setReceivernameByCompany to the later counterparty
 * permission checks, so those calls must keep that order.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 功能描述：应收票据已登记导入类
 */

public class ReceivableBillImportOp extends BatchImportPlugin {
    private static Log LOGGERTOOL = LogFactory.getLog(ReceivableBillImportOp.class);
    /**
     * Values of the importtype option compared in dealData: NEW selects the add path and OVERRIDE
     * the update path.
     */
    private static final String NEW = "new";
    private static final String OVERRIDE = "override";
    private static final String OVERRIDE_NEW = "overridenew";
    /**
     * Returned by getBatchImportSize as the number of rows handled together in one billdatas list.
     */
    private static final int MAX_IMPORT_SIZE = 10000000;
    /**
     * Option keys read from the import context: importtype picks the path, and KeyFields holds the
     * comma-separated field names used to match stored bills.
     */
    private static final String IMPORT_TYPE = "importtype";
    private static final String KEY_FIELDS = "KeyFields";
    /**
     * Company id of the row being checked. setReceivernameByCompany resets it to -1 and sets it
     * per row. setBaseDataAndText and setBaseDataByText read it for their permission checks, so it
     * is only valid for the row currently being processed.
     */
    private Long companyId;

    /**
     * Duplicate detection inside the file only compares rows in the same billdatas list, so this
     * size bounds which rows checkImportRepeatDraftBillNo can compare with each other.
     */
    protected int getBatchImportSize() {
        return MAX_IMPORT_SIZE;
    }

    /**
     * Runs the base class step first, then works on that same billdatas list. Every row the checks
     * below remove from it is left out of what the framework saves from this batch.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        LOGGERTOOL.info("super.beforeSave >>> start...");
        super.beforeSave(billdatas, logger);
        LOGGERTOOL.info("super.beforeSave >>> end...");
        // The options come from the import context and carry the chosen import type and the key
        // fields.
        Map<String, Object> options = this.ctx.getOption();
        dealData(billdatas, logger, options);
        LOGGERTOOL.info("beforeSave >>> end...");
    }

    /**
     * An empty batch is left alone. importType is compared through String.valueOf, so a missing
     * option becomes the text null and falls to handleUpdateAddData, as the overridenew value and
     * any other value do. keyFields is passed through unchanged to the paths that match stored
     * bills.
     */
    private void dealData(List<ImportBillData> billdatas, ImportLogger logger, Map<String, Object> options) {
        Object importType = options.get(IMPORT_TYPE);
        Object keyFields = options.get(KEY_FIELDS);
        LOGGERTOOL.info("dealData >>> importType is:" + importType + ",billdatas.size is:" + billdatas.size());
        if (EmptyUtil.isNoEmpty(billdatas)) {
            if (NEW.equals(String.valueOf(importType))) {
                handleAddData(billdatas, logger);
                LOGGERTOOL.info("handleAddData >>> end...");
            } else if (OVERRIDE.equals(String.valueOf(importType))) {
                handleUpdateData(billdatas, logger, keyFields);
                LOGGERTOOL.info("handleUpdateData >>> end...");
            } else {
                handleUpdateAddData(billdatas, logger, keyFields);
                LOGGERTOOL.info("handleUpdateAddData >>> end...");
            }
        }
    }

    /**
     * 逻辑处理： 导入类型=新增
     *
     * @param billdatas
     * @param logger
     * @return
     */
    private List<ImportBillData> handleAddData(List<ImportBillData> billdatas, ImportLogger logger) {
        // checkParams removes failing rows from billdatas in place and returns that same list, so
        // each later step keeps narrowing the caller's list. When called from handleUpdateAddData,
        // that list is needAddDataList rather than the framework batch. The bill type map is built
        // once from the surviving rows, so checkImportRepeatDraftBillNo can compare every pair of
        // rows without a query per pair.
        LOGGERTOOL.info("handleAddData >>> checkParams start...");
        List<ImportBillData> checkedBillDatas = checkParams(billdatas, logger);
        // 查询一次相关票据类型
        List<ImportBillData> billBatchQueryList = new ArrayList<>(checkedBillDatas.size());
        billBatchQueryList.addAll(checkedBillDatas);
        Map<String, DynamicObject> numberBillTypeMap = queryBatchBillTypeByNumber(billBatchQueryList);
        LOGGERTOOL.info("handleAddData >>> checkImportRepeatDraftBillNo start...");
        // The returned list is the same object, now without rows that repeat an earlier row in the
        // file.
        checkedBillDatas = checkImportRepeatDraftBillNo(checkedBillDatas, logger, numberBillTypeMap);
        LOGGERTOOL.info("handleAddData >>> checkDBRepeatDraftBillNo start...");
        // 应收
        checkDBRepeatDraftBillNo(checkedBillDatas, logger);
        return checkedBillDatas;
    }

    /**
     * 逻辑处理： 导入类型=变更
     *
     * @param billdatas
     * @param logger
     * @return
     */

    private List<ImportBillData> handleUpdateData(List<ImportBillData> billdatas, ImportLogger logger, Object keyFields) {
        // checkedBillDatas is the same object as billdatas. checkUpdateParams and
        // getNeedCheckRepeatData each remove rows that throw, and only rows whose draft number
        // changes go on to the database duplicate check.
        LOGGERTOOL.info("handleUpdateData >>> checkUpdateParams start...");
        List<ImportBillData> checkedBillDatas = checkUpdateParams(billdatas, logger);
        LOGGERTOOL.info("handleUpdateData >>> getNeedCheckRepeatData start...");
        List<ImportBillData> needCheckRepeatList = getNeedCheckRepeatData(checkedBillDatas, logger, keyFields);
        LOGGERTOOL.info("handleUpdateData >>> checkDBRepeatDraftBillNo start...");
        // checkDBRepeatDraftBillNo removes failures only from needCheckRepeatList, so the repeat
        // rows it returns must be removed from checkedBillDatas explicitly on the next step.
        List<ImportBillData> repeatDataList = checkDBRepeatDraftBillNo(needCheckRepeatList, logger);
        LOGGERTOOL.info("handleUpdateData >>> removeErrorData start...");
        removeErrorData(checkedBillDatas, repeatDataList);
        return checkedBillDatas;
    }

    /**
     * 逻辑处理： 导入类型=变更-新增
     *
     * @param billdatas
     * @param logger
     */
    private void handleUpdateAddData(List<ImportBillData> billdatas, ImportLogger logger, Object keyFields) {
        // Each row is classified by querying cdm_receivablebill with the key fields: any match
        // means update, none means add. The two sublists are new lists, so failures removed from
        // them never touch billdatas directly. Instead, the survivors of both paths are gathered,
        // and every other row is removed from billdatas at the end. Example: with rows A, B and C,
        // where only A matches a stored bill, if C then fails in handleAddData the survivors are A
        // and B, errorDataList becomes [C], and C is removed from billdatas.
        List<ImportBillData> needUpdateDataList = new ArrayList<>(billdatas.size());
        List<ImportBillData> needAddDataList = new ArrayList<>(billdatas.size());
        List<ImportBillData> errorDataList = new ArrayList<>(billdatas.size());
        // 按唯一字段区分需要更新和新增的数据
        for (ImportBillData rowData : billdatas) {
            JSONObject data = rowData.getData();
            DynamicObject[] receivablebills;
            try {
                receivablebills = queryBillsByKeyFields(data, keyFields);
            } catch (Exception exc) {
                // A key field that cannot be parsed fails only its own row, which then joins
                // neither list and is removed below.
                logger.log(rowData.getStartIndex(), StringUtils.isEmpty(exc.getMessage()) ? exc.toString() : exc.getMessage()).fail();
                continue;
            }
            // Any number of matching stored bills counts as an update; the count is not checked
            // here.
            if (!EmptyUtil.isEmpty(receivablebills)) {
                needUpdateDataList.add(rowData);
            } else {
                needAddDataList.add(rowData);
            }
        }
        // 更新
        List<ImportBillData> updatedResultList = handleUpdateData(needUpdateDataList, logger, keyFields);
        // 新增
        List<ImportBillData> addedResultList = handleAddData(needAddDataList, logger);

        // From here updatedResultList holds every row that passed either path.
        updatedResultList.addAll(addedResultList);
        // 需要删除的错误数据
        errorDataList.addAll(billdatas);
        // errorDataList ends as every row of billdatas that did not pass, including rows rejected
        // during classification.
        errorDataList.removeAll(updatedResultList);
        // 删除错误数据
        removeErrorData(billdatas, errorDataList);
    }

    /**
     * 根据已勾选的唯一字段，查询数据库对应的字段值
     *
     * @param data
     * @param keyFields
     * @return
     */
    private DynamicObject[] queryBillsByKeyFields(JSONObject data, Object keyFields) {
        // Builds one equality filter per key field from the row's imported value, choosing the
        // comparison by the value's runtime type, and passes all filters together so that every
        // key field must match. Empty names in the comma-separated list are dropped. Example:
        // KeyFields draftbillno,company with a draftbillno text and company {number: C01} yields
        // draftbillno = that text and company.number = C01. A field whose value is null or of
        // another type adds no filter.
        List<String> uniqueKeyFields = new ArrayList<>(8);
        if (!EmptyUtil.isEmpty(keyFields)) {
            String fieldStrs = String.valueOf(keyFields);
            String[] fields = fieldStrs.split(",");
            uniqueKeyFields = Arrays.asList(fields).stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        }
        // 动态生成查询条件
        List<QFilter> filters = new ArrayList<>(uniqueKeyFields.size());
        for (String field : uniqueKeyFields) {
            Object fieldObject = data.get(field);
            // The JSONObject test has to come before the Map test: fastjson's JSONObject
            // implements Map, so base-data references would otherwise land in the description
            // branch and be skipped.
            if (fieldObject instanceof JSONObject) {
                Map<String, Object> fieldMap = (Map<String, Object>) fieldObject;
                // 数据字典的字段，需要拼接子节点编码
                filters.add(new QFilter(field + ".number", "=", fieldMap.get("number")));
            } else if (fieldObject instanceof String) {
                // amount is compared as a BigDecimal, and any field whose name contains date is
                // parsed as yyyy-MM-dd. A value that cannot be parsed throws, and the callers turn
                // that into a failure of this row only.
                if (StringUtils.equals("amount", field)) {
                    filters.add(new QFilter(field, "=", new BigDecimal(String.valueOf(fieldObject))));
                } else if (StringUtils.contains(field, "date")) {
                    Date fieldDate = DateUtils.stringToDate(String.valueOf(fieldObject), "yyyy-MM-dd");
                    filters.add(new QFilter(field, "=", fieldDate));
                } else {
                    String fieldStr = String.valueOf(fieldObject);
                    filters.add(new QFilter(field, "=", fieldStr));
                }
                // description 字段是多语言文本，需要单独处理
            } else if (fieldObject instanceof Map) {
                // A Map value for any field other than description adds no filter.
                if (StringUtils.equals("description", field)) {
                    Map<String, Object> fieldMap = (Map<String, Object>) fieldObject;
                    // 后期可加语言环境判断
                    filters.add(new QFilter(field, "=", fieldMap.get("zh_CN")));
                }
            } else if (fieldObject instanceof Integer || fieldObject instanceof Double || fieldObject instanceof BigDecimal) {
                // Numeric JSON values are passed to the filter as they were parsed.
                filters.add(new QFilter(field, "=", fieldObject));
            } else if (fieldObject instanceof Boolean) {
                // Boolean values are compared as 1 or 0.
                Boolean fieldFlag = (Boolean) fieldObject;
                if (fieldFlag) {
                    filters.add(new QFilter(field, "=", 1));
                } else {
                    filters.add(new QFilter(field, "=", 0));
                }
            }
        }

        // Only id and draftbillno are loaded. Callers test whether anything matched, and
        // getNeedCheckRepeatData also reads the first match's draftbillno.
        return BusinessDataServiceHelper.load("cdm_receivablebill"
                , "id,draftbillno", filters.toArray(new QFilter[0]));
    }

    /**
     * Removes each listed row from checkedBillDatas with List.remove(Object). Entries not present
     * are ignored, and each entry removes at most one equal element.
     */
    private void removeErrorData(List<ImportBillData> checkedBillDatas, List<ImportBillData> errorDataList) {
        Iterator<ImportBillData> it = errorDataList.iterator();
        while (it.hasNext()) {
            ImportBillData rowData = it.next();
            checkedBillDatas.remove(rowData);
        }
    }

    /**
     * Runs the add-path checks on each row in a fixed order and stops the row at the first
     * exception. The order matters: checkSplitInfoAndAmount writes issplit before
     * checkDraftBillTypeAndSettlementType reads it, setValueBySysParam sets companyId before the
     * counterparty checks use it, and setAcceptDate looks the bill type up by the number that
     * checkDraftBillTypeAndSettlementType wrote back.
     */
    private List<ImportBillData> checkParams(List<ImportBillData> billdatas, ImportLogger logger) {
        // Expiry-date cache shared by every row of this call, keyed by bill type id and then by
        // issue date, holding the computed expiry date.
        Map<Long, Map<Date, Date>> draftTypeIdAndValidDataMap = new HashMap<>(16);
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                // The drawer bank is resolved first. Its stored number is what the in-file and
                // database duplicate checks compare later.
                setDrawerbank(data);
                checkSplitInfoAndAmount(data);
                checkDraftBillTypeAndSettlementType(data, draftTypeIdAndValidDataMap);
                setValueBySysParam(data);
                checkDeliver(data);
                checkAccepter(data);
                checkAcceptPromiser(data);
                checkIssuePromiser(data);
                // checkDraftbillno runs after checkSplitInfoAndAmount, so a split row with no
                // draft number first gets an empty billidentitycode and is then failed here.
                checkDraftbillno(data);
                setDefaultValue(data);
                this.setAcceptDate(data);
            } catch (Exception exc) {
                errorMessage = StringUtils.isEmpty(exc.getMessage()) ? exc.toString() : exc.getMessage();
            } finally {
                // An exception without a message is logged by its class name.
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    // it.remove takes the row out of billdatas itself, which is also the list
                    // returned.
                    it.remove();
                }
            }
        }

        return billdatas;
    }

    /**
     * Collects the distinct non-empty draftbilltype numbers of the rows and loads the matching
     * cdm_billtype records in a single query, keyed by number. When two records share a number,
     * the first one is kept. An empty number set skips the query and gives an empty map.
     */
    private Map<String, DynamicObject> queryBatchBillTypeByNumber(List<ImportBillData> billBatchQueryList) {
        // 设置批量查询的索引
        Set<String> numberSet = new HashSet<>(billBatchQueryList.size());
        for (ImportBillData rowData : billBatchQueryList) {
            JSONObject data = rowData.getData();
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            if (null != draftBillTypeNumberJSON) {
                String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
                if (EmptyUtil.isNotEmpty(draftBillTypeNumber)) {
                    numberSet.add(draftBillTypeNumber);
                }
            }
        }

        // 根据索引，批量查询对应信息
        Map<String, DynamicObject> numberBillTypeMap = new HashMap<>();
        if (!EmptyUtil.isEmpty(numberSet)) {
            QFilter draftBillTypeNumberFilter = new QFilter("number", "in", numberSet);
            DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype", new QFilter[]{draftBillTypeNumberFilter});
            numberBillTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(v -> v.getString("number"), o -> o, (o1, o2) -> o1, HashMap::new));
        }

        return numberBillTypeMap;
    }

    /**
     * Uses the same loop as checkParams, but amount and bill type are only checked when the row
     * supplies them. The draft-number check and the poollockstatus default are not applied, so an
     * update row may leave those fields out. Example: a row with only its key fields and a new
     * drawerbank passes after just the bank, company and counterparty lookups, which do nothing
     * for absent fields.
     */
    private List<ImportBillData> checkUpdateParams(List<ImportBillData> billdatas, ImportLogger logger) {
        // Expiry-date cache scoped to this call, as in checkParams.
        Map<Long, Map<Date, Date>> draftTypeIdAndValidDataMap = new HashMap<>(16);

        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                setDrawerbank(data);
                // Split fields are derived only when an amount is given, since
                // checkSplitInfoAndAmount rejects a row without one.
                if (EmptyUtil.isNotEmpty(data.getString("amount"))) {
                    checkSplitInfoAndAmount(data);
                }
                if (!EmptyUtil.isEmpty(data.getJSONObject("draftbilltype"))) {
                    checkDraftBillTypeAndSettlementType(data, draftTypeIdAndValidDataMap);
                }
                setValueBySysParam(data);
                checkDeliver(data);
                checkAccepter(data);
                checkAcceptPromiser(data);
                checkIssuePromiser(data);
                this.setAcceptDate(data);
            } catch (Exception exc) {
                errorMessage = StringUtils.isEmpty(exc.getMessage()) ? exc.toString() : exc.getMessage();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }
        }

        return billdatas;
    }

    /**
     * Returns the rows whose draft number will change: a stored bill matches the key fields, and
     * the row's non-empty draftbillno differs from that bill's. Rows with no match, with an empty
     * draftbillno, or with the same number skip the database duplicate check. A row whose lookup
     * throws is logged and removed from billdatas, not added to the returned list. Example: stored
     * number N1 with imported N2 is checked; imported N1 or a blank number is not.
     */
    private List<ImportBillData> getNeedCheckRepeatData(List<ImportBillData> billdatas, ImportLogger logger, Object keyFields) {
        Iterator<ImportBillData> it = billdatas.iterator();
        List<ImportBillData> needCheckRepeatList = new ArrayList<>(billdatas.size());
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                // 数据需要更新时，需要A： 根据唯一字段，无法查询到数据，则无需校验票据号码是否重复，可直接更新
                boolean isUpdateDraftBillNoFlag = false;
                DynamicObject[] receivablebills = queryBillsByKeyFields(data, keyFields);
                // B: 根据唯一字段，能够查询到单据，且导入的票据号码，跟数据库不一致，需要校验号码是否重复
                if (!EmptyUtil.isEmpty(receivablebills)) {
                    String draftbillnoUpdate = data.getString("draftbillno");
                    // When the key fields match several stored bills, only the first one is
                    // compared.
                    String draftbillnoDB = receivablebills[0].getString("draftbillno");
                    if (EmptyUtil.isNotEmpty(draftbillnoUpdate)) {
                        isUpdateDraftBillNoFlag = !StringUtils.equals(draftbillnoUpdate, draftbillnoDB);
                    }
                }

                if (isUpdateDraftBillNoFlag) {
                    needCheckRepeatList.add(rowData);
                }

            } catch (Exception exc) {
                errorMessage = StringUtils.isEmpty(exc.getMessage()) ? exc.toString() : exc.getMessage();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }
        }
        return needCheckRepeatList;
    }

    // 配置校验规则
    private void checkSplitInfoAndAmount(JSONObject data) {
        // Rejects a row without amount, then derives the sub-bill package fields. A missing
        // issplit is taken as false and written back, so later steps can read it as a primitive
        // boolean.
        if (EmptyUtil.isEmpty(data.getString("amount"))) {
            throw new KDBizException(ResManager.loadKDString("导入文件中必须配置票面金额(子票包金额)这个字段且该字段不能为空。", "ReceivableBillImportOp_0", "tmc-cdm-opplugin", new Object[0]));
        } else {
            Boolean issplit = data.getBoolean("issplit");
            BigDecimal supperBillAmount = data.getBigDecimal("supperbillamount");
            BigDecimal amount = data.getBigDecimal("amount");
            String subbillquantity = data.getString("subbillquantity");
            String subbillstartflag = data.getString("subbillstartflag");
            String subbillendflag = data.getString("subbillendflag");
            if (issplit == null) {
                issplit = false;
                data.put("issplit", false);
            }
            // A split row needs all three values: quantity, start flag and end flag. Missing any
            // one fails the row.
            if (issplit && (EmptyUtil.isEmpty(subbillquantity) || EmptyUtil.isEmpty(subbillstartflag) || EmptyUtil.isEmpty(subbillendflag))) {
                throw new KDBizException(ResManager.loadKDString("能否拆分为是时，导入文件中子票包数量、子票包开始标识、子票包结束标识必须配置且必填。", "ReceivableBillImportOp_3"
                        , "tmc-cdm-opplugin", new Object[0]));
            } else {
                if (Boolean.TRUE.equals(issplit)) {
                    // subbillrange is stored as start-end text. isRepeatImportData and
                    // isRepeatDraftBillNo later split it on the hyphen.
                    data.put("subbillrange", subbillstartflag + "-" + subbillendflag);
                    // Each sub-bill is worth 0.01, so the amount must equal quantity times 0.01.
                    // compareTo ignores scale. Example: quantity 10000 needs amount 100.00; an
                    // amount of 100 also passes, and 99.99 fails.
                    if (data.getBigDecimal("subbillquantity").multiply((new BigDecimal("0.01")).setScale(2, RoundingMode.HALF_UP)).compareTo(amount) != 0) {
                        throw new KDBizException(ResManager.loadKDString("能否拆分为是时，票面金额(子票包金额)和子票包数量两者之间不满足计算关系。", "ReceivableBillImportOp_1"
                                , "tmc-cdm-opplugin", new Object[0]));
                    }

                    // The range is inclusive. Start 1 and end 10000 give 10000 - 1 + 1 = 10000,
                    // which must equal the quantity. A non-numeric flag throws and fails the row.
                    if (data.getLong("subbillendflag") - data.getLong("subbillstartflag") + 1L != data.getLong("subbillquantity")) {
                        throw new KDBizException(ResManager.loadKDString("能否拆分为是时，子票包数量和子票包开始标识、子票包结束标识之间不满足计算关系。", "ReceivableBillImportOp_2"
                                , "tmc-cdm-opplugin", new Object[0]));
                    }
                }

                // issplit is non-null here, so this branch is only taken for a split row that has
                // a parent amount, and it requires the amount not to exceed supperbillamount.
                // Every other row, including every unsplit row, has supperbillamount overwritten
                // with amount. Example: a split amount of 100.00 with parent 500.00 passes; with
                // parent 80.00 it fails.
                if (!Boolean.FALSE.equals(issplit) && !EmptyUtil.isEmpty(data.getString("supperbillamount"))) {
                    if (Boolean.TRUE.equals(issplit) && amount.compareTo(supperBillAmount) > 0) {
                        throw new KDBizException(ResManager.loadKDString("能否拆分为是时，票面金额(子票包金额)不能大于母票金额。", "ReceivableBillImportOp_4"
                                , "tmc-cdm-opplugin", new Object[0]));
                    }
                } else {
                    // 票面金额
                    data.put("supperbillamount", data.getBigDecimal("amount"));
                }

                // An unsplit row gets fixed sub-bill fields whatever was imported: standard amount
                // 0.01, zero quantity, range and flags, and an empty identity code.
                if (!issplit) {
                    data.put("standardbillamount", 0.01);
                    data.put("subbillquantity", 0);
                    // 子票包范围
                    data.put("subbillrange", 0);
                    // 子票包开始标识
                    data.put("subbillstartflag", 0);
                    // 子票包结束标识
                    data.put("subbillendflag", 0);
                    data.put("billidentitycode", "");
                } else {
                    // A split row keeps its range and amount as the original and available values,
                    // and its identity code joins the draft number and the range. Example: draft
                    // number D with range 1-10000 gives D-1-10000; an empty draft number gives an
                    // empty code.
                    String subDraftBillRange = data.getString("subbillrange");
                    data.put("originalsubbillrang", subDraftBillRange);
                    data.put("originalsubbillamount", amount);
                    data.put("availableamount", amount);
                    String draftbillno = data.getString("draftbillno");
                    data.put("billidentitycode", StringUtils.isNotEmpty(draftbillno) ? draftbillno + "-" + subDraftBillRange : "");
                }

            }
        }
    }

    /**
     * Fails the row when draftbillno is empty. Only the add path calls this.
     */
    private void checkDraftbillno(JSONObject data) {
        // 票据号码不能为空
        String draftBillNo = data.getString("draftbillno");
        if (StringUtils.isEmpty(draftBillNo)) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”不能为空。", "CdmBizResource_120", "tmc-cdm-common", new Object[0]),
                    ResManager.loadKDString("票据号码", "CdmBizResource_132", "tmc-cdm-common", new Object[0])));
        }
    }

    /**
     * Defaults an empty poollockstatus to 0. Only the add path calls this.
     */
    private void setDefaultValue(JSONObject data) {
        String poolLockStatus = data.getString("poollockstatus");
        if (EmptyUtil.isEmpty(poolLockStatus)) {
            data.put("poollockstatus", "0");
        }
    }

    /**
     * setReceivernameByCompany must run first, because it sets companyId and may rewrite company,
     * which setDrawer then reads by number.
     */
    private void setValueBySysParam(JSONObject data) {
        this.setReceivernameByCompany(data);
        this.setDrawernameByDeliver(data);
    }

    /**
     * Resolves the imported bill type against cdm_billtype. A non-empty number is tried first. If
     * it finds nothing, the name is tried, and that name must match exactly one type; with no name
     * the row fails on the number. With only a name, it too must match exactly one type. A number
     * that matches uses its first record with no uniqueness test. The chosen type then replaces
     * draftbilltype in the row, is checked against issplit, and drives the expiry-date default.
     */
    private void checkDraftBillTypeAndSettlementType(JSONObject data, Map<Long, Map<Date, Date>> draftTypeIdAndValidDataMap) {
        JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
        if (draftBillTypeNumberJSON == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”不能全都为空。", "CdmBizResource_170", "tmc-cdm-common", new Object[0]),
                    ResManager.loadKDString("票据类型.编码和票据类型.名称", "CdmBizResource_130", "tmc-cdm-common", new Object[0])));
        } else {
            String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
            String draftBillTypeName = draftBillTypeNumberJSON.getString("name");
            DynamicObject[] draftBillTypes = new DynamicObject[0];
            if (EmptyUtil.isNotEmpty(draftBillTypeNumber)) {
                QFilter draftBillTypeNumberFilter = new QFilter("number", "=", draftBillTypeNumber);
                draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype,defaulttime,defaultunit", new QFilter[]{draftBillTypeNumberFilter});
                if (draftBillTypes.length < 1) {
                    if (!EmptyUtil.isNotEmpty(draftBillTypeName)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("字段“%1$s”的值“%2$s”不合法。", "CdmBizResource_121", "tmc-cdm-common", new Object[0]),
                                ResManager.loadKDString("票据类型.编码", "CdmBizResource_172", "tmc-cdm-common", new Object[0]), draftBillTypeNumber));
                    }

                    QFilter draftBillTypeNameFilter = new QFilter("name", "=", draftBillTypeName);
                    draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype,defaulttime,defaultunit", new QFilter[]{draftBillTypeNameFilter});
                    if (draftBillTypes.length < 1) {
                        throw new KDBizException(String.format(ResManager.loadKDString("字段“%1$s”的值“%2$s”和字段“%3$s”的值“%4$s”都不合法。", "CdmBizResource_171", "tmc-cdm-common", new Object[0]),
                                ResManager.loadKDString("票据类型.编码", "CdmBizResource_172", "tmc-cdm-common", new Object[0]), draftBillTypeNumber,
                                ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common", new Object[0]), draftBillTypeName));
                    }

                    if (draftBillTypes.length > 1) {
                        throw new KDBizException(String.format(ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法，匹配多条结果",
                                        "CdmBizResource_174", "tmc-cdm-common", new Object[0]),
                                ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common", new Object[0]),
                                draftBillTypeName));
                    }
                }
            } else if (EmptyUtil.isNotEmpty(draftBillTypeName)) {
                QFilter draftBillTypeNameFilter = new QFilter("name", "=", draftBillTypeName);
                draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype,defaulttime,defaultunit", new QFilter[]{draftBillTypeNameFilter});
                if (draftBillTypes.length < 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段“%1$s”的值“%2$s”不合法。", "CdmBizResource_121", "tmc-cdm-common", new Object[0]),
                            ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common", new Object[0]), draftBillTypeName));
                }

                if (draftBillTypes.length > 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法，匹配多条结果",
                                    "CdmBizResource_174", "tmc-cdm-common", new Object[0]),
                            ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common", new Object[0]),
                            draftBillTypeName));
                }
            }

            // Reached only with a match, because every empty lookup above has already thrown.
            if (!EmptyUtil.isEmpty(draftBillTypes)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", draftBillTypes[0].getString("name"));
                jsonObject.put("number", draftBillTypes[0].getString("number"));
                data.put("draftbilltype", jsonObject);
                // Only the two acceptance settlement types, BUSINESS and BANK, allow a split row.
                String settlementType = draftBillTypes[0].getString("settlementtype");
                boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                        || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
                // An update row without an amount may have no split flag, and counts as unsplit.
                Boolean issplit = data.getBoolean("issplit");
                if (Boolean.TRUE.equals(issplit) && !isSupportSplit) {
                    throw new KDBizException(String.format(ResManager.loadKDString("票据类型.编码“%s”能否拆分的值不合法，只有承兑汇票才支持票据拆分。", "CdmBizResource_133", "tmc-cdm-common", new Object[0]), draftBillTypeNumber));
                }

                // The first matching type supplies the id and default period used for the expiry
                // date.
                this.setDraftExpireDate(data, draftTypeIdAndValidDataMap, draftBillTypes[0]);
            }

        }
    }

    /**
     * Fills draftbillexpiredate only when the row has none, has an issue date, and a type is
     * known, computing it with DraftHelper.dealDateByImport from the type and issue date. Results
     * are cached in the caller's map by type id and issue date, so rows that share both reuse the
     * first computation. Example: three rows of one type issued on the same day call
     * dealDateByImport once; a fourth row with another issue date adds a second entry to that
     * type's inner map. A null result is neither cached nor written.
     */
    private void setDraftExpireDate(JSONObject data, Map<Long, Map<Date, Date>> draftTypeIdAndValidDataMap,
                                    DynamicObject drafttypeDy) {
        String draftExpireDate = data.getString("draftbillexpiredate");
        String issueDateStr = data.getString("issuedate");
        if (EmptyUtil.isEmpty(draftExpireDate) && EmptyUtil.isNoEmpty(issueDateStr) && !EmptyUtil.isEmpty(drafttypeDy)) {
            Map<Date, Date> map = draftTypeIdAndValidDataMap.get(drafttypeDy.getLong("id"));
            // 根据出票日期生成票据到期日
            Date issueDate = DateUtils.stringToDate(issueDateStr, "yyyy-MM-dd");
            // 刚开始为空 或不匹配出票日期 则需要计算到期日 并放入缓存中
            if (EmptyUtil.isEmpty(map) || map.size() == 0) {
                Date draftExpireDateNew = DraftHelper.dealDateByImport(drafttypeDy, issueDate);
                if (null != draftExpireDateNew) {
                    data.put("draftbillexpiredate", draftExpireDateNew);
                    // 处理完成后则将后面循环的需要使用的日期放入缓存
                    Map<Date, Date> dateMap = new HashMap<>(16);
                    dateMap.put(issueDate, draftExpireDateNew);
                    draftTypeIdAndValidDataMap.put(drafttypeDy.getLong("id"), dateMap);
                }
            } else {
                // 缓存中有之前的数据则直接放入数据中
                Date draftExpireDateNew = map.get(issueDate);
                if (null == draftExpireDateNew) {
                    draftExpireDateNew = DraftHelper.dealDateByImport(drafttypeDy, issueDate);
                    if (null != draftExpireDateNew) {
                        map.put(issueDate, draftExpireDateNew);
                    }
                }
                if (null != draftExpireDateNew) {
                    data.put("draftbillexpiredate", draftExpireDateNew);
                }
            }
        }
    }

    // 系统参数校验
    private void setReceivernameByCompany(JSONObject data) {
        // Resets companyId to -1 for every row, so a row whose company is absent or not found
        // never takes the previous row's company. The company is looked up in bos_org by number,
        // falling back to name when the number finds nothing and a name is given, or by name
        // alone. On a match, company is rewritten with the stored name and number, companyId is
        // set, and receivername is filled with the company name unless the company's
        // issecondhandbill parameter is on.
        JSONObject companyJSON = data.getJSONObject("company");
        DynamicObject[] companies = new DynamicObject[0];
        companyId = -1L;
        if (!EmptyUtil.isEmpty(companyJSON)) {
            String companyNumber = companyJSON.getString("number");
            String companyName = companyJSON.getString("name");

            if (EmptyUtil.isNotEmpty(companyNumber)) {
                QFilter companyNumberFilter = new QFilter("number", "=", companyNumber);
                companies = TmcDataServiceHelper.load("bos_org", "id,name,number", new QFilter[]{companyNumberFilter});
                //根据number找的时候不为空，根据name找的时候可以为空
                if (companies.length < 1 && EmptyUtil.isNotEmpty(companyName)) {
                    QFilter companyNameFilter = new QFilter("name", "=", companyName);
                    companies = TmcDataServiceHelper.load("bos_org", "id,name,number", new QFilter[]{companyNameFilter});
                }
                if (companies.length > 0) {
                    boolean isSecondHandBill = DraftHelper.getCdmParameterBoolean(companies[0].getLong("id"), "issecondhandbill");
                    if (!isSecondHandBill) {
                        data.put("receivername", companies[0].getString("name"));
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", companies[0].getString("name"));
                    jsonObject.put("number", companies[0].getString("number"));
                    data.put("company", jsonObject);
                    companyId = companies[0].getLong("id");
                }
            } else if (EmptyUtil.isNotEmpty(companyName)) {
                QFilter companyNameFilter = new QFilter("name", "=", companyName);
                companies = TmcDataServiceHelper.load("bos_org", "id,name,number", new QFilter[]{companyNameFilter});
                if (companies.length > 0) {
                    boolean isSecondHandBill = DraftHelper.getCdmParameterBoolean(companies[0].getLong("id"), "issecondhandbill");
                    if (!isSecondHandBill) {
                        data.put("receivername", companies[0].getString("name"));
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", companies[0].getString("name"));
                    jsonObject.put("number", companies[0].getString("number"));
                    data.put("company", jsonObject);
                    companyId = companies[0].getLong("id");
                }
            }
        }
    }

    /**
     * Only the four payee types listed here are handled. Any other payeetype, or a missing deliver
     * reference, leaves drawername as imported. The payee type string also serves as the entity
     * searched.
     */
    private void setDrawernameByDeliver(JSONObject data) {
        String payeeType = data.getString("payeetype");
        JSONObject deliverJSON = data.getJSONObject("deliver");
        if (EmptyUtil.isNotEmpty(payeeType) && !EmptyUtil.isEmpty(deliverJSON)) {
            String deliverNumber = deliverJSON.getString("number");
            String deliverName = deliverJSON.getString("name");

            if (StringUtils.equals(payeeType, "bd_supplier")) {
                this.setDrawer(data, deliverNumber, deliverName, "bd_supplier");
            } else if (StringUtils.equals(payeeType, "bos_org")) {
                this.setDrawer(data, deliverNumber, deliverName, "bos_org");
            } else if (StringUtils.equals(payeeType, "bd_customer")) {
                this.setDrawer(data, deliverNumber, deliverName, "bd_customer");
            } else if (StringUtils.equals(payeeType, "bos_user")) {
                this.setDrawer(data, deliverNumber, deliverName, "bos_user");
            }
        }

    }

    /**
     * Reads issecondhandbill for the row's company by company number, which
     * setReceivernameByCompany has already replaced with the stored number when found. It then
     * looks up the counterparty in entityName by number, falling back to name, or by name alone,
     * and writes its stored name to drawername unless the parameter is on. A company given only by
     * a name gives no number here, so the parameter is treated as off.
     */
    private void setDrawer(JSONObject data, String number, String name, String entityName) {
        JSONObject companyJSON = data.getJSONObject("company");
        DynamicObject[] companies = new DynamicObject[0];
        boolean isSecondHandBill = false;
        if (!EmptyUtil.isEmpty(companyJSON)) {
            String companyNumber = companyJSON.getString("number");
            if (EmptyUtil.isNotEmpty(companyNumber)) {
                QFilter companyNumberFilter = new QFilter("number", "=", companyNumber);
                companies = TmcDataServiceHelper.load("bos_org", "id,name,number", new QFilter[]{companyNumberFilter});
                if (companies.length > 0) {
                    isSecondHandBill = DraftHelper.getCdmParameterBoolean(companies[0].getLong("id"), "issecondhandbill");
                }

            }
        }

        DynamicObject[] dynamicObjects = new DynamicObject[0];
        if (EmptyUtil.isNotEmpty(number)) {
            QFilter numberFilter = new QFilter("number", "=", number);
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[]{numberFilter});
            //根据number找的时候不为空，根据name找的时候可以为空
            if (dynamicObjects.length < 1 && EmptyUtil.isNotEmpty(name)) {
                QFilter nameFilter = new QFilter("name", "=", name);
                dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[]{nameFilter});
            }

            if (dynamicObjects.length > 0 && !isSecondHandBill) {
                data.put("drawername", dynamicObjects[0].getString("name"));
            }
        } else if (EmptyUtil.isNotEmpty(name)) {
            QFilter nameFilter = new QFilter("name", "=", name);
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[]{nameFilter});
            if (dynamicObjects.length > 0 && !isSecondHandBill) {
                data.put("drawername", dynamicObjects[0].getString("name"));
            }
        }

    }

    /**
     * Normalizes the deliver reference for the row's payee type. A deliver object goes through
     * setBaseDataAndText, which also overwrites delivername. Otherwise a plain delivername text is
     * used to find the reference by name. With no payee type, or one outside the four handled
     * here, nothing changes.
     */
    private void checkDeliver(JSONObject data) {
        String payeeType = data.getString("payeetype");
        JSONObject deliverJSON = data.getJSONObject("deliver");
        String deliverNameText = data.getString("delivername");
        if (EmptyUtil.isNotEmpty(payeeType)) {
            if (!EmptyUtil.isEmpty(deliverJSON)) {
                String deliverNumber = deliverJSON.getString("number");
                String deliverName = deliverJSON.getString("name");
                if (StringUtils.equals(payeeType, "bd_supplier")) {
                    this.setBaseDataAndText(data, deliverNumber, deliverName, "bd_supplier", "deliver", "delivername", "delivertype");
                } else if (StringUtils.equals(payeeType, "bos_org")) {
                    this.setBaseDataAndText(data, deliverNumber, deliverName, "bos_org", "deliver", "delivername", "delivertype");
                } else if (StringUtils.equals(payeeType, "bd_customer")) {
                    this.setBaseDataAndText(data, deliverNumber, deliverName, "bd_customer", "deliver", "delivername", "delivertype");
                } else if (StringUtils.equals(payeeType, "bos_user")) {
                    this.setBaseDataAndText(data, deliverNumber, deliverName, "bos_user", "deliver", "delivername", "delivertype");
                }
            } else if (EmptyUtil.isNotEmpty(deliverNameText)) {

                if (StringUtils.equals(payeeType, "bd_supplier")) {
                    this.setBaseDataByText(data, deliverNameText, "bd_supplier", "deliver", "delivertype");
                } else if (StringUtils.equals(payeeType, "bos_org")) {
                    this.setBaseDataByText(data, deliverNameText, "bos_org", "deliver", "delivertype");
                } else if (StringUtils.equals(payeeType, "bd_customer")) {
                    this.setBaseDataByText(data, deliverNameText, "bd_customer", "deliver", "delivertype");
                } else if (StringUtils.equals(payeeType, "bos_user")) {
                    this.setBaseDataByText(data, deliverNameText, "bos_user", "deliver", "delivertype");
                }
            }
        }

    }

    /**
     * Looks up by number first, then by name only if the number found nothing, or by name alone
     * when no number is given. On a match, BaseDataHelper decides whether a customer or supplier
     * permission check against companyId is needed, and any exception from that check fails the
     * row. It then writes the reference, its stored name into the text field, and the entity name
     * into the type field. No match leaves the row unchanged and raises nothing.
     */
    private void setBaseDataAndText(JSONObject data, String number, String name, String entityName, String baseDataName,
                                    String sameNameText, String baseDataType) {
        DynamicObject[] dynamicObjects = new DynamicObject[0];
        Long baseDataId = 0L;
        if (EmptyUtil.isNotEmpty(number)) {
            QFilter numberFilter = new QFilter("number", "=", number);
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[]{numberFilter});
            //根据number找的时候不为空，根据name找的时候可以为空
            if (dynamicObjects.length < 1 && EmptyUtil.isNotEmpty(name)) {
                QFilter nameFilter = new QFilter("name", "=", name);
                dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[]{nameFilter});
            }

            if (dynamicObjects.length > 0) {
                if (BaseDataHelper.isNeedCheckProperty(entityName, baseDataName)) {
                    baseDataId = dynamicObjects[0].getLong("id");
                    BaseDataHelper.checkCustomerOrSupplyAuth("ReceivableBill", entityName, baseDataId, companyId);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", dynamicObjects[0].getString("name"));
                jsonObject.put("number", dynamicObjects[0].getString("number"));
                data.put(baseDataName, jsonObject);
                data.put(sameNameText, dynamicObjects[0].getString("name"));
                data.put(baseDataType, entityName);
            }
        } else if (EmptyUtil.isNotEmpty(name)) {
            QFilter nameFilter = new QFilter("name", "=", name);
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[]{nameFilter});
            if (dynamicObjects.length > 0) {
                if (BaseDataHelper.isNeedCheckProperty(entityName, baseDataName)) {
                    baseDataId = dynamicObjects[0].getLong("id");
                    BaseDataHelper.checkCustomerOrSupplyAuth("ReceivableBill", entityName, baseDataId, companyId);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", dynamicObjects[0].getString("name"));
                jsonObject.put("number", dynamicObjects[0].getString("number"));
                data.put(baseDataName, jsonObject);
                data.put(sameNameText, dynamicObjects[0].getString("name"));
                data.put(baseDataType, entityName);
            }

        }

    }

    /**
     * Name-only variant for rows that give just the counterparty text. The text field already
     * holds the imported name and is left alone, while the reference and type fields are filled
     * from the first record with that name.
     */
    private void setBaseDataByText(JSONObject data, String name, String entityName, String baseDataName,
                                   String baseDataType) {
        DynamicObject[] dynamicObjects = new DynamicObject[0];
        if (EmptyUtil.isNotEmpty(name)) {
            QFilter nameFilter = new QFilter("name", "=", name);
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number", new QFilter[]{nameFilter});
            if (dynamicObjects.length > 0) {
                if (BaseDataHelper.isNeedCheckProperty(entityName, baseDataName)) {
                    Long baseDataId = dynamicObjects[0].getLong("id");
                    BaseDataHelper.checkCustomerOrSupplyAuth("ReceivableBill", entityName, baseDataId, companyId);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", dynamicObjects[0].getString("name"));
                jsonObject.put("number", dynamicObjects[0].getString("number"));
                data.put(baseDataName, jsonObject);
                data.put(baseDataType, entityName);
            }

        }
    }

    /**
     * Resolves the acceptor bank in bd_bebank. With an accepterbebank object, the number is tried
     * first and then the name, and both the object and acceptername are rewritten from the match.
     * With only acceptername text, the bank is found by that name and only accepterbebank is
     * filled. A lookup that finds nothing changes nothing.
     */
    private void checkAccepter(JSONObject data) {
        JSONObject accepterbebankJSON = data.getJSONObject("accepterbebank");
        String accepterName = data.getString("acceptername");
        DynamicObject[] accepters = new DynamicObject[0];
        if (!EmptyUtil.isEmpty(accepterbebankJSON)) {
            String accepterbebankNumber = accepterbebankJSON.getString("number");
            String accepterbebankName = accepterbebankJSON.getString("name");
            if (EmptyUtil.isNotEmpty(accepterbebankNumber)) {
                QFilter accepterbebankNumberFilter = new QFilter("number", "=", accepterbebankNumber);
                accepters = TmcDataServiceHelper.load("bd_bebank", "id,name,number", new QFilter[]{accepterbebankNumberFilter});
                //根据number找的时候不为空，根据name找的时候可以为空
                if (accepters.length < 1 && EmptyUtil.isNotEmpty(accepterbebankName)) {
                    QFilter accepterbebankNameFilter = new QFilter("name", "=", accepterbebankName);
                    accepters = TmcDataServiceHelper.load("bd_bebank", "id,name,number", new QFilter[]{accepterbebankNameFilter});
                }
                if (accepters.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters[0].getString("name"));
                    jsonObject.put("number", accepters[0].getString("number"));
                    data.put("accepterbebank", jsonObject);
                    data.put("acceptername", accepters[0].getString("name"));
                }
            } else if (EmptyUtil.isNotEmpty(accepterbebankName)) {
                QFilter accepterbebankNameFilter = new QFilter("name", "=", accepterbebankName);
                accepters = TmcDataServiceHelper.load("bd_bebank", "id,name,number", new QFilter[]{accepterbebankNameFilter});
                if (accepters.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters[0].getString("name"));
                    jsonObject.put("number", accepters[0].getString("number"));
                    data.put("accepterbebank", jsonObject);
                    data.put("acceptername", accepters[0].getString("name"));
                }
            }
        } else if (EmptyUtil.isNotEmpty(accepterName)) {
            QFilter accepternameFilter = new QFilter("name", "=", accepterName);
            accepters = TmcDataServiceHelper.load("bd_bebank", "id,name,number", new QFilter[]{accepternameFilter});
            if (accepters.length > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", accepters[0].getString("name"));
                jsonObject.put("number", accepters[0].getString("number"));
                data.put("accepterbebank", jsonObject);
            }

        }

    }

    /**
     * Follows the same pattern as checkDeliver for the acceptance promiser: acceptpromisertype
     * selects the entity, and the type is written to accpromisetype.
     */
    private void checkAcceptPromiser(JSONObject data) {
        String acceptpromiserType = data.getString("acceptpromisertype");
        JSONObject acceptpromiserJSON = data.getJSONObject("acceptpromiser");
        String acceptpromiserNameText = data.getString("acceptpromisername");
        if (EmptyUtil.isNotEmpty(acceptpromiserType)) {
            if (!EmptyUtil.isEmpty(acceptpromiserJSON)) {
                String acceptpromiserNumber = acceptpromiserJSON.getString("number");
                String acceptpromiserName = acceptpromiserJSON.getString("name");
                if (StringUtils.equals(acceptpromiserType, "bd_supplier")) {
                    this.setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bd_supplier", "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_org")) {
                    this.setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bos_org", "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bd_customer")) {

                    this.setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bd_customer", "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_user")) {
                    this.setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bos_user", "acceptpromiser", "acceptpromisername", "accpromisetype");
                }
            } else if (EmptyUtil.isNotEmpty(acceptpromiserNameText)) {
                if (StringUtils.equals(acceptpromiserType, "bd_supplier")) {
                    this.setBaseDataByText(data, acceptpromiserNameText, "bd_supplier", "acceptpromiser", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_org")) {
                    this.setBaseDataByText(data, acceptpromiserNameText, "bos_org", "acceptpromiser", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bd_customer")) {
                    this.setBaseDataByText(data, acceptpromiserNameText, "bd_customer", "acceptpromiser", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_user")) {
                    this.setBaseDataByText(data, acceptpromiserNameText, "bos_user", "acceptpromiser", "accpromisetype");
                }
            }
        }

    }

    /**
     * Follows the same pattern as checkDeliver for the issue promiser: issuepromisertype selects
     * the entity, and the type is written to isspromisetype.
     */
    private void checkIssuePromiser(JSONObject data) {
        String issuepromiserType = data.getString("issuepromisertype");
        JSONObject issuepromiserJSON = data.getJSONObject("issuepromiser");
        String issuepromiserNameText = data.getString("issuepromisername");
        if (EmptyUtil.isNotEmpty(issuepromiserType)) {
            if (!EmptyUtil.isEmpty(issuepromiserJSON)) {
                String issuepromiserNumber = issuepromiserJSON.getString("number");
                String issuepromiserName = issuepromiserJSON.getString("name");
                if (StringUtils.equals(issuepromiserType, "bd_supplier")) {
                    this.setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bd_supplier", "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_org")) {
                    this.setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bos_org", "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bd_customer")) {

                    this.setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bd_customer", "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_user")) {
                    this.setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bos_user", "issuepromiser", "issuepromisername", "isspromisetype");
                }
            } else if (EmptyUtil.isNotEmpty(issuepromiserNameText)) {
                if (StringUtils.equals(issuepromiserType, "bd_supplier")) {
                    this.setBaseDataByText(data, issuepromiserNameText, "bd_supplier", "issuepromiser", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_org")) {
                    this.setBaseDataByText(data, issuepromiserNameText, "bos_org", "issuepromiser", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bd_customer")) {
                    this.setBaseDataByText(data, issuepromiserNameText, "bd_customer", "issuepromiser", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_user")) {
                    this.setBaseDataByText(data, issuepromiserNameText, "bos_user", "issuepromiser", "isspromisetype");
                }
            }
        }

    }

    /**
     * Completes the drawer bank reference and its union number, drawerbankno, from bd_bebank. It
     * tries the bank number, then the union number if given, then the bank name, and stops at the
     * first that finds a record. A found bank number fills the name and overwrites drawerbankno
     * with the stored union number. A found union number fills the bank's number and name. A found
     * name fills the number and drawerbankno. If nothing is found, the row stays as imported.
     */
    private void setDrawerbank(JSONObject data) {
        //因为联行号改为了动态对象，所以这里获取联行号，需要先获取JSONObject,
        JSONObject drawerBankJSON = data.getJSONObject("drawerbank");
        String drawerbankNo = data.getString("drawerbankno");

        //说明银行和联行号都为空,之后不用处理了
        if (drawerBankJSON == null && EmptyUtil.isEmpty(drawerbankNo)) {
            return;
        }

        if (null != drawerBankJSON) {
            String drawerBankNumber = drawerBankJSON.getString("number");
            if (EmptyUtil.isNotEmpty(drawerBankNumber)) {
                //如果银行不为空，
                QFilter drawerBankNumberFilter = new QFilter("number", "=", drawerBankNumber);
                DynamicObject[] drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number", new QFilter[]{drawerBankNumberFilter});
                //如果根据银行找到
                if (drawerBankObjs.length > 0) {
                    data.getJSONObject("drawerbank").put("name", drawerBankObjs[0].getString("name"));
                    //设置联行号
                    data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                } else {
                    //若根据银行编码找不到，联行号不为空，则根据联行号来找
                    if (EmptyUtil.isNotEmpty(drawerbankNo)) {
                        QFilter drawerbankNoFilter = new QFilter("union_number", "=", drawerbankNo);
                        drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number", new QFilter[]{drawerbankNoFilter});
                        //如果根据联行号找到,则直接给银行赋值
                        if (drawerBankObjs.length > 0) {
                            data.getJSONObject("drawerbank").put("number", drawerBankObjs[0].getString("number"));
                            data.getJSONObject("drawerbank").put("name", drawerBankObjs[0].getString("name"));
                        } else {
                            //银行、联行号都找不到，再根据银行名称找
                            String drawerBankName = drawerBankJSON.getString("name");
                            if (EmptyUtil.isNotEmpty(drawerBankName)) {
                                QFilter drawerbankNameFilter = new QFilter("name", "=", drawerBankName);
                                drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number", new QFilter[]{drawerbankNameFilter});
                                //如果根据银行名称找到,则直接给银行赋值
                                if (drawerBankObjs.length > 0) {
                                    data.getJSONObject("drawerbank").put("number", drawerBankObjs[0].getString("number"));
                                    data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                                }
                            }
                        }
                    } else {
                        //根据银行名称找
                        if (EmptyUtil.isNotEmpty(drawerBankJSON.getString("name"))) {
                            QFilter drawerbankNameFilter = new QFilter("name", "=", drawerBankJSON.getString("name"));
                            drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number", new QFilter[]{drawerbankNameFilter});
                            //如果根据银行名称找到,则直接给银行赋值
                            if (drawerBankObjs.length > 0) {
                                data.getJSONObject("drawerbank").put("number", drawerBankObjs[0].getString("number"));
                                data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                            }
                        }
                    }
                }
            } else {
                //银行为空，联行号不为空，则根据联行号来找
                if (EmptyUtil.isNotEmpty(drawerbankNo)) {
                    QFilter drawerbankNoFilter = new QFilter("union_number", "=", drawerbankNo);
                    DynamicObject[] drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number", new QFilter[]{drawerbankNoFilter});
                    //如果根据联行号找到,则直接给银行赋值
                    if (drawerBankObjs.length > 0) {
                        data.getJSONObject("drawerbank").put("number", drawerBankObjs[0].getString("number"));
                        data.getJSONObject("drawerbank").put("name", drawerBankObjs[0].getString("name"));
                    } else {
                        //根据联行号找不到，再根据银行名称找
                        String drawerBankName = drawerBankJSON.getString("name");
                        if (EmptyUtil.isNotEmpty(drawerBankName)) {
                            QFilter drawerbankNameFilter = new QFilter("name", "=", drawerBankName);
                            drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number", new QFilter[]{drawerbankNameFilter});
                            //如果根据银行名称找到,则直接给银行赋值
                            if (drawerBankObjs.length > 0) {
                                data.getJSONObject("drawerbank").put("number", drawerBankObjs[0].getString("number"));
                                data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                            }
                        }
                    }
                } else {
                    //根据银行名称找
                    if (EmptyUtil.isNotEmpty(drawerBankJSON.getString("name"))) {
                        QFilter drawerbankNameFilter = new QFilter("name", "=", drawerBankJSON.getString("name"));
                        DynamicObject[] drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number", new QFilter[]{drawerbankNameFilter});
                        //如果根据银行名称找到,则直接给银行赋值
                        if (drawerBankObjs.length > 0) {
                            data.getJSONObject("drawerbank").put("number", drawerBankObjs[0].getString("number"));
                            data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                        }
                    }
                }
            }
        } else {
            // Without a drawerbank object only the union number can be used, and a match creates a
            // new drawerbank object holding the bank's number and name.
            if (EmptyUtil.isNotEmpty(drawerbankNo)) {
                //联行号不为空，根据联行号查银行，取第一个
                QFilter drawerbankNoFilter = new QFilter("union_number", "=", drawerbankNo);
                DynamicObject[] drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,name,union_number", new QFilter[]{drawerbankNoFilter});
                if (drawerBankObjs.length > 0) {
                    JSONObject dataJSONObject = new JSONObject();
                    dataJSONObject.put("number", drawerBankObjs[0].getString("number"));
                    dataJSONObject.put("name", drawerBankObjs[0].getString("name"));
                    data.put("drawerbank", dataJSONObject);
                }
            }
        }
    }

    private boolean needReCalAmount(String subbillquantity, String subbillstartflag, String subbillendflag) {
        return EmptyUtil.isNotEmpty(subbillquantity) || (EmptyUtil.isNotEmpty(subbillstartflag) && EmptyUtil.isNotEmpty(subbillendflag));
    }

    /**
     * 行间排重
     *
     * @param checkedBillDatas
     * @param logger
     * @param numberBillTypeMap
     * @return
     */
    private List<ImportBillData> checkImportRepeatDraftBillNo(List<ImportBillData> checkedBillDatas, ImportLogger logger, Map<String, DynamicObject> numberBillTypeMap) {
        // Compares every pair of rows once, an earlier row against a later one, in the order of an
        // array snapshot taken on entry. When a pair is a duplicate, or the comparison throws, the
        // later row is logged and removed from checkedBillDatas while the earlier row stays. The
        // snapshot does not shrink, so a removed row still takes part in later pairs. Example:
        // three unsplit rows with the same number and bank fail rows 2 and 3 through pairs (1,2)
        // and (1,3), and pair (2,3) hits row 3 again without a second log entry.
        if (EmptyUtil.isNoEmpty(checkedBillDatas)) {
            ImportBillData[] importBillDatas = checkedBillDatas.toArray(new ImportBillData[checkedBillDatas.size()]);
            int length = importBillDatas.length;
            // 将进行校验失败的行号记录以便去重
            Set<Integer> hasCheckIndex = new HashSet<>(16);
            for (int i = 0; i < length; ++i) {
                for (int j = 0; j < length - 1 - i; ++j) {
                    String errorMessage = null;
                    ImportBillData after = null;
                    try {
                        ImportBillData before = importBillDatas[i];
                        after = importBillDatas[j + i + 1];
                        if (this.isRepeatImportData(before, after, numberBillTypeMap)) {
                            // 两行票据重复，后一行不能导入
                            throw new KDBizException(String.format(ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119",
                                    "tmc-cdm-common", new Object[0]), after.getData().getString("draftbillno")));
                        }
                    } catch (Exception exc) {
                        errorMessage = StringUtils.isEmpty(exc.getMessage()) ? exc.toString() : exc.getMessage();
                    } finally {
                        // 如果错误消息输出不为空
                        if (StringUtils.isNotEmpty(errorMessage)) {
                            int startIndex = after.getStartIndex();
                            if (hasCheckIndex.add(startIndex)) {
                                logger.log(startIndex, errorMessage).fail();
                            }
                            // On the add path checkedBillDatas is the list the caller passed in,
                            // so this removal also drops the row from the caller's list.
                            checkedBillDatas.remove(after);
                        }
                    }
                }
            }
        }

        return checkedBillDatas;
    }

    /**
     * 两条票据对，是否重复的判断规则为：结算方式都为承兑汇票或者结算方式相同 且 开票银行相同 且 票据号码相同 且 子票包区间有重叠（或都不拆分）
     *
     * @param before
     * @param after
     * @param numberBillTypeMap
     * @return
     */
    private boolean isRepeatImportData(ImportBillData before, ImportBillData after, Map<String, DynamicObject> numberBillTypeMap) {
        // Reads draftbilltype, draftbillno and issplit from both rows. checkParams has set all
        // three on every row that reaches this point. The settlement types come from
        // numberBillTypeMap, looked up by bill type number.
        if (before != null && after != null) {
            JSONObject beforeData = before.getData();
            JSONObject afterData = after.getData();
            // 结算方式
            boolean isSettlementTypeSame = false;
            // 开票银行
            boolean isDrawerBankNumberSame = false;
            // 票据号码
            boolean isDraftBillNoSame = false;
            // 子票包
            boolean isSubBillRangeSame = false;
            // 前行结算方式
            String beforeNumber = beforeData.getJSONObject("draftbilltype").getString("number");
            DynamicObject beforeDraftBillType = numberBillTypeMap.get(beforeNumber);
            String beforeSettlementType = beforeDraftBillType.getString("settlementtype");
            // 后行结算方式
            String afterNumber = afterData.getJSONObject("draftbilltype").getString("number");
            DynamicObject afterDraftBillType = numberBillTypeMap.get(afterNumber);
            String afterSettlementType = afterDraftBillType.getString("settlementtype");

            // The two acceptance settlement types count as one group, while other types must be
            // equal. Example: BUSINESS against BANK matches; BANK against a non-acceptance type
            // does not.
            if ((beforeSettlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || beforeSettlementType.equals(SettleMentTypeEnum.BANK.getValue()))
                    && (afterSettlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || afterSettlementType.equals(SettleMentTypeEnum.BANK.getValue()))) {
                isSettlementTypeSame = true;
            } else {
                if (beforeSettlementType.equals(afterSettlementType)) {
                    isSettlementTypeSame = true;
                }
            }
            // 判断开票银行是否相同
            JSONObject beforeJSONObject = beforeData.getJSONObject("drawerbank");
            JSONObject afterJSONObject = afterData.getJSONObject("drawerbank");

            //  都没有开票银行，可以认为，是两个开票银行是一样的
            if (beforeJSONObject == null && afterJSONObject == null) {
                isDrawerBankNumberSame = true;
            }

            // When both rows have a drawer bank, their numbers must be equal and non-empty. A row
            // with a bank never matches a row without one.
            if (beforeJSONObject != null && afterJSONObject != null) {
                String beforeDrawerBankNumber = beforeJSONObject.getString("number");
                String afterDrawerBankNumber = afterJSONObject.getString("number");
                if (EmptyUtil.isNotEmpty(beforeDrawerBankNumber) && EmptyUtil.isNotEmpty(afterDrawerBankNumber)
                        && beforeDrawerBankNumber.equals(afterDrawerBankNumber)) {
                    isDrawerBankNumberSame = true;
                }
            }

            // 判断票据号码是否相同
            String beforeDraftBillNo = beforeData.getString("draftbillno");
            String afterDraftBillNo = afterData.getString("draftbillno");
            // Unlike bank numbers, the draft numbers are compared exactly, with no empty test,
            // since checkDraftbillno has rejected empty ones.
            if (beforeDraftBillNo.equals(afterDraftBillNo)) {
                isDraftBillNoSame = true;
            }
            // 判断子票包范围是否重叠
            boolean beforeIssplit = beforeData.getBoolean("issplit");
            boolean afterIssplit = afterData.getBoolean("issplit");
            // When both rows are split, the ranges must overlap, tested by isRepeatDraftBillNo
            // with the later row's start and end. When only one is split, the rows are not
            // duplicates. When neither is split, the other three tests decide. Example: 1-100 and
            // 50-150 overlap; 1-100 and 101-200 do not.
            if (beforeIssplit && afterIssplit) {
                String beforeSubBillRange = beforeData.getString("subbillrange");
                String afterSubBillRange = afterData.getString("subbillrange");
                Long startFlag = Long.valueOf(afterSubBillRange.split("-")[0]);
                Long endFlag = Long.valueOf(afterSubBillRange.split("-")[1]);
                if (this.isRepeatDraftBillNo(beforeSubBillRange, startFlag, endFlag)) {
                    isSubBillRangeSame = true;
                } else {
                    isSubBillRangeSame = false;
                }
            } else if (!beforeIssplit && afterIssplit) {
                isSubBillRangeSame = false;
            } else if (beforeIssplit) {
                isSubBillRangeSame = false;
            } else {
                isSubBillRangeSame = true;
            }

            if (isSettlementTypeSame && isDrawerBankNumberSame && isDraftBillNoSame && isSubBillRangeSame) {
                return true;
            }
        }

        return false;
    }

    /**
     * 与数据库的票据数据排重
     *
     * @param checkedBillDatas
     * @param logger
     */
    private List<ImportBillData> checkDBRepeatDraftBillNo(List<ImportBillData> checkedBillDatas, ImportLogger logger) {
        // For each row, searches registered receivable bills with the same draftbillno whose bill
        // type is in the same settlement group. The row fails as a duplicate when: its type cannot
        // be split and any bill matches; its type can be split but the row is unsplit and any bill
        // matches; the row is split and any match is unsplit; or the row is split and its range
        // overlaps a match from the same bank family. Failing rows are removed from
        // checkedBillDatas and returned.
        Iterator<ImportBillData> it = checkedBillDatas.iterator();
        List<ImportBillData> repeatDataList = new ArrayList<>(checkedBillDatas.size());
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                // draftbilltype has been rewritten by checkDraftBillTypeAndSettlementType to the
                // stored number, so this lookup uses the resolved type.
                String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
                QFilter draftBillTypeNumberFilter = new QFilter("number", "=", draftBillTypeNumber);
                DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype,defaulttime,defaultunit", new QFilter[]{draftBillTypeNumberFilter});
                String settlementType = draftBillTypes[0].getString("settlementtype");
                boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                        || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
                String draftBillNo = data.getString("draftbillno");
                String subBillRange = data.getString("subbillrange");
                boolean issplit = data.getBooleanValue("issplit");
                // Rows without a drawer bank number, and rows whose bank number is not in
                // bd_bebank, skip the database check and pass. The continue still runs the finally
                // block, which does nothing because no message was set.
                if (!EmptyUtil.isEmpty(data.getJSONObject("drawerbank")) && !EmptyUtil.isEmpty(data.getJSONObject("drawerbank").getString("number"))) {
                    String drawerBankNumber = data.getJSONObject("drawerbank").getString("number");
                    QFilter drawerBankNumberFilter = new QFilter("number", "=", drawerBankNumber);
                    DynamicObject[] drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number", new QFilter[]{drawerBankNumberFilter});
                    if (EmptyUtil.isEmpty(drawerBankObjs)) {
                        continue;
                    }
                    QFilter filters = new QFilter("draftbillno", "=", draftBillNo);
                    if (!SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)
                            && !SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                        // For acceptance types both acceptance settlement types are searched,
                        // using the same grouping as isRepeatImportData.
                        filters.and(new QFilter("draftbilltype.settlementtype", "=", settlementType));
                    } else {
                        String[] types = {SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()};
                        filters.and(new QFilter("draftbilltype.settlementtype", "in", types));
                    }
                    filters.and(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
                    filters.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
                    DynamicObject[] bills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,issplit,drawerbank,subbillrange", new QFilter[]{filters});
                    if (!isSupportSplit && bills.length > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119",
                                "tmc-cdm-common", new Object[0]), draftBillNo));
                    }
                    if (isSupportSplit && !issplit && bills.length > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119",
                                "tmc-cdm-common", new Object[0]), draftBillNo));
                    }

                    // Any unsplit stored bill blocks a split row, whatever its range.
                    boolean isExistNoSplit = false;
                    for (DynamicObject dynamicObject : bills) {
                        boolean isSplitDb = dynamicObject.getBoolean("issplit");
                        if (!isSplitDb) {
                            isExistNoSplit = true;
                            break;
                        }
                    }

                    if (isSupportSplit && issplit && isExistNoSplit) {
                        throw new KDBizException(String.format(ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119",
                                "tmc-cdm-common", new Object[0]), draftBillNo));
                    }

                    // The overlap test needs a range. On the add path checkSplitInfoAndAmount
                    // writes subbillrange for every split row as start-end text.
                    if (isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange)) {
                        Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                        Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                        for (DynamicObject bill : bills) {
                            DynamicObject[] finOrgInfoBills = BusinessDataServiceHelper.load("bd_finorginfo", "id,bank_cate", new QFilter[]{new QFilter("bebank", "=", drawerBankObjs[0].getPkValue())});
                            // 已经登记票据中子票包起始标识-子票包结束标识
                            String subBillRangeFrombase = bill.getString("subbillrange");
                            // 直接比较子票包范围
                            boolean isSameSubBillRange = this.isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
                            // 为空，说明bd_finorginfo金融机构信息没有维护此开票银行信息
                            if (finOrgInfoBills.length == 0) {
                                // When no financial-institution record exists for the row's bank,
                                // banks are compared by using the first three characters of the
                                // row's bank number as a prefix of the stored bill's bank number.
                                // Example: row bank 1021234 gives prefix 102, which matches a
                                // stored bank number starting with 102. A bank number shorter than
                                // three characters is used whole.
                                String number = drawerBankObjs[0].getString("number");
                                number = number.substring(0, Math.min(number.length(), 3));
                                // 校验开票银行
                                DynamicObject billdrawerbank = bill.getDynamicObject("drawerbank");
                                if (null != billdrawerbank && null != billdrawerbank.getString("number") && billdrawerbank.getString("number").startsWith(number) && isSameSubBillRange) {
                                    throw new KDBizException(String.format(ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119",
                                            "tmc-cdm-common", new Object[0]), draftBillNo));
                                }
                            } else {
                                // When such a record exists, the banks match if the row's bank and
                                // the stored bill's bank have bank categories with the same id.
                                DynamicObject bankCate = finOrgInfoBills[0].getDynamicObject("bank_cate");
                                if (!EmptyUtil.isEmpty(bankCate)) {
                                    Long id = bankCate.getLong("id");
                                    DynamicObject drawerBankDo = bill.getDynamicObject("drawerbank");
                                    DynamicObject[] finOrgInfoBillDos = drawerBankDo == null ? null : BusinessDataServiceHelper.load("bd_finorginfo", "id,bank_cate", new QFilter[]{new QFilter("bebank", "=", drawerBankDo.getPkValue())});
                                    DynamicObject bankCateDo = null;
                                    if (finOrgInfoBillDos != null && finOrgInfoBillDos.length > 0) {
                                        bankCateDo = finOrgInfoBillDos[0].getDynamicObject("bank_cate");
                                    }

                                    // When the stored bill has no drawer bank, or its bank has no
                                    // category, that bill never counts as a duplicate here.
                                    if (bankCateDo != null) {
                                        Long idDo = bankCateDo.getLong("id");
                                        if (id.compareTo(idDo) == 0 && isSameSubBillRange) {
                                            throw new KDBizException(String.format(ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119",
                                                    "tmc-cdm-common", new Object[0]), draftBillNo));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception exc) {
                errorMessage = StringUtils.isEmpty(exc.getMessage()) ? exc.toString() : exc.getMessage();
            } finally {
                // 如果错误消息输出不为空
                if (StringUtils.isNotEmpty(errorMessage)) {
                    // Logs the failure against the row's start index, then records it for the
                    // caller and removes it from the input list.
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    repeatDataList.add(rowData);
                    it.remove();
                }
            }
        }
        return repeatDataList;
    }

    /**
     * 判断子票包开始标识和结束标识是否与已登记票据区间段相交
     *
     * @param subBillRangeDb 数据库子票包范围
     * @param startFlag      开始标识
     * @param endFlag        结束标识
     * @return
     */
    private boolean isRepeatDraftBillNo(String subBillRangeDb, Long startFlag, Long endFlag) {
        // 判断子票包范围是否有重叠
        if (!StringUtils.isEmpty(subBillRangeDb) && subBillRangeDb.contains("-")) {
            // 已经登记票据中子票包起始标识
            Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
            // 已经登记票据中子票包结束标识
            Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
            // Closed ranges overlap when the new start lies inside the stored range, when the new
            // end lies inside it, or when the new range covers it completely. Example: against
            // stored 1-100, new 50-150 matches by its start, new 1-500 by coverage, and new
            // 101-200 does not match. A stored range that is empty or has no hyphen, such as the 0
            // that checkSplitInfoAndAmount writes for an unsplit row, never overlaps.
            return startFlag >= startFlagDb && startFlag <= endFlagDb
                    || endFlag >= startFlagDb && endFlag <= endFlagDb
                    || startFlag <= startFlagDb && endFlag >= endFlagDb;
        }

        return false;
    }

    /**
     * 结算方式承兑汇票时接收日期默认带出出票日期
     *
     * @param data
     */
    private void setAcceptDate(JSONObject data) {
        // Leaves a given acceptdate alone. Otherwise, for an acceptance settlement type it copies
        // the issuedate text into acceptdate, and for other types it leaves the field empty. The
        // type is looked up by number, which the earlier type check has already normalized.
        String acceptDate = data.getString("acceptdate");
        JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
        // On the add path, checkDraftBillTypeAndSettlementType has already failed rows without
        // draftbilltype. An update row without it is left as it is.
        if (EmptyUtil.isEmpty(acceptDate) && draftBillTypeNumberJSON != null) {
            String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
            QFilter draftBillTypeNumberFilter = new QFilter("number", "=", draftBillTypeNumber);
            DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype,defaulttime,defaultunit", new QFilter[]{draftBillTypeNumberFilter});
            if (!EmptyUtil.isEmpty(draftBillTypes)) {
                String settlementType = draftBillTypes[0].getString("settlementtype");
                boolean isAcceptance = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                        || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
                if (isAcceptance) {
                    data.put("acceptdate", data.getString("issuedate"));
                }
            }
        }
    }
}
