/*
 * Unsubmit runs CreditOccupyService with its flag set to false, the opposite of submit's true.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import kd.tmc.cdm.business.opservice.CreditOccupyService;

/**
 * 交易处理-反提交：释放授信额度
 */
public class TradeBillUnSubmitService extends CreditOccupyService {
    public TradeBillUnSubmitService() {
        super(false);
    }
}
