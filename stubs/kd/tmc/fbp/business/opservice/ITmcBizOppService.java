// Stand-in for the foundation library: an operation's service, run on the bills that passed the validators.
package kd.tmc.fbp.business.opservice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public interface ITmcBizOppService {
    void process(DynamicObject[] bills);

    /** The operation's variables, handed over before process. */
    default void setOperationVariable(Map<String, String> variables) {
    }

    /** The operation's result, handed over before process: a bill the service fails goes in its failed ids. */
    default void setOperationResult(OperationResult operationResult) {
    }
}
