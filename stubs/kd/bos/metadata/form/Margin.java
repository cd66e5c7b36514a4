// Stand-in for the host platform: the margin of a style.
package kd.bos.metadata.form;

public class Margin {

    private String left;
    private String right;

    public void setLeft(String left) {
        this.left = left;
    }

    public void setRight(String right) {
        this.right = right;
    }
}
