/*
 * Imports electronic draft sign-in records into cdm_electronic_sign_deal. For each incoming row,
 * fillDefaultDataAndCheck looks for an existing received, reply-type record with the same bill
 * number, agreement number and sub-range, and raises a duplicate error when that record's entry
 * count matches the row's. After the batch, afterImportOp reloads the rows reported as successful
 * and fills in derived fields such as data source, operation status, return-note flag and the
 * initial sub-range and amount. It then saves all of them in one call. Rows are keyed on id and
 * imported with the overridenew type.
 */
package kd.tmc.cdm.opplugin.elcDraft;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.ReturnNoteSetHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.opplugin.sysimport.AbstractTmcBatchImportPlugin;

/**
 * 电票签收处理导入
 * kd.tmc.cdm.opplugin.elcDraft.ElectronicSignImportOp
 */
public class ElectronicSignImportOp extends AbstractTmcBatchImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(ElectronicSignImportOp.class);
    private static final String CDM_ELECTRONIC_SIGN_DEAL = "cdm_electronic_sign_deal";

    @Override
    protected void beforeImportOp(Map<String, Object> rowdata, Map<String, Object> option) {
        this.fillDefaultDataAndCheck(rowdata);
    }

    @Override
    protected void afterImportOp(List<Map<String, Object>> datas) {
        // A null or empty result list means there is nothing to reload or save.
        if (datas == null || datas.size() <= 0) {
            return;
        }
        // The success value is cast to Boolean and unboxed, so every result map must carry it.
        // Only ids from successful rows are loaded.
        DynamicObject[] electronicSignBills = TmcDataServiceHelper.load(datas.stream()
                .filter(elem -> (Boolean) elem.get("success"))
                .map(elem -> elem.get("id")).toArray(), EntityMetadataCache.getDataEntityType(CDM_ELECTRONIC_SIGN_DEAL));
        for (DynamicObject electronicSignBill : electronicSignBills) {
            // Each bill is filled inside its own try block, so an exception only stops the filling
            // of that bill. The error is logged, and the bill is still saved with whatever fields
            // were set before the failure.
            try {
                electronicSignBill.set("datasource", "import");
                electronicSignBill.set("opstatus", DraftBillOpStatusEnum.SYNC_SUCCESS.getValue());
                // 写入returnnotetag字段
                boolean isReturnNote = ReturnNoteSetHelper.isReturnNote(electronicSignBill.getDynamicObject("company"), electronicSignBill);
                electronicSignBill.set("returnnotetag", isReturnNote);
                // 设置为收票
                electronicSignBill.set("rptype", ReceivePayTypeEnum.RECEIVEBILL.getValue());
                //设置opstatus
                if (StringUtils.isEmpty(electronicSignBill.getString("opstatus"))) {
                    electronicSignBill.set("opstatus", DraftBillOpStatusEnum.SYNC_SUCCESS.getValue());
                }
                // 兼容老的数据:如果原先字段没有 则默认回填
                String queryDraftType = electronicSignBill.getString("querydrafttype");
                // A blank querydrafttype becomes the REPLY value, and any existing value is kept,
                // so older records end up with the same type the duplicate check filters on.
                electronicSignBill.set("querydrafttype", StringUtils.isEmpty(queryDraftType) ? EleDraftExistCatEnum.REPLY.getValue() : queryDraftType);

                electronicSignBill.set("applicantacctext", electronicSignBill.getString("conectno"));
                //收款是否生成应收or应付
                electronicSignBill.set("isinsertpayorrec", Boolean.TRUE);
                // 出票人子系列
                String subRange = StringUtils.isEmpty(electronicSignBill.getString("subrange")) ? "0" : electronicSignBill.getString("subrange");
                electronicSignBill.set("subrange", subRange);
                electronicSignBill.set("initsubrange", subRange);
                // initsubrange and initamount snapshot the current sub-range and amount at import
                // time.
                electronicSignBill.set("initamount", electronicSignBill.getBigDecimal("amount"));
                // interfacetype becomes "1" when cirstatus is empty and "0" otherwise. For
                // example, a row with no circulation status gets "1".
                electronicSignBill.set("interfacetype", StringUtils.isEmpty(electronicSignBill.getString("cirstatus")) ? "1" : "0");
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
        // All loaded bills are saved together in a single call after the loop, including any whose
        // filling threw.
        SaveServiceHelper.save(electronicSignBills);
    }

    @Override
    public String getDefaultImportType() {
        return "overridenew";
    }

    @Override
    public String getDefaultKeyFields() {
        return "id";
    }

    /**
     * 导入校验规则:
     * 按票据号码、收票、回复类查询、协议编号、子系列查询已有数据,
     * 若已存在且子分录数量与导入数据相同,则提示重复。
     *
     * @param data 导入数据
     */
    private void fillDefaultDataAndCheck(Map<String, Object> data) {
        // The row values are cast to String, so a non-string billno, conectno or subrange would
        // throw ClassCastException here.
        String billNo = (String) data.get("billno");
        String connectNo = (String) data.get("conectno");
        // 子系列
        String subRange = (String) data.get("subrange");
        // 构造查询条件
        QFilter signImpFilter = new QFilter("billno", "=", billNo);
        signImpFilter.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
        signImpFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.REPLY.getValue()));
        // 商业汇票承兑协议
        signImpFilter.and(new QFilter("conectno", "=", connectNo));
        // 出票人子系列
        signImpFilter.and(new QFilter("subrange", "=", subRange == null ? "0" : subRange));
        // 查询
        DynamicObject[] draftBillList = BusinessDataServiceHelper.load(CDM_ELECTRONIC_SIGN_DEAL,
                "id,rptype,billno,ticketstatus,opstatus,bizdate,conectno,bankconsultno,createtime,entryentity,subrange,isnotesideserror,tradetype," +
                        "ebstatus,preholdername,company,entryentity,draftaccount,isautosignin",
                new QFilter[]{signImpFilter});
        // When several records match the filter, only the first one's entry count is compared.
        if (draftBillList.length > 0) {
            // 已有数据子分录数量
            int currentSize = draftBillList[0].getDynamicObjectCollection("entryentity").size();
            // 导入数据子分录数量
            JSONArray entryEntityArray = (JSONArray) data.get("entryentity");
            int size = entryEntityArray.size();
            // Matching counts count as a duplicate. For example, an existing record with 2 entries
            // rejects an import row with 2 entries, while a row with 3 entries passes this check.
            if (size == currentSize) {
                // 提示重复不进行写入业务库数据。
                addErrMessage(String.format(ResManager.loadKDString("票据号码“%s”重复，无法导入。", "ElectronicSignImportOp_0", "tmc-cdm-opplugin", new Object[0]), billNo));
            }
        }
    }
}
