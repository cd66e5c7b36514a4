// Stand-in for the host platform: entity types by name, one per name.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        // In this stub any name gives a new, empty bill type, whereas the platform loads each type
        // from its stored metadata.
        return TYPES.computeIfAbsent(name, BillEntityType::new);
    }
}
