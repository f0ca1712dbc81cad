/*
 * Gate for receiving-side operations on an electronic draft. The draft must be receivable, have
 * ticket status waitsignin and not be processing; otherwise the check fails with a message naming
 * the operation.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;

/**
 * 电子票据收票业务校验:收到、待签收且不在处理中的票据才能执行该操作
 */
public class ElcDraftBusinessRecValidator extends AbstractBillCheckValidator {

    /**
     * Operation name given by the caller, used only to fill the %s in the message.
     */
    private final String op;

    public ElcDraftBusinessRecValidator(String op) {
        this.op = op;
    }

    @Override
    protected String check(DynamicObject bill) {
        boolean waiting = ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(bill.getString("rptype"))
                && "waitsignin".equals(bill.getString("ticketstatus"))
                && !DraftBillOpStatusEnum.PROCESSING.getValue().equals(bill.getString("opstatus"));
        return waiting ? null : String.format(ResManager.loadKDString("票据不是待签收状态或正在处理中,不能执行%s操作。",
                "ElcDraftBusinessRecValidator_0", "tmc-cdm-business"), op);
    }
}
