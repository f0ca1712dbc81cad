/*
 * For collection handling, each draft on the trade bill becomes collected through the shared
 * status-setting update.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import kd.tmc.cdm.common.enums.DraftBillStatusEnum;

/**
 * 贸易业务办理-托收登记：票据已托收
 */
public class TradeDrawCollectService extends TradeDraftStatusService {
    public TradeDrawCollectService() {
        super(DraftBillStatusEnum.COLLECTED.getValue());
    }
}
