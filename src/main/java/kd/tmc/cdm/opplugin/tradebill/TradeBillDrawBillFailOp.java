/*
 * Operation plugin whose one override hands its business work to a new
 * TradeBillDrawBillFailService on every call.
 */
package kd.tmc.cdm.opplugin.tradebill;

import kd.tmc.cdm.business.opservice.tradebill.TradeBillDrawBillFailService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

public class TradeBillDrawBillFailOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new TradeBillDrawBillFailService();
    }
}
