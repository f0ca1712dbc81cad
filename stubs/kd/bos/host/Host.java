// Stand-in for the host platform: the state one run of the host holds (store, parameters,
// caches, messages sent, current user) and its pipelines.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class Host {
    private static final Registry REGISTRY = Registry.fromResource("host-registry.json");
    private static Host current = new Host();

    private final Store store = new Store(REGISTRY);
    private final Map<Long, Map<String, Object>> parameters = new HashMap<>();
    private final Map<String, Map<String, Object>> caches = new HashMap<>();
    private final List<MessageInfo> messages = new ArrayList<>();
    private final Operations operations = new Operations(this);
    private long userId = 1L;

    public static Host get() {
        return current;
    }

    /** Starts afresh: an empty store, no parameters, caches or messages. */
    public static Host reset() {
        current = new Host();
        return current;
    }

    public Registry registry() {
        return REGISTRY;
    }

    public Store store() {
        return store;
    }

    public Operations operations() {
        return operations;
    }

    /** The cdm parameters of an org. */
    public Map<String, Object> parameters(Long orgId) {
        return parameters.computeIfAbsent(orgId == null ? 0L : orgId, k -> new HashMap<>());
    }

    public Map<String, Object> cache(String region) {
        return caches.computeIfAbsent(region, k -> new HashMap<>());
    }

    public List<MessageInfo> messages() {
        return messages;
    }

    public long userId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
