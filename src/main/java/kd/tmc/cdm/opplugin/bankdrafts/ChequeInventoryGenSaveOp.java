/*
 * Attaches ChequePurchValidator to the save of generated cheques and returns no business service,
 * so this plugin contributes validation and nothing else to the operation.
 */
package kd.tmc.cdm.opplugin.bankdrafts;

import kd.tmc.cdm.business.validate.cheque.ChequePurchValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @desc :生成票据保存校验
 * kd.tmc.cdm.opplugin.bankdrafts.ChequeInventoryGenSaveOp
 */
public class ChequeInventoryGenSaveOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ChequePurchValidator();
    }
}
