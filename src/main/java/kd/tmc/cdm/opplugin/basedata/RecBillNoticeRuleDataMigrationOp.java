/*
 * Runs the receipt notice rule data migration through a new RecBillNoticeRuleMigrationService on
 * each call, with no validator, so the plugin places no checks in front of the migration.
 */
package kd.tmc.cdm.opplugin.basedata;

import kd.tmc.cdm.business.opservice.basedata.RecBillNoticeRuleMigrationService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @desc: 收款通知规则数据迁移
 * kd.tmc.cdm.opplugin.basedata.RecBillNoticeRuleDataMigrationOp
 */
public class RecBillNoticeRuleDataMigrationOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new RecBillNoticeRuleMigrationService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return null;
    }
}
