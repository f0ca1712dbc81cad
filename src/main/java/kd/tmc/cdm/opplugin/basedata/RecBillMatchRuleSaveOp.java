/*
 * Adds RecBillMatchRuleSaveValidator to the save of receive-bill match rules and returns no
 * business service, so this plugin contributes validation and nothing else to that save.
 */
package kd.tmc.cdm.opplugin.basedata;

import kd.tmc.cdm.business.validate.basedata.RecBillMatchRuleSaveValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @desc: 收票匹配规则保存服务
 * kd.tmc.cdm.opplugin.basedata.RecBillMatchRuleSaveOp
 */
public class RecBillMatchRuleSaveOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new RecBillMatchRuleSaveValidator();
    }
}
