/*
 * When a draw fails, every draft on the trade bill is set back to the registered status.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import kd.tmc.cdm.common.enums.DraftBillStatusEnum;

/**
 * 贸易业务办理-出票失败：票据退回已登记
 */
public class TradeBillDrawBillFailService extends TradeDraftStatusService {
    public TradeBillDrawBillFailService() {
        super(DraftBillStatusEnum.REGISTERED.getValue());
    }
}
