// Stand-in for the host platform: gives a list its rows: flat rows of the layout's columns, from the store through the list's filters.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private String entityName;
    private String selectFields;
    private QFilter[] filters;

    /** The list view sets what to query before asking for rows. */
    public void setQuery(String entityName, String selectFields, QFilter[] filters) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters);
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (int i = start; i < rows.size() && i - start < limit; i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
