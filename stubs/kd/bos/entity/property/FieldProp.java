// Stand-in for the host platform: a simple property registered on an entity type at run time.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private String name;
    private LocaleString displayName;
    private String alias;
    private boolean dbIgnore;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The value a data entity without this property starts with; none here. */
    public Object getDefaultValue() {
        return null;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** A db-ignored property lives only in the page model; the store skips it on save. */
    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }
}
