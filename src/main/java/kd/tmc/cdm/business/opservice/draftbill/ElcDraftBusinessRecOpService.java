/*
 * Sends the operation named at construction to the bank for each bill, by bill number, and records
 * success or failure in opstatus. On success it sets ticketstatus from TICKET_STATUS. All bills
 * are saved together afterwards.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.outside.BankInterface;

/**
 * 电票业务处理：把操作发送给银行，按银行的答复设置处理状态，成功时更新票据状态。
 */
public class ElcDraftBusinessRecOpService implements ITmcBizOppService {
    /** 操作成功后电票的票据状态。 */
    private static final Map<String, String> TICKET_STATUS =
            Map.of(ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue(), "signinrejected");

    private final String op;

    public ElcDraftBusinessRecOpService(String op) {
        this.op = op;
    }

    @Override
    public void process(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Any reply other than BankInterface.SUCCESS, including null, counts as failure.
            boolean success = BankInterface.SUCCESS.equals(BankInterface.send(op, bill.getString("billno")));
            bill.set("opstatus", success ? DraftBillOpStatusEnum.OP_SUCCESS.getValue() : DraftBillOpStatusEnum.OP_FAIL.getValue());
            if (success) {
                // On success, an op with no entry in TICKET_STATUS sets ticketstatus to null.
                bill.set("ticketstatus", TICKET_STATUS.get(op));
            }
        }
        SaveServiceHelper.save(bills);
    }
}
