// Stand-in for the host platform: an integer field built at run time.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field {
}
