/*
 * Adds RecBillNoticeRuleSaveValidator to the save of receipt notice rules and returns no business
 * service, so this plugin only validates and leaves the save itself to the framework.
 */
package kd.tmc.cdm.opplugin.basedata;

import kd.tmc.cdm.business.validate.basedata.RecBillNoticeRuleSaveValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @desc: 收款通知规则保存OP
 * kd.tmc.cdm.opplugin.basedata.RecBillNoticeRuleSaveOp
 */
public class RecBillNoticeRuleSaveOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new RecBillNoticeRuleSaveValidator();
    }
}
