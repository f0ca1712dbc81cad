/*
 * Hooks the save of electronic draft notice rules into the framework. EleNoticeRuleSaveValidator
 * checks the rule and EleNoticeRuleSaveService performs the save-side work, and each getter
 * returns a new instance per call, so the plugin is stateless.
 */
package kd.tmc.cdm.opplugin.basedata;

import kd.tmc.cdm.business.opservice.basedata.EleNoticeRuleSaveService;
import kd.tmc.cdm.business.validate.basedata.EleNoticeRuleSaveValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @desc: 电票通知规则保存服务
 * kd.tmc.cdm.opplugin.basedata.EleNoticeRuleSaveOp
 */
public class EleNoticeRuleSaveOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new EleNoticeRuleSaveService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new EleNoticeRuleSaveValidator();
    }
}
