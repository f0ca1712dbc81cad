/*
 * Blocks the operation on a trade bill once any cas_paybill names it as sourcebillid.
 */
package kd.tmc.cdm.business.validate.tradebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;

/**
 * 交易处理单变更校验:已下推付款单时不允许
 */
public class TradeBillChangeValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        // Only existence matters: the payment bill's status and count are not read, and one query
        // runs per trade bill.
        QFilter filter = new QFilter("sourcebillid", "=", bill.getPkValue());
        if (QueryServiceHelper.exists("cas_paybill", filter.toArray())) {
            return ResManager.loadKDString("交易处理单已生成付款单,不允许操作。", "TradeBillChangeValidator_0", "tmc-cdm-business");
        }
        return null;
    }
}
