/*
 * Stops the unaudit of a discount application once any cdm_drafttradebill has it as sourcebillid.
 */
package kd.tmc.cdm.business.validate.payablebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;

/**
 * 贴现申请反审核校验:已生成交易处理单时不允许反审核
 */
public class DiscountApplyBillUnAuditValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        QFilter filter = new QFilter("sourcebillid", "=", bill.getPkValue());
        // Runs one existence query per bill and does not look at the trade bill's status.
        if (QueryServiceHelper.exists("cdm_drafttradebill", filter.toArray())) {
            return ResManager.loadKDString("贴现申请已生成交易处理单,不允许反审核。", "DiscountApplyBillUnAuditValidator_0", "tmc-cdm-business");
        }
        return null;
    }
}
