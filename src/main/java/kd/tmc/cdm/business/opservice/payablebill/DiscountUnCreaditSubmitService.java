/*
 * Unsubmit of a discount application: sets the shared credit service to release mode.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import kd.tmc.cdm.business.opservice.CreditOccupyService;

/**
 * 贴现申请单-反提交：释放授信额度
 */
public class DiscountUnCreaditSubmitService extends CreditOccupyService {
    public DiscountUnCreaditSubmitService() {
        super(false);
    }
}
