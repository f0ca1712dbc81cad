/*
 * Runs the automatic guarantee-release operation for payable bills. It reuses the pay-off
 * validator and, before the operation transaction, stores the un-guarantee value under the
 * "biztype" option variable for steps that read it.
 */
package kd.tmc.cdm.opplugin.payablebill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.validate.payablebill.PayableBillPayOffValidator;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;

/**
 * 
 * 应付票据-自动解保
 *
 */
public class PayableBillAutoUnGuaranteeOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(PayableBillAutoUnGuaranteeOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayableBillPayOffValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        logger.info("PayableBillAutoUnGuaranteeOp process is start");
        // Set before the transaction starts; unlike the automatic pay-off operation, this writes
        // "biztype" rather than "tradeType" and sets no "isfromauto" flag.
        getOption().setVariableValue("biztype", GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue());
        logger.info("PayableBillAutoUnGuaranteeOp process is end");
    }
}
