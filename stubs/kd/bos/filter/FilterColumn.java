// Stand-in for the host platform: a column of a filter container.
package kd.bos.filter;

public class FilterColumn {

    private String fieldName;
    private String type;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setType(String type) {
        this.type = type;
    }
}
