// Stand-in for the host platform: deletes from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.host.Host;

public class DeleteServiceHelper {
    public static int delete(String entity, Object[] ids) {
        for (Object id : ids) {
            Host.get().store().delete(entity, id);
        }
        return ids.length;
    }
}
