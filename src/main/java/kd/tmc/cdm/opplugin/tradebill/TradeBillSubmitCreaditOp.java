/*
 * Operation plugin whose one override hands its business work to a new
 * TradeBillSubmitCreaditService on every call.
 */
package kd.tmc.cdm.opplugin.tradebill;

import kd.tmc.cdm.business.opservice.tradebill.TradeBillSubmitCreaditService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

public class TradeBillSubmitCreaditOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new TradeBillSubmitCreaditService();
    }
}
