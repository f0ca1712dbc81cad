// Stand-in for the host platform: roles and permission grants, kept in the store (perm_userrole, perm_grant).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    public static List<Long> getUsersByRoleID(String roleId) {
        List<Long> users = new ArrayList<>();
        for (DynamicObject row : Host.get().store().load("perm_userrole", new QFilter[]{new QFilter("role", "=", roleId)})) {
            users.add(row.getLong("user"));
        }
        return users;
    }

    /** 1 when the user holds the permission item on the entity in the org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String entity, String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and("org", "=", orgId)
                .and("entity", "=", entity).and("permitem", "=", permItem);
        return Host.get().store().load("perm_grant", new QFilter[]{filter}).isEmpty() ? 0 : 1;
    }
}
