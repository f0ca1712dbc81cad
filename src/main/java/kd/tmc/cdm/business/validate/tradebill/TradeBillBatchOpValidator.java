/*
 * Allows withdrawing a submission only for trade bills whose billstatus is submitted; any other
 * billstatus fails with one message.
 */
package kd.tmc.cdm.business.validate.tradebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 交易处理单撤销提交校验:只有已提交的单据可以撤销
 */
public class TradeBillBatchOpValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        // A null status also fails here.
        if (!BillStatusEnum.SUBMIT.getValue().equals(bill.getString("billstatus"))) {
            return ResManager.loadKDString("只有已提交的单据才能撤销提交。", "TradeBillBatchOpValidator_0", "tmc-cdm-business");
        }
        return null;
    }
}
