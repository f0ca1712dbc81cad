/*
 * After field mapping converts receivable bills into receipt bills, this plugin completes each
 * generated bill. It loads the source receivable bill by the id of the first convert-source row.
 * It then sets the settlement type, the draftbill link, payer and payer-bank fields, status D and
 * a draft info entry. When the option variable fromGenRecBill is "true", values passed in e_
 * option variables replace the settlement type, receiving type, payer, fund flow item and
 * description, and the status becomes A. Without that flag, an empty settlement type is taken from
 * the draft bill type.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class Receivable2RecConvertPlugin extends AbstractConvertPlugIn {
    /**
     * Logs the deliver type, the open bank name and the end of each bill's processing at info
     * level.
     */
    private static final Log LOG = LogFactory.getLog(Receivable2RecConvertPlugin.class);

    /**
     * Edits each target bill in place after the standard mapping, so values set here replace
     * mapped values.
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        // Each ExtendedDataEntity found under the target main entity name wraps one generated
        // receipt bill.
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, String> opVarMap = this.getOption().getVariables();
        String fromGenRecBill = opVarMap.getOrDefault("fromGenRecBill", "false");
        // The flag is true only when the variable is exactly "true"; "TRUE", "1" or a missing key
        // leave it false.
        boolean fromGenRecBillFlag = EmptyUtil.isNoEmpty(opVarMap) && "true".equals(fromGenRecBill);

        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            DynamicObject recBill = billDataEntity.getDataEntity();
            // Only the first source row is read, so a bill built from several receivable bills is
            // filled from the first one.
            List<DynamicObject> srcData = (List)billDataEntity.getValue("ConvertSource");
            Object id = e.getFldProperties().get("id").getValue(srcData.get(0));
            DynamicObject receivableBill = BusinessDataServiceHelper.loadSingle(id, "cdm_receivablebill");
            Object eSettleType = opVarMap.get("e_settletype");
            // The variable is used only when it parses to a positive long: "0" takes the else
            // branch, and a non-numeric value throws NumberFormatException.
            if (fromGenRecBillFlag && EmptyUtil.isNoEmpty(eSettleType) && Long.parseLong(eSettleType.toString()) > 0L) {
                DynamicObject[] eSettleTypeDb = BusinessDataServiceHelper.load(new Object[]{Long.parseLong(eSettleType.toString())}, EntityMetadataCache.getDataEntityType("bd_settlementtype"));
                // An id that matches no settlement type sets the field to 0 instead of keeping the
                // mapped value.
                recBill.set("settletype", eSettleTypeDb.length == 0 ? 0 : eSettleTypeDb[0]);
            } else {
                DynamicObject draftBillType = receivableBill.getDynamicObject("draftbilltype");
                // The bill type is reloaded with just the two settlement fields that are read
                // below.
                draftBillType = BusinessDataServiceHelper.loadSingle(draftBillType.getPkValue(), "cdm_billtype", "settlementtype, settlementtypebd");
                DynamicObject settletypeDyn = recBill.getDynamicObject("settletype");
                // A settlement type already filled by mapping is kept; only an empty one is
                // derived here.
                if (Objects.nonNull(draftBillType) && EmptyUtil.isEmpty(settletypeDyn)) {
                    DynamicObjectCollection settlementTypeMulti = draftBillType.getDynamicObjectCollection("settlementtypebd");
                    // The multi-select settlement types win, and the first row is used; with none,
                    // the single settlementtype value picks the bank or business constant, and any
                    // other value leaves the field empty.
                    if (settlementTypeMulti.isEmpty()) {
                        String settlementType = draftBillType.getString("settlementtype");
                        if (Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                            recBill.set("settletype", BusinessDataServiceHelper.loadSingle(CdmBizConstant.SETTLEMENTTYPE_BANK, "bd_settlementtype"));
                        } else if (Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
                            recBill.set("settletype", BusinessDataServiceHelper.loadSingle(CdmBizConstant.SETTLEMENTTYPE_BUSINESS, "bd_settlementtype"));
                        }
                    } else {
                        recBill.set("settletype", settlementTypeMulti.get(0).get("fbasedataid"));
                    }
                }
            }

            // Points the receipt bill back at its receivable bill through the multi-select
            // draftbill field, replacing any mapped value.
            DynamicObjectCollection draftBillMulti = TmcDataServiceHelper.generateMultiPropValue(recBill, "draftbill", new DynamicObject[]{receivableBill});
            recBill.set("draftbill", draftBillMulti);
            // The deliver is taken as the payer; with no deliver, payer is null, itempayer 0 and
            // payername empty.
            DynamicObject deliver = receivableBill.getDynamicObject("deliver");
            recBill.set("payer", deliver == null ? null : deliver.getPkValue());
            recBill.set("itempayer", deliver == null ? 0 : deliver);
            recBill.set("payername", deliver == null ? "" : deliver.get("name"));
            // D is the default status; the fromGenRecBill branch later sets A.
            recBill.set("billstatus", "D");
            String deliverType = receivableBill.getString("delivertype");
            LOG.info("is start to set data:" + deliverType);
            // Deliver type "other" uses the free-text account; otherwise the base-data account is
            // used and the open bank name is matched to a bank record.
            if ("other".equals(deliverType)) {
                recBill.set("payeracctbanknum", receivableBill.getString("deliveraccounttext"));
            } else {
                recBill.set("payeracctbanknum", receivableBill.getString("deliveraccountbase"));
                DynamicObject deliverOpenBank = receivableBill.getDynamicObject("deliveropenbank");
                if (EmptyUtil.isNoEmpty(deliverOpenBank)) {
                    String openBank = deliverOpenBank.getString("name");
                    LOG.info("openBank is:" + openBank);
                    if (EmptyUtil.isNoEmpty(openBank)) {
                        // The match is on exact name; if nothing matches, f7_payerbank keeps its
                        // mapped value but payerbankname is still set.
                        DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle("bd_bebank", "id", new QFilter[]{new QFilter("name", "=", openBank)});
                        if (EmptyUtil.isNoEmpty(bdBebankDO)) {
                            recBill.set("f7_payerbank", bdBebankDO.getPkValue());
                        }

                        recBill.set("payerbankname", openBank);
                    }
                }
            }

            // Each e_ variable below, when present, overrides the values set above.
            if (fromGenRecBillFlag) {
                Object eReceivingType = opVarMap.get("e_receivingtype");
                if (!ObjectUtils.isEmpty(eReceivingType)) {
                    // Unlike e_settletype there is no positive check here; a value that matches
                    // nothing sets 0.
                    DynamicObject[] eReceivingTypeDb = BusinessDataServiceHelper.load(new Object[]{Long.parseLong(eReceivingType.toString())}, EntityMetadataCache.getDataEntityType("cas_receivingbilltype"));
                    recBill.set("receivingtype", eReceivingTypeDb.length == 0 ? 0 : eReceivingTypeDb[0]);
                }

                Object ePayerType = opVarMap.get("e_payertype");
                Object ePayerBaseType = opVarMap.get("e_payerbasetype");
                Object ePayer = opVarMap.get("e_payer");
                Object ePayerId = opVarMap.get("e_payerid");
                // An empty variable writes the current value back, so it is kept.
                recBill.set("payertype", ObjectUtils.isEmpty(ePayerType) ? recBill.get("payertype") : ePayerType.toString());
                recBill.set("itempayertype", ObjectUtils.isEmpty(ePayerBaseType) ? recBill.get("itempayertype") : ePayerBaseType.toString());
                recBill.set("payername", ObjectUtils.isEmpty(ePayer) ? recBill.get("payername") : ePayer.toString());
                // The payer is loaded only for a positive id and a payer type other than "other".
                // For example, e_payerid "0" skips the lookup and leaves the name taken from
                // e_payer.
                if (!ObjectUtils.isEmpty(ePayerId) && Long.parseLong(ePayerId.toString()) > 0L
                        && !ObjectUtils.isEmpty(ePayerType) && !"other".equals(ePayerType)) {
                    // the payer type variable names the entity to load the payer from
                    DynamicObject[] ePayerIdDb = BusinessDataServiceHelper.load(new Object[]{Long.parseLong(ePayerId.toString())}, EntityMetadataCache.getDataEntityType(ePayerType == null ? "" : ePayerType.toString()));
                    recBill.set("itempayer", ePayerIdDb.length == 0 ? 0 : ePayerIdDb[0]);
                    // If no record is found, payer becomes 0 and the name falls back to the
                    // receivable bill's delivername.
                    recBill.set("payer", ePayerIdDb.length == 0 ? 0L : ePayerIdDb[0].getLong("id"));
                    recBill.set("payername", ePayerIdDb.length == 0 ? receivableBill.getString("delivername") : ePayerIdDb[0].get("name"));
                }

                Object eFundFlowItem = opVarMap.get("e_fundflowitem");
                if (!ObjectUtils.isEmpty(eFundFlowItem)) {
                    // The same fund flow item, or 0 if none is found, goes on every entry row.
                    DynamicObject[] eFundFlowItemDb = BusinessDataServiceHelper.load(new Object[]{Long.parseLong(eFundFlowItem.toString())}, EntityMetadataCache.getDataEntityType("cas_fundflowitem"));
                    DynamicObjectCollection entryRows = recBill.getDynamicObjectCollection("entry");
                    for (DynamicObject entryRow : entryRows) {
                        entryRow.set("e_fundflowitem", eFundFlowItemDb.length == 0 ? 0 : eFundFlowItemDb[0]);
                    }
                }

                Object eExplain = opVarMap.get("e_explain");
                // The check below runs on the resulting description, whether it came from
                // e_explain or from mapping.
                if (EmptyUtil.isNoEmpty(eExplain)) {
                    recBill.set("txt_description", eExplain.toString());
                }

                String txt_description = recBill.getString("txt_description");
                if (EmptyUtil.isNoEmpty(txt_description)) {
                    // A description equal to the localized text under key
                    // Receivable2RecConvertPlugin_1 is replaced by the text under
                    // Receivable2RecConvertPlugin_2.
                    boolean isAlloc = ResManager.loadKDString("票据池内背书", "Receivable2RecConvertPlugin_1", "tmc-cdm-opplugin", new Object[0]).equals(txt_description);
                    if (isAlloc) {
                        recBill.set("txt_description", ResManager.loadKDString("票据生单", "Receivable2RecConvertPlugin_2", "tmc-cdm-opplugin", new Object[0]));
                    }
                }

                // Overrides the D status set earlier.
                recBill.set("billstatus", "A");
                // With no payer type variable, the deliverer's type is used, as the payer is the
                // deliverer.
                recBill.set("payertype", ObjectUtils.isEmpty(ePayerType) ? receivableBill.getString("delivertype") : recBill.get("payertype"));
                // Writes the base-data account number even when the deliver type is "other",
                // replacing the free-text account set above.
                recBill.set("payeracctbanknum", receivableBill.getString("deliveraccountbase"));
                // A receiving type with ispartreceivable gives SalesRec and one without gives
                // OtherRec; with no receiving type, biztype keeps its mapped value.
                DynamicObject receivingType = recBill.getDynamicObject("receivingtype");
                if (!ObjectUtils.isEmpty(receivingType)) {
                    boolean isPartReceivable = receivingType.getBoolean("ispartreceivable");
                    if (isPartReceivable) {
                        recBill.set("biztype", "SalesRec");
                    } else {
                        recBill.set("biztype", "OtherRec");
                    }
                }
            }

            // Runs on both paths, appending a draft info entry built from the receivable bill.
            DynamicObjectCollection draftInfoEntries = recBill.getDynamicObjectCollection("cas_draftinfo");
            CasHelper.addCasRecDraftInfoEntry(draftInfoEntries, new DynamicObject[]{receivableBill});
            LOG.info("set data end");
        }

    }
}
