/*
 * Operation plugin whose one override hands its business work to a new TradeDrawPayInterestService
 * instance on every call.
 */
package kd.tmc.cdm.opplugin.tradebill;

import kd.tmc.cdm.business.opservice.tradebill.TradeDrawPayInterestService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @description 贸易业务办理-付息
 */
public class TradeDrawPayInterestOp extends TmcOperationServicePlugIn   {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new TradeDrawPayInterestService();
    }

}
