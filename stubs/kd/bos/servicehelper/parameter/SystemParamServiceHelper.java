// Stand-in for the host platform: application parameters per org, as the scenario sets them.
package kd.bos.servicehelper.parameter;

import kd.bos.host.Host;

public class SystemParamServiceHelper {
    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        return Host.get().parameters(orgId).get(key);
    }
}
