// Stand-in for the host platform: an amount field built at run time, tied to a currency field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;

public class AmountField extends DecimalField {

    private EntityMetadata entityMetadata;

    public void setCurrencyFieldId(String currencyFieldId) {
        properties.put("currencyFieldId", currencyFieldId);
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
