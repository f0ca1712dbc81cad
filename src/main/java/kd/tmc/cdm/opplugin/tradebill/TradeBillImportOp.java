/*
 * Validates draft trade bill rows during a batch import, before they are saved. beforeSave first
 * runs the framework's own step. Then, if the import type option is "new" and rows exist, it walks
 * the rows and runs three checks on each in a fixed order: the referenced drafts must be audited,
 * each row's draft must exist with the row's draft status, and endorse or pledge counterparties
 * must pass the customer or supplier authorization check. A row that fails a check is logged as
 * failed at its start index and removed from the list before beforeSave returns.
 */
package kd.tmc.cdm.opplugin.tradebill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeBillImportOp extends BatchImportPlugin {
    private static Log LOGGERTOOL = LogFactory.getLog(TradeBillImportOp.class);
    private static final String NEW = "new";
    private static final String OVERRIDE = "override";
    private static final String OVERRIDE_NEW = "overridenew";
    private static final int MAX_IMPORT_SIZE = 10000000;
    private static final String IMPORT_TYPE = "importtype";
    private static final String KEY_FIELDS = "KeyFields";
    /**
     * 需要校验客户供应商权限的交易类型：背书、质押
     */
    private static final Set<String> checkTradeTypes = Stream.of(DraftTradeTypeEnum.ENDORSE.getValue(), DraftTradeTypeEnum.PLEDGE.getValue())
            .collect(Collectors.toSet());

    @Override
    protected int getBatchImportSize() {
        return TradeBillImportOp.MAX_IMPORT_SIZE;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        LOGGERTOOL.info("super.beforeSave >>> start...");
        super.beforeSave(billdatas, logger);
        LOGGERTOOL.info("super.beforeSave >>> end...");
        // Options come from the import context, and the import type read from them decides whether
        // any row checks run.
        Map<String, Object> options = this.ctx.getOption();
        dealData(billdatas, logger, options);
        LOGGERTOOL.info("beforeSave >>> end...");
    }

    private void dealData(List<ImportBillData> billdatas, ImportLogger logger, Map<String, Object> options) {
        Object importType = options.get(IMPORT_TYPE);
        LOGGERTOOL.info("dealData >>> importType is:" + importType + ",billdatas.size is:" + billdatas.size());
        // String.valueOf turns a missing option into "null". So override imports and imports with
        // no import type skip every check and keep all their rows.
        if (EmptyUtil.isNoEmpty(billdatas) && NEW.equals(String.valueOf(importType))) {
            // 新增时，处理单据
            handleAddData(billdatas, logger);
            LOGGERTOOL.info("handleAddData >>> end...");
        }
    }

    private List<ImportBillData> handleAddData(List<ImportBillData> billdatas, ImportLogger logger) {
        LOGGERTOOL.info("handleAddData >>> checkParams start...");
        return checkParams(billdatas, logger);
    }

    private List<ImportBillData> checkParams(List<ImportBillData> billdatas, ImportLogger logger) {
        // An explicit iterator is used so that failing rows can be removed while looping. Removing
        // through the list itself during a for-each loop would throw
        // ConcurrentModificationException.
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                // The checks stop at the first exception, so a row reports only its first error.
                checkDraftBillStatus(data);// 票据的单据状态必须为已审核
                checkDraftStatus(data); // 检查票据存在且票据状态一致，贴现的票据必须是已登记的状态
                checkOrgAuthCustomerOrSupply(data);// 背书和质押需要判断被背书人/被质押人是否有供应商/客户的权限
            }
            catch (final Exception exc) {
                errorMessage = StringUtils.isEmpty(exc.getMessage()) ? exc.toString() : exc.getMessage();
            }
            finally {
                // An exception without a message is logged by its class name.
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    // Removal edits the caller's list in place, so billdatas in beforeSave no
                    // longer holds the failed row.
                    it.remove();
                }
            }
        }
        return billdatas;
    }

    /**
     * 背书和质押需要判断被背书人/被质押人是否有供应商/客户的权限
     */
    private void checkOrgAuthCustomerOrSupply(final JSONObject data) {
        String tradeType = data.getString("tradetype");
        // The company number must match a bos_org record. With no match, get(0) throws and the row
        // fails.
        String companyNumber = data.getJSONObject("company").getString("number");
        DynamicObjectCollection queryCompanyData = QueryServiceHelper.query("bos_org", "id",
                new QFilter[] { new QFilter("number", "=", companyNumber) });
        long companyId = queryCompanyData.get(0).getLong("id");
        Long baseDataId = 0L;
        JSONObject baseData = null;
        // 是否是背书或者质押
        if (checkTradeTypes.contains(tradeType)) {
            String dealType = "";
            // Each case reads its own type field and counterparty field. The type value is also
            // the entity name that getDataId queries, so only bd_customer and bd_supplier get past
            // the if.
            switch (tradeType) {
                case "endorse":
                    dealType = data.getString("payeetypetext");
                    // A missing type field makes equals throw, and checkParams then reports that
                    // row as failed.
                    if (dealType.equals("bd_customer") || dealType.equals("bd_supplier")) {
                        baseData = data.getJSONObject("beendorsor");
                        // If no counterparty is given, the row gets no authorization check.
                        if (baseData != null) {
                            baseDataId = getDataId(baseData, dealType);
                            BaseDataHelper.checkCustomerOrSupplyAuth("Endorse", dealType, baseDataId, companyId);
                        }
                    }
                    break;
                case "pledge":
                    dealType = data.getString("pledgeetype");
                    if (dealType.equals("bd_customer") || dealType.equals("bd_supplier")) {
                        baseData = data.getJSONObject("pledgeebase");
                        if (baseData != null) {
                            baseDataId = getDataId(baseData, dealType);
                            BaseDataHelper.checkCustomerOrSupplyAuth("Pledge", dealType, baseDataId, companyId);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Looks up the counterparty by number in the entity named by dealType and returns the first
     * id. An unknown number throws from get(0), which fails the row.
     */
    private Long getDataId(final JSONObject baseData, final String dealType) {
        String number = baseData.getString("number");
        DynamicObjectCollection queryData = QueryServiceHelper.query(dealType, "id",
                new QFilter[] { new QFilter("number", "=", number) });
        return queryData.get(0).getLong("id");
    }

    /**
     * 导入行关联的票据，其单据状态必须为已审核
     */
    private void checkDraftBillStatus(final JSONObject data) {
        // An empty rptype defaults to receivebill, the same default checkDraftStatus uses, so both
        // checks filter drafts alike.
        String rpType =
                EmptyUtil.isEmpty(data.get("rptype")) ? "receivebill" : (String) data.get("rptype");
        JSONArray entrys = data.getJSONArray("entrys");
        // A set is used, so a draft number repeated across entry rows is queried once.
        Set<String> draftBillNoSet = new HashSet<>(8);
        for (int i = 0; i < entrys.size(); i++) {// 收集各分录行的票据号码
            JSONObject entry = entrys.getJSONObject(i);
            String draftBillNo = ((JSONObject) entry.get("draftbill")).getString("draftbillno");
            draftBillNoSet.add(draftBillNo);
        }
        // Numbers that are absent from the system just load nothing here. checkDraftStatus is the
        // check that reports them.
        QFilter qFilter = new QFilter("draftbillno", "in", draftBillNoSet);
        qFilter.and("rptype", "=", rpType);
        final DynamicObject[] draftBills =
                BusinessDataServiceHelper.load("cdm_draftbillf7", "id,draftbillno,billstatus", qFilter.toArray());
        // Example: rows naming drafts A and B, where A is audited and B has any other bill status,
        // throw on B with B's number in the message.
        for (DynamicObject draftBill : draftBills) {
            String billStatus = draftBill.getString("billstatus");
            if (!EmptyUtil.equals(billStatus, BillStatusEnum.AUDIT.getValue())) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("票据【%s】单据状态必须为已审核", "TradeBillImportOp_0", "tmc-cdm-common"),
                        draftBill.getString("draftbillno")));
            }
        }
    }

    /**
     * 检查票据状态：
     * 每个分录行的票据必须在系统中以已审核、相同票据状态存在（票据状态为空时按已登记处理）；
     * 贴现的票据必须是已登记的状态
     */
    private void checkDraftStatus(final JSONObject data) {
        String tradeType = data.getString("tradetype");
        String rpType =
                EmptyUtil.isEmpty(data.get("rptype")) ? "receivebill" : (String) data.get("rptype");
        JSONArray entrys = data.getJSONArray("entrys");
        Set<String> draftBillNoSet = new HashSet<>(8);
        Set<String> draftBillStatusSet = new HashSet<>(8);

        for (int i = 0; i < entrys.size(); i++) {
            JSONObject entry = entrys.getJSONObject(i);
            String draftBillNo = ((JSONObject) entry.get("draftbill")).getString("draftbillno");
            draftBillNoSet.add(draftBillNo);

            // A blank status on a row counts as registered.
            String draftBillStatus =
                    EmptyUtil.isEmpty(entry.getString("draftbillstatusfield")) ? "registered"
                            : entry.getString("draftbillstatusfield");
            draftBillStatusSet.add(draftBillStatus);
        }
        // The filter matches any collected number against any collected status, so it can load
        // more bills than the exact row pairs. The loop below pairs each row's number with that
        // row's own status.
        QFilter qFilter = new QFilter("draftbillno", "in", draftBillNoSet);
        qFilter.and("rptype", "=", rpType);
        qFilter.and("draftbillstatus", "in", draftBillStatusSet);
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        final DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_draftbillf7",
                "id,draftbillno,company,rptype,draftbillstatus,billstatus", qFilter.toArray());
        // Example: row 1 is draft A as registered and row 2 is draft B as endorsed. If the system
        // holds A as endorsed, the combined filter still loads A. Row 1 then finds no registered A
        // and fails with A's number and the registered label.
        for (int i = 0; i < entrys.size(); i++) {
            JSONObject entry = entrys.getJSONObject(i);
            String draftBillNo = ((JSONObject) entry.get("draftbill")).getString("draftbillno");
            String draftBillStatus =
                    EmptyUtil.isEmpty(entry.getString("draftbillstatusfield")) ? "registered"
                            : entry.getString("draftbillstatusfield");
            // 校验1：分录行的票据在系统中存在且票据状态一致
            boolean isMatch = false;
            for (DynamicObject draftBill : draftBills) {
                String draftBillNoDB = draftBill.getString("draftbillno");
                String draftBillStatusDB = draftBill.getString("draftbillstatus");
                isMatch = EmptyUtil.equals(draftBillNo, draftBillNoDB)
                        && EmptyUtil.equals(draftBillStatus, draftBillStatusDB);
                if (isMatch) {
                    break;
                }
            }
            if (!isMatch) {
                String draftBillStatusStr = getDraftBillStatusStr(draftBillStatus);
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "系统不存在票据【%1$s】票据状态为【%2$s】的票据号码", "TradeBillImportOp_1",
                        "tmc-cdm-common"), draftBillNo, draftBillStatusStr));
            }
            // 校验2：贴现时，票据必须为已登记状态
            boolean isMatchNotRegistered = false;
            // A match above already requires the stored status to equal the row's. So this check
            // fails exactly when a discount row names a status other than registered, for example
            // an endorsed draft B listed as endorsed.
            if (EmptyUtil.equals(tradeType, "discount")) {
                for (DynamicObject draftBill : draftBills) {
                    String draftBillStatusDB = draftBill.getString("draftbillstatus");
                    isMatchNotRegistered = EmptyUtil.equals(draftBillNo, draftBill.getString("draftbillno"))
                            && EmptyUtil.equals(draftBillStatus, draftBillStatusDB)
                            && !EmptyUtil.equals("registered", draftBillStatusDB);
                    if (isMatchNotRegistered) {
                        break;
                    }
                }
                if (isMatchNotRegistered) {
                    String draftBillStatusStr = getDraftBillStatusStr(draftBillStatus);
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "导入业务处理为票据贴现单据，票据【%1$s】票据状态为【%2$s】，必须为已登记状态", "TradeBillImportOp_2",
                            "tmc-cdm-common"), draftBillNo, draftBillStatusStr));
                }
            }
        }
    }

    /**
     * Maps a status code to its localized label for error messages. An empty code gives an empty
     * string, and an unrecognized code gives the literal "error status".
     */
    private String getDraftBillStatusStr(final String draftBillStatus) {
        String draftBillStatusStr = "";
        if (EmptyUtil.isEmpty(draftBillStatus)) {
            return draftBillStatusStr;
        }
        switch (draftBillStatus) {
            case "registered":
                draftBillStatusStr = ResManager.loadKDString("已登记", "DraftBillStatusEnum_0", "tmc-cdm-common");
                break;
            case "pledged":
                draftBillStatusStr = ResManager.loadKDString("已质押", "DraftBillStatusEnum_1", "tmc-cdm-common");
                break;
            case "collocated":
                draftBillStatusStr = ResManager.loadKDString("已托管", "DraftBillStatusEnum_2", "tmc-cdm-common");
                break;
            case "endorsed":
                draftBillStatusStr = ResManager.loadKDString("已背书", "DraftBillStatusEnum_3", "tmc-cdm-common");
                break;
            case "discounted":
                draftBillStatusStr = ResManager.loadKDString("已贴现", "DraftBillStatusEnum_4", "tmc-cdm-common");
                break;
            case "collected":
                draftBillStatusStr = ResManager.loadKDString("已托收", "DraftBillStatusEnum_5", "tmc-cdm-common");
                break;
            case "splited":
                draftBillStatusStr = ResManager.loadKDString("已拆分", "DraftBillStatusEnum_8", "tmc-cdm-common");
                break;
            default:
                draftBillStatusStr = "error status";
                break;
        }
        return draftBillStatusStr;
    }
}
