/*
 * Runs the automatic pay-off operation for payable bills. It registers a pay-off validator, then,
 * before the operation transaction, marks the operation option with the pay-off trade type and an
 * automatic-origin flag so that later steps reading that option can tell this run apart.
 */
package kd.tmc.cdm.opplugin.payablebill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.validate.payablebill.PayableBillPayOffValidator;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;

/**
 * 
 * 应付票据-自动解付
 *
 */
public class PayableBillAutoPayOffOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(PayableBillAutoPayOffOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Added after the parent's validators, so PayableBillPayOffValidator runs alongside any
        // the parent registers, not instead of them.
        e.addValidator(new PayableBillPayOffValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        logger.info("PayableBillAutoPatOffService process is start");
        getOption().setVariableValue("tradeType", DraftTradeTypeEnum.PAYOFF.getValue());
        getOption().setVariableValue("isfromauto", "y");
        logger.info("PayableBillAutoPatOffService process is end");
    }

}
