package kd.tmc.cdm.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The cdm application parameters of the orgs.
 */
public class SystemParameterHelper {

    /** A cdm parameter of the org. */
    public static Object getCdmParameter(Long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo("cdm").getId(), "08", orgId, key);
    }

    /** Company id (as text) to its apply parameters: isapply (Boolean) and applybilltype (text). */
    public static Map<String, Map<String, Object>> getSysParamMap(Set<Long> companyIds) {
        Map<String, Map<String, Object>> result = new HashMap<>(companyIds.size());
        for (Long companyId : companyIds) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("isapply", DraftHelper.getCdmParameterBoolean(companyId, "isapply"));
            Object applyBillType = getCdmParameter(companyId, "applybilltype");
            params.put("applybilltype", applyBillType == null ? null : applyBillType.toString());
            result.put(String.valueOf(companyId), params);
        }
        return result;
    }
}
