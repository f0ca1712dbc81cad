/*
 * Operation plugin whose one override hands its business work to a new TradeDrawPayoffService on
 * every call.
 */
package kd.tmc.cdm.opplugin.tradebill;

import kd.tmc.cdm.business.opservice.tradebill.TradeDrawPayoffService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @description 贸易业务办理-结清
 */
public class TradeDrawPayoffOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new TradeDrawPayoffService();
    }
}
