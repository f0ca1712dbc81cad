// Stand-in for the host platform: the current request, whose user the scenario names.
package kd.bos.context;

import kd.bos.host.Host;

public class RequestContext {
    private final String userId;

    private RequestContext(String userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        return new RequestContext(String.valueOf(Host.get().userId()));
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }
}
