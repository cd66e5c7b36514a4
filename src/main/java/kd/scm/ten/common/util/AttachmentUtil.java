/*
 * Converts between two attachment shapes. Panel files are maps keyed "name", "size", "uid", "url"
 * and "description"; field attachments are saved "bd_attachment" records. The panel "uid" is
 * stored as the record's "number" and read back from it, so the key survives a round trip.
 * copyToEntryAttachment turns panel maps into saved records.
 * copyAttachFieldToAttachPanelByAttachId turns records into panel maps and uploads them to a
 * bill's panel.
 */
package kd.scm.ten.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Moves files between attachment panels (maps of the attachment service) and attachment fields
 * (rows whose "fbasedataid" is an attachment record, "bd_attachment").
 */
public class AttachmentUtil {

    private static final String BD_ATTACHMENT = "bd_attachment";

    /** Saves one attachment record per panel file; the records go into the rows of an attachment field. */
    public static List<DynamicObject> copyToEntryAttachment(List<Map<String, Object>> panelAttachments) {
        // A null or empty input returns an empty list and saves nothing.
        List<DynamicObject> attachments = new ArrayList<>();
        if (panelAttachments == null || panelAttachments.isEmpty()) {
            return attachments;
        }
        for (Map<String, Object> panelAttachment : panelAttachments) {
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject(BD_ATTACHMENT);
            attachment.set("name", panelAttachment.get("name"));
            attachment.set("size", panelAttachment.get("size"));
            attachment.set("number", panelAttachment.get("uid"));
            attachment.set("url", panelAttachment.get("url"));
            attachment.set("description", panelAttachment.get("description"));
            // The creation time is the moment of copying, not the panel file's own date. All
            // records are saved in one call before the list is returned.
            attachment.set("createtime", new Date());
            attachments.add(attachment);
        }
        SaveServiceHelper.save(attachments.toArray(new DynamicObject[0]));
        return attachments;
    }

    /** Puts the files of these attachment records into the bill's attachment panel. */
    public static void copyAttachFieldToAttachPanelByAttachId(Set<Object> attachmentIds, String entityName, Object pk, String panelKey) {
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return;
        }
        List<Map<String, Object>> panelAttachments = new ArrayList<>();
        for (DynamicObject attachment : BusinessDataServiceHelper.load(attachmentIds.toArray(),
                EntityMetadataCache.getDataEntityType(BD_ATTACHMENT))) {
            Map<String, Object> panelAttachment = new HashMap<>();
            // Each entry is marked "success" and carries the record's creation time as
            // "createdate", reversing the field mapping of copyToEntryAttachment.
            panelAttachment.put("status", "success");
            panelAttachment.put("name", attachment.getString("name"));
            panelAttachment.put("size", attachment.get("size"));
            panelAttachment.put("uid", attachment.get("number"));
            panelAttachment.put("url", attachment.get("url"));
            panelAttachment.put("createdate", attachment.get("createtime"));
            panelAttachment.put("description", attachment.get("description"));
            panelAttachments.add(panelAttachment);
        }
        // The bill pk is passed as text. Null or empty id sets returned earlier, so no upload call
        // is made for them.
        AttachmentServiceHelper.upload(entityName, String.valueOf(pk), panelKey, panelAttachments);
    }
}
