/*
 * Template for handling a trade bill. For each bill it gathers the draft ids from the entrys rows,
 * loads those drafts as cdm_draftbillf7, lets the subclass change them through update, then saves
 * them, so loading and saving happen once per bill.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 交易处理单办理：加载每张单据分录（entrys.draftbill）的票据，更新后保存票据。
 */
public abstract class AbstractTradeDraftService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Rows with no draft give id 0 and are dropped before loading.
            Object[] draftIds = bill.getDynamicObjectCollection("entrys").stream()
                    .map(e -> e.getLong("draftbill")).filter(id -> id != 0L).toArray();
            DynamicObject[] drafts = BusinessDataServiceHelper.load(draftIds, EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            update(bill, List.of(drafts));
            SaveServiceHelper.save(drafts);
        }
    }

    /** Changes the trade bill's drafts. */
    protected abstract void update(DynamicObject bill, List<DynamicObject> drafts);
}
