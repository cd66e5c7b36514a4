// Stand-in for the host platform: an item (field) of an entity's metadata.
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
