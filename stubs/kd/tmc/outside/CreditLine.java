// Stand-in for the credit-line service (an outside server); it keeps its data in the host store (cfm_creditlimit, cfm_creditoccupy).
package kd.tmc.outside;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CreditLine {
    private static final String LIMIT = "cfm_creditlimit";
    private static final String OCCUPY = "cfm_creditoccupy";

    /** Occupies amount of the credit line for the source bill; refused when the line has less left. */
    public static void occupy(Object creditLimitId, Object sourceBillId, BigDecimal amount) {
        DynamicObject limit = BusinessDataServiceHelper.loadSingle(creditLimitId, LIMIT);
        if (limit == null) {
            throw new KDBizException(String.format("授信额度%s不存在。", creditLimitId));
        }
        BigDecimal used = limit.getBigDecimal("usedamount");
        BigDecimal left = limit.getBigDecimal("amount").subtract(used);
        if (amount.compareTo(left) > 0) {
            throw new KDBizException(String.format("授信额度不足：可用%s，需占用%s。", left, amount));
        }
        DynamicObject occupation = BusinessDataServiceHelper.newDynamicObject(OCCUPY);
        occupation.set("creditlimit", limit.getPkValue());
        occupation.set("sourcebillid", sourceBillId);
        occupation.set("amount", amount);
        limit.set("usedamount", used.add(amount));
        SaveServiceHelper.save(new DynamicObject[]{occupation, limit});
    }

    /** Removes the source bill's occupations and gives their amounts back to the credit lines. */
    public static void release(Object sourceBillId) {
        DynamicObject[] occupations = BusinessDataServiceHelper.load(OCCUPY, "creditlimit,amount",
                new QFilter[]{new QFilter("sourcebillid", "=", sourceBillId)});
        for (DynamicObject occupation : occupations) {
            DynamicObject limit = BusinessDataServiceHelper.loadSingle(occupation.getLong("creditlimit"), LIMIT);
            limit.set("usedamount", limit.getBigDecimal("usedamount").subtract(occupation.getBigDecimal("amount")));
            SaveServiceHelper.save(new DynamicObject[]{limit});
            DeleteServiceHelper.delete(OCCUPY, new Object[]{occupation.getPkValue()});
        }
    }
}
