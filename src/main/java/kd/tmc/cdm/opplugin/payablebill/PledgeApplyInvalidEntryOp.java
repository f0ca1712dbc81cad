/*
 * Routes the pledge application entry-void operation through the TmcOperationServicePlugIn base
 * with a new PledgeApplInvalidService per call, keeping the inherited validator.
 */
package kd.tmc.cdm.opplugin.payablebill;

import kd.tmc.cdm.business.opservice.payablebill.PledgeApplInvalidService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 
 * 质押申请单-分录作废
 *
 */
public class PledgeApplyInvalidEntryOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new PledgeApplInvalidService();
    }
}
