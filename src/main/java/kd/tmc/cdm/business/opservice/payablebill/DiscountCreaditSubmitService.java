/*
 * Submit of a discount application: sets the shared credit service to occupy mode.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import kd.tmc.cdm.business.opservice.CreditOccupyService;

/**
 * 贴现申请单-提交：占用授信额度
 */
public class DiscountCreaditSubmitService extends CreditOccupyService {
    public DiscountCreaditSubmitService() {
        super(true);
    }
}
