// Stand-in for the bank interface (an outside server): it keeps its data in the host store —
// bei_bankdraft (drafts the bank holds on an account for a date), bei_ticket (electronic drafts at the
// bank, status "waitsignin" while awaiting sign-in) and bei_instruction (the instructions it received).
package kd.tmc.outside;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BankInterface {
    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";
    private static final String NOTE_SIGNIN_REJECT = "notesigninreject";
    private static final String AWAIT_SIGNIN = "waitsignin";
    private static final String SIGNIN_REJECTED = "signinrejected";

    /** The drafts the bank holds on the account for the date. */
    public static DynamicObject[] queryDrafts(long accountId, Date date) {
        return BusinessDataServiceHelper.load("bei_bankdraft", "draftbillno,amount,draftbilltype,subbillrange",
                new QFilter[]{new QFilter("bankaccount", "=", accountId), new QFilter("datadate", "=", date)});
    }

    /**
     * Sends an instruction on an electronic draft and answers its status. Only sign-in reject is known:
     * it succeeds when the bank's ticket awaits sign-in, which is then rejected.
     */
    public static String send(String op, String billNo) {
        DynamicObject ticket = BusinessDataServiceHelper.loadSingle("bei_ticket", "billno,status",
                new QFilter[]{new QFilter("billno", "=", billNo)});
        boolean accepted = NOTE_SIGNIN_REJECT.equals(op) && ticket != null
                && AWAIT_SIGNIN.equals(ticket.getString("status"));
        if (accepted) {
            ticket.set("status", SIGNIN_REJECTED);
            SaveServiceHelper.save(new DynamicObject[]{ticket});
        }
        DynamicObject instruction = BusinessDataServiceHelper.newDynamicObject("bei_instruction");
        instruction.set("op", op);
        instruction.set("billno", billNo);
        instruction.set("status", accepted ? SUCCESS : FAIL);
        SaveServiceHelper.save(new DynamicObject[]{instruction});
        return instruction.getString("status");
    }
}
