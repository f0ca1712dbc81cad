/*
 * Makes each saved electronic notice rule the enabled one for its org. It sets the rule enabled,
 * then loads the org's other enabled rules, disables them and saves them.
 */
package kd.tmc.cdm.business.opservice.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 电票通知规则保存：保存的规则成为其组织唯一启用的规则，组织的其他规则停用。
 */
public class EleNoticeRuleSaveService implements ITmcBizOppService {
    @Override
    public void process(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            bill.set("enable", true);
            // The id condition excludes the rule being saved; the bill's own enable flag is left
            // for the save operation to persist.
            QFilter others = new QFilter("org", "=", bill.getLong("org.id"))
                    .and("enable", "=", true).and("id", "!=", bill.getPkValue());
            DynamicObject[] rules = BusinessDataServiceHelper.load("cdm_elenoticerule", "id,enable", others.toArray());
            for (DynamicObject rule : rules) {
                rule.set("enable", false);
            }
            SaveServiceHelper.save(rules);
        }
    }
}
