package kd.tmc.cdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission checks for the current user.
 */
public class PermissionHelper {

    /** Whether the current user holds the permission item on the entity in the org. */
    public static boolean checkCurrentUserPermission(Long orgId, String entity, String permItem) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, entity, permItem) == 1;
    }
}
