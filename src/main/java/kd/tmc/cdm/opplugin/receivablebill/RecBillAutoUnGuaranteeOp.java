/*
 * Adds a validator and sets the operation's "biztype" variable to the guarantee-release value
 * before the operation transaction runs.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.validate.receivablebill.ReceiveBillRpTypeValidator;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;

/**
 * @Description: 操作插件，设置业务类型为解保
 */
public class RecBillAutoUnGuaranteeOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(RecBillAutoUnGuaranteeOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Added at the validator stage, so it runs before the transaction hook below.
        e.addValidator(new ReceiveBillRpTypeValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        logger.info("RecBillAutoUnGuaranteeOp process is start");
        // The key here is "biztype", not "tradeType", and its value comes from the guarantee enum
        // rather than the draft trade enum.
        getOption()
                .setVariableValue("biztype", GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue());
        logger.info("RecBillAutoUnGuaranteeOp process is end");
    }

}
