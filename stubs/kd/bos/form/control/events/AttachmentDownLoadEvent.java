// Stand-in for the host platform: an attachment of a panel was downloaded (source: the panel).
package kd.bos.form.control.events;

import java.util.EventObject;

public class AttachmentDownLoadEvent extends EventObject {

    public AttachmentDownLoadEvent(Object source) {
        super(source);
    }
}
