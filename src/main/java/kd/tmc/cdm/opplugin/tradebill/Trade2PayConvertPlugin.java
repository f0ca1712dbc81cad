/*
 * Fills in a payment bill pushed down from a draft trade bill, after the platform's field mapping
 * has run. For each target bill it reloads the source trade bill by id. It copies the drafts of
 * the trade bill's entry rows into the multi-value draft field and into the draft detail entries.
 * It then picks the settlement type from the first draft's bill type, sets the bill status, and
 * takes the payee from the trade bill's endorsee.
 */
package kd.tmc.cdm.opplugin.tradebill;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @description 票据交易单下推付款单后的字段补充
 */
public class Trade2PayConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();

        //获取下推后的扩展实体
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            DynamicObject payBill = billDataEntity.getDataEntity();
            // Only the first source row is read, so each payment bill is filled from a single
            // trade bill. Its id is read through the mapped field property.
            List<DynamicObject> srcData = ((List<DynamicObject>) billDataEntity.getValue("ConvertSource"));

            Object id = e.getFldProperties().get("id").getValue(srcData.get(0));
            // The trade bill is reloaded by id so that its entry rows and endorsee can be read
            // below.
            DynamicObject draftTradeBill = BusinessDataServiceHelper.loadSingle(id, "cdm_drafttradebill");
            DynamicObjectCollection entrys = draftTradeBill.getDynamicObjectCollection("entrys");
            DynamicObject[] draftBills = entrys.stream().map(row -> row.getDynamicObject("draftbill")).toArray(DynamicObject[]::new);
            // 汇票字段(多值)
            DynamicObjectCollection draftBillMulti = TmcDataServiceHelper.generateMultiPropValue(payBill, "draftbill", draftBills);
            payBill.set("draftbill", draftBillMulti);
            // 新增票据明细
            DynamicObjectCollection draftInfoEntries = payBill.getDynamicObjectCollection("cas_draftinfo");
            CasHelper.addCasDraftInfoEntry(draftInfoEntries, draftBills);
            // 结算方式取第一张票据的票据类型的结算方式
            DynamicObject draftBill = draftBills[0];
            DynamicObject draftBillType = draftBill.getDynamicObject("draftbilltype");
            // The bill type is reloaded with just its two settlement fields. If loading returns
            // null, the settlement type keeps its mapped value.
            draftBillType = BusinessDataServiceHelper.loadSingle(draftBillType.getPkValue(), "cdm_billtype", "settlementtype, settlementtypebd");
            if (Objects.nonNull(draftBillType)) {
                // 是否多值结算
                DynamicObjectCollection settlementTypeMulti = draftBillType.getDynamicObjectCollection("settlementtypebd");
                // A non-empty multi-value list wins, and its first entry's base data becomes the
                // settlement type. Otherwise the single value is mapped to a fixed bank or
                // business record, and any other single value leaves settletype unchanged.
                if (settlementTypeMulti.isEmpty()) {
                    // 单值
                    String settlementType = draftBillType.getString("settlementtype");
                    if (Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                        payBill.set("settletype", BusinessDataServiceHelper.loadSingle(CdmBizConstant.SETTLEMENTTYPE_BANK, "bd_settlementtype"));
                    } else if (Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
                        payBill.set("settletype", BusinessDataServiceHelper.loadSingle(CdmBizConstant.SETTLEMENTTYPE_BUSINESS, "bd_settlementtype"));
                    }
                } else {
                    payBill.set("settletype", settlementTypeMulti.get(0).get("fbasedataid"));
                }
            }
            payBill.set("billstatus", "D");

            // 收款人 = 被背书人
            DynamicObject beendorsor = draftTradeBill.getDynamicObject("beendorsor");
            // With no endorsee, both payee fields are set to null.
            payBill.set("payee", beendorsor == null ? null : beendorsor.getPkValue());
            payBill.set("payeename", beendorsor == null ? null : beendorsor.get("name"));
        }
    }
}
