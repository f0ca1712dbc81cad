/*
 * Submit runs CreditOccupyService with its flag set to true; unsubmit passes false.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import kd.tmc.cdm.business.opservice.CreditOccupyService;

/**
 * 交易处理-提交：占用授信额度
 */
public class TradeBillSubmitCreaditService extends CreditOccupyService {
    public TradeBillSubmitCreaditService() {
        super(true);
    }
}
