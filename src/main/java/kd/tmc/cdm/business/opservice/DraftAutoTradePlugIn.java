/*
 * Sets each draft's end status from the automatic trade named in the operation variables, clears
 * its guarantee for an unguarantee business type, and saves the drafts. The tradeType variable
 * picks the status through TRADE_STATUS, and the biztype variable decides the guarantee clearing.
 * Both can apply to the same drafts.
 */
package kd.tmc.cdm.business.opservice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;

/**
 * 票据自动业务：按自动操作插件设置的业务（tradeType 解付/托收/解除质押，biztype 解保），办理通过校验的票据并保存。
 * 应付票据自动解付、自动解保，应收票据自动托收、自动解除质押、自动解保共用。
 */
public class DraftAutoTradePlugIn extends AbstractOperationServicePlugIn {

    /** The draft status each automatic trade leaves. */
    private static final Map<String, String> TRADE_STATUS = Map.of(
            DraftTradeTypeEnum.PAYOFF.getValue(), DraftBillStatusEnum.PAYOFFED.getValue(),
            DraftTradeTypeEnum.COLLECT.getValue(), DraftBillStatusEnum.COLLECTED.getValue(),
            DraftTradeTypeEnum.RLSPLEDGE.getValue(), DraftBillStatusEnum.REGISTERED.getValue());

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Map<String, String> variables = getOption().getVariables();
        // An absent or unmapped tradeType yields null here. For example, an absent tradeType
        // becomes the empty string, which has no entry in the map.
        String draftStatus = TRADE_STATUS.get(variables.getOrDefault("tradeType", ""));
        boolean unGuarantee = GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue().equals(variables.get("biztype"));
        // With neither a status nor an unguarantee there is nothing to change, so the drafts are
        // not saved again.
        if (draftStatus == null && !unGuarantee) {
            return;
        }
        for (DynamicObject draft : e.getDataEntities()) {
            if (draftStatus != null) {
                draft.set("draftbillstatus", draftStatus);
            }
            if (unGuarantee) {
                // 解保：票据的担保结束
                draft.set("guarantee", null);
            }
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
