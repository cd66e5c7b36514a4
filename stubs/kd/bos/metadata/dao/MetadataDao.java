// Stand-in for the host platform: reads metadata; a form's and an entity's both come from the layout file of that name.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    /** Metadata ids are the numbers themselves. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata layout = FormMetadata.load(id);
        return category == MetaCategory.Form ? layout : new EntityMetadata(layout.getFields());
    }
}
