/*
 * Implements the trade-draft update as a plain status change: each subclass fixes one
 * draftbillstatus value through the constructor, and every loaded draft receives it.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 交易处理单办理后，其票据变为指定的票据状态（draftbillstatus）。
 */
public abstract class TradeDraftStatusService extends AbstractTradeDraftService {

    private final String draftStatus;

    protected TradeDraftStatusService(String draftStatus) {
        this.draftStatus = draftStatus;
    }

    @Override
    protected void update(DynamicObject bill, List<DynamicObject> drafts) {
        drafts.forEach(draft -> draft.set("draftbillstatus", draftStatus));
    }
}
