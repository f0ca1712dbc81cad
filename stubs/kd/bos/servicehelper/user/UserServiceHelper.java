// Stand-in for the host platform: users, kept in the store (bos_user with entry entryentity.dpt).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class UserServiceHelper {
    public static List<Long> getAllUsersOfOrg(int type, List<Long> orgIds, boolean includeSub, boolean onlyEnable) {
        List<Long> users = new ArrayList<>();
        QFilter filter = new QFilter("entryentity.dpt", "in", orgIds);
        for (DynamicObject row : Host.get().store().load("bos_user", new QFilter[]{filter})) {
            users.add(row.getLong("id"));
        }
        return users;
    }
}
