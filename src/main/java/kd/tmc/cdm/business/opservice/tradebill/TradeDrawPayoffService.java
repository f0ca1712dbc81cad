/*
 * For payoff handling, each draft on the trade bill becomes payoffed through the shared
 * status-setting update.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import kd.tmc.cdm.common.enums.DraftBillStatusEnum;

/**
 * 贸易业务办理-付款（解付）：票据已结清
 */
public class TradeDrawPayoffService extends TradeDraftStatusService {
    public TradeDrawPayoffService() {
        super(DraftBillStatusEnum.PAYOFFED.getValue());
    }
}
