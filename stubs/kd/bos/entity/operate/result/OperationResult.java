// Stand-in for the host platform: the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Object> failedPkIds = new ArrayList<>();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Bills that failed in the operation's own work: the host does not count them a success. */
    public List<Object> getFailedPkIds() {
        return failedPkIds;
    }

    /** The refusals and failures, one line a bill: "bill no: message". */
    public List<String> getMessages() {
        return messages;
    }
}
