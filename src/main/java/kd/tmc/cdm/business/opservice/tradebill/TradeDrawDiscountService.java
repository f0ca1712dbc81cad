/*
 * For discount handling, each draft on the trade bill becomes discounted through the shared
 * status-setting update.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import kd.tmc.cdm.common.enums.DraftBillStatusEnum;

/**
 * 贸易业务办理-贴现：票据已贴现
 */
public class TradeDrawDiscountService extends TradeDraftStatusService {
    public TradeDrawDiscountService() {
        super(DraftBillStatusEnum.DISCOUNTED.getValue());
    }
}
