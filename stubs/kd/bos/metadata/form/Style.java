// Stand-in for the host platform: the style of a control built at run time.
package kd.bos.metadata.form;

public class Style {

    private Border border;
    private Margin margin;

    public void setBorder(Border border) {
        this.border = border;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
