/*
 * Marks each bankdraftentry row that has no data source as manual and leaves rows with any other
 * source unchanged. The save operation itself persists the change.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行票据保存：没有数据来源的分录是手工录入的（单据由保存操作保存）。
 */
public class BankDraftsSaveService implements ITmcBizOppService {
    @Override
    public void process(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("bankdraftentry")) {
                // Null and empty sources both count as missing.
                if (EmptyUtil.isEmpty(entry.getString("e_datasource"))) {
                    entry.set("e_datasource", "manual");
                }
            }
        }
    }
}
