/*
 * Maps each cheque status code, "0", "1" and "2", to a label loaded once, when the class loads,
 * through ResManager under keys ChequeHelper_0 to ChequeHelper_2 of the tmc-cdm-common project.
 */
package kd.tmc.cdm.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Cheque (cdm_cheque_purch) helpers.
 */
public class ChequeHelper {

    /** Cheque status code (chequestatus) to its label. */
    public static final Map<String, String> chequeStatusMap = new HashMap<>(4);

    static {
        chequeStatusMap.put("0", ResManager.loadKDString("未使用", "ChequeHelper_0", "tmc-cdm-common"));
        chequeStatusMap.put("1", ResManager.loadKDString("已使用", "ChequeHelper_1", "tmc-cdm-common"));
        chequeStatusMap.put("2", ResManager.loadKDString("已作废", "ChequeHelper_2", "tmc-cdm-common"));
    }
}
