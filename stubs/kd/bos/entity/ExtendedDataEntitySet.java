// Stand-in for the host platform: the bills of a push, by entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class ExtendedDataEntitySet {
    private final List<ExtendedDataEntity> entities = new ArrayList<>();

    public void add(ExtendedDataEntity entity) {
        entities.add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.stream()
                .filter(e -> entityKey.equals(e.getDataEntity().getDataEntityType().getName()))
                .toArray(ExtendedDataEntity[]::new);
    }
}
