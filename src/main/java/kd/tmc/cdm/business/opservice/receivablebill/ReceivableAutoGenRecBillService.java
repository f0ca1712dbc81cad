/*
 * Pushes and saves a receipt bill from each receivable draft, one push per draft. Settings from
 * the genrecbill entry of the company's notice rule are passed as operation variables. A draft
 * whose push yields no successful id is added to the operation result as failed, with the push
 * messages prefixed by its bill number.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应收票据自动生单：按票据所属公司的收票通知规则中“生成收款单”分录的设置，下推并保存收款单。
 */
public class ReceivableAutoGenRecBillService implements ITmcBizOppService {

    /** The rule entry's fields handed to Receivable2RecConvertPlugin as operation variables. */
    private static final String[] RULE_FIELDS = {"e_settletype", "e_receivingtype", "e_payertype",
            "e_payerbasetype", "e_payer", "e_payerid", "e_fundflowitem", "e_explain"};

    /**
     * Must be set before process runs, since failures are recorded into it.
     */
    private OperationResult operationResult;

    @Override
    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    @Override
    public void process(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // A fresh option per draft keeps one company's rule values from carrying into the next
            // draft's push.
            OperateOption option = OperateOption.create();
            option.setVariableValue("fromGenRecBill", "true");
            DynamicObject ruleEntry = getGenRecBillRuleEntry(bill.getLong("company.id"));
            // Without a rule entry the push still runs, with only fromGenRecBill set.
            if (ruleEntry != null) {
                for (String field : RULE_FIELDS) {
                    Object value = ruleEntry.get(field);
                    if (EmptyUtil.isNoEmpty(value)) {
                        // Base-data values are passed as their primary key and other values as
                        // their string form, while empty values stay unset. For example, a payer
                        // object with key 42 becomes "42".
                        option.setVariableValue(field, String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
                    }
                }
            }
            OperationResult pushResult = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsave", "cdm_receivablebill", new Object[]{bill.getPkValue()}, option);
            // A draft whose push fails is not a success, and the push's message is shown for it.
            if (pushResult.getSuccessPkIds().isEmpty()) {
                operationResult.getFailedPkIds().add(bill.getPkValue());
                pushResult.getMessages().forEach(message -> operationResult.getMessages().add(bill.getString("billno") + ": " + message));
            }
        }
    }

    /** The first genrecbill entry of an enabled notice rule of the company, or null. */
    private static DynamicObject getGenRecBillRuleEntry(long companyId) {
        // The entry filter narrows to rules holding a genrecbill row, but each loaded rule still
        // carries all its rows, so the scan below picks the matching one.
        DynamicObject[] rules = BusinessDataServiceHelper.load("cdm_recbillnoticerule", "entryentity",
                new QFilter[]{new QFilter("org", "=", companyId), new QFilter("enable", "=", true),
                        new QFilter("entryentity.e_handlescheme", "=", "genrecbill")});
        for (DynamicObject rule : rules) {
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                if ("genrecbill".equals(entry.getString("e_handlescheme"))) {
                    return entry;
                }
            }
        }
        return null;
    }
}
