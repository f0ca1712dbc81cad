/*
 * Operation plugin whose one override hands its business work to a new TradeDrawCollectService on
 * every call.
 */
package kd.tmc.cdm.opplugin.tradebill;

import kd.tmc.cdm.business.opservice.tradebill.TradeDrawCollectService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @description 贸易业务办理-托收登记
 */
public class TradeDrawCollectOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new TradeDrawCollectService();
    }
}
