/*
 * Exposes the stored-draft query as a framework operation. QueryBankDraftsValidator provides the
 * checks and QueryBankDraftsService runs the query, and both are newly built on each call, so no
 * state is kept in the plugin itself.
 */
package kd.tmc.cdm.opplugin.bankdrafts;

import kd.tmc.cdm.business.opservice.bankdrafts.QueryBankDraftsService;
import kd.tmc.cdm.business.validate.bankdrafts.QueryBankDraftsValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @desc :企业存票查询服务
 * kd.tmc.cdm.opplugin.bankdrafts.QueryBeiDraftsOp
 */
public class QueryBeiDraftsOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new QueryBankDraftsService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new QueryBankDraftsValidator();
    }
}
