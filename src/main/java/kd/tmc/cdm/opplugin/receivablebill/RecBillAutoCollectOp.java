/*
 * Adds a validator and sets the operation's "tradeType" variable to the collection trade type
 * before the operation transaction runs.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.validate.receivablebill.ReceiveBillRpTypeValidator;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;

/**
 * @Description: 操作插件，设置交易类型为托收
 */
public class RecBillAutoCollectOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(RecBillAutoCollectOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Added at the validator stage, so it runs before the transaction hook below.
        e.addValidator(new ReceiveBillRpTypeValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        logger.info("RecBillAutoCollectOp process is start");
        // Stored on this operation's option, so the value travels with the current run instead of
        // being written to a field of the bill.
        getOption()
                .setVariableValue("tradeType", DraftTradeTypeEnum.COLLECT.getValue());
        logger.info("RecBillAutoCollectOp process is end");
    }

}
