/*
 * Spreads the trade bill's interest over its loaded drafts and adds each share to that draft's
 * paidinterest.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 贸易业务办理-付息：单据利息（interest）平均分摊到其票据的已付利息（paidinterest），尾差计入最后一张。
 */
public class TradeDrawPayInterestService extends AbstractTradeDraftService {

    @Override
    protected void update(DynamicObject bill, List<DynamicObject> drafts) {
        BigDecimal interest = bill.getBigDecimal("interest");
        int count = drafts.size();
        for (int i = 0; i < count; i++) {
            // Each share is the interest divided by the count and cut down to 2 decimals; for
            // example, 100.00 over 3 drafts gives 33.33.
            BigDecimal share = interest.divide(BigDecimal.valueOf(count), 2, RoundingMode.DOWN);
            if (i == count - 1) {
                // The last draft takes the remainder so the shares add up exactly: 100.00 −
                // 33.33×2 = 33.34.
                share = interest.subtract(share.multiply(BigDecimal.valueOf(count - 1L)));
            }
            DynamicObject draft = drafts.get(i);
            draft.set("paidinterest", draft.getBigDecimal("paidinterest").add(share));
        }
    }
}
