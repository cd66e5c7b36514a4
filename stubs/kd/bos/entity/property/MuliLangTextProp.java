// Stand-in for the host platform: a multi-language text property, linked to its text property in the locale rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MuliLangTextProp extends TextProp {

    private DynamicCollectionProperty localeProperty;
    private IDataEntityProperty localeTextProperty;

    public void setLocaleProperty(DynamicCollectionProperty localeProperty, IDataEntityProperty localeTextProperty) {
        this.localeProperty = localeProperty;
        this.localeTextProperty = localeTextProperty;
    }
}
