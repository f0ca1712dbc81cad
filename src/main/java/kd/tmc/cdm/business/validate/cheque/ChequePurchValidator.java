/*
 * Rejects saving a cheque whose billno already exists on another cdm_cheque_purch record of the
 * same org.
 */
package kd.tmc.cdm.business.validate.cheque;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;

/**
 * 支票保存校验:同一组织下支票号码不能重复
 */
public class ChequePurchValidator extends AbstractBillCheckValidator {

    @Override
    protected String check(DynamicObject bill) {
        // The same number in a different org passes. The bill's own id is excluded, so saving it
        // again does not clash with itself.
        QFilter filter = new QFilter("billno", "=", bill.getString("billno"))
                .and("org", "=", bill.get("org"))
                .and("id", "!=", bill.getPkValue());
        if (QueryServiceHelper.exists("cdm_cheque_purch", filter.toArray())) {
            return String.format(ResManager.loadKDString("支票号码%s已存在。", "ChequePurchValidator_0", "tmc-cdm-business"), bill.getString("billno"));
        }
        return null;
    }
}
