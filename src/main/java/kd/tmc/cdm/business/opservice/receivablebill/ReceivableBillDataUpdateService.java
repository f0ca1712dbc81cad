/*
 * Fills a missing expiry date on each receivable draft that has a bill type, deriving it from the
 * issue date through the helper the import uses. Only the drafts that changed are saved.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 应收票据数据更新：缺少到期日的票据按票据类型的默认期限由出票日推算（同引入）。
 */
public class ReceivableBillDataUpdateService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] bills) {
        List<DynamicObject> updated = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObject billType = bill.getDynamicObject("draftbilltype");
            if (bill.getDate("draftbillexpiredate") != null || billType == null) {
                continue;
            }
            Date expireDate = DraftHelper.dealDateByImport(billType, bill.getDate("issuedate"));
            // A null result from the helper leaves the draft unchanged and unsaved.
            if (expireDate != null) {
                bill.set("draftbillexpiredate", expireDate);
                updated.add(bill);
            }
        }
        SaveServiceHelper.save(updated.toArray(new DynamicObject[0]));
    }
}
