// Stand-in for the foundation library: runs a registered operation through the host.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

public class TmcOperateServiceHelper {
    /** Failures are kept in the result, not thrown. */
    public static OperationResult execOperateWithoutThrow(String operationKey, String entity, Object[] ids, OperateOption option) {
        try {
            return Host.get().operations().execute(entity, operationKey, ids, option);
        } catch (RuntimeException e) {
            OperationResult result = new OperationResult();
            result.getMessages().add(String.valueOf(e.getMessage()));
            return result;
        }
    }
}
