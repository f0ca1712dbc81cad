// Stand-in for the host platform: entity types and operation metadata, from the registry file.
package kd.bos.entity;

import java.util.Map;

import kd.bos.host.Host;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }

    /** The operation's metadata as the registry gives it (permission, plugins, push). */
    public static Map<String, Object> getDataEntityOperate(String entity, String operationKey) {
        return Host.get().registry().operation(entity, operationKey);
    }
}
