/*
 * Occupies or releases credit for each bill of the operation. The subclass constructor fixes the
 * direction: the discount submit service occupies the bill's amount on its chosen credit line, and
 * the unsubmit service releases what the bill holds.
 */
package kd.tmc.cdm.business.opservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.outside.CreditLine;

/**
 * 授信占用/释放：提交时按单据金额占用其授信额度（creditlimit），反提交时释放该单据的占用。
 * 贴现申请单和交易处理单共用。
 */
public class CreditOccupyService implements ITmcBizOppService {

    private final boolean occupy;

    protected CreditOccupyService(boolean occupy) {
        this.occupy = occupy;
    }

    @Override
    public void process(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Release is keyed only by the bill's primary key, so it runs even when creditlimit is
            // 0.
            if (!occupy) {
                CreditLine.release(bill.getPkValue());
            } else if (bill.getLong("creditlimit") != 0L) {
                // 未选授信额度的单据不占用
                CreditLine.occupy(bill.getLong("creditlimit"), bill.getPkValue(), bill.getBigDecimal("amount"));
            }
        }
    }
}
