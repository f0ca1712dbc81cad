/*
 * Operation plugin whose one override hands its business work to a new TradeDrawDiscountService on
 * every call.
 */
package kd.tmc.cdm.opplugin.tradebill;

import kd.tmc.cdm.business.opservice.tradebill.TradeDrawDiscountService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @description 贸易业务办理-贴现
 */
public class TradeDrawDiscountOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new TradeDrawDiscountService();
    }
}
