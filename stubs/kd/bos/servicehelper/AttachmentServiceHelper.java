// Stand-in for the host platform: attachments kept in memory per form id, pk and attachment panel key.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An attachment is a map as uploaded ("name", "url", "size", "uid", "status", "createdate", ...);
 * upload adds "entityNum" (form id), "billPkId" (pk as text) and a "uid" when it has none.
 * Reads give copies.
 */
public class AttachmentServiceHelper {

    /** form id + "|" + pk → panel key → attachments. */
    private static final Map<String, Map<String, List<Map<String, Object>>>> ATTACHMENTS = new HashMap<>();
    private static long uidCount;

    public static synchronized List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanelKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, List<Map<String, Object>>> panels = ATTACHMENTS.get(billKey(formId, pkId));
        if (panels != null && panels.containsKey(attachmentPanelKey)) {
            for (Map<String, Object> attachment : panels.get(attachmentPanelKey)) {
                result.add(new LinkedHashMap<>(attachment));
            }
        }
        return result;
    }

    /** Temporary (not yet saved) attachments are not kept here, so the flag changes nothing. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanelKey, boolean includeTemp) {
        return getAttachments(formId, pkId, attachmentPanelKey);
    }

    /** The attachments of several pks, by pk as text; pks without attachments are left out. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachmentPanelKey, boolean includeTemp) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (Object pkId : pkIds) {
            List<Map<String, Object>> attachments = getAttachments(formId, pkId, attachmentPanelKey);
            if (!attachments.isEmpty()) {
                result.put(String.valueOf(pkId), attachments);
            }
        }
        return result;
    }

    public static synchronized void upload(String formId, String pkId, String attachmentPanelKey, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> panel = ATTACHMENTS.computeIfAbsent(billKey(formId, pkId), k -> new LinkedHashMap<>())
                .computeIfAbsent(attachmentPanelKey, k -> new ArrayList<>());
        for (Map<String, Object> attachment : attachments) {
            Map<String, Object> stored = new LinkedHashMap<>(attachment);
            stored.put("entityNum", formId);
            stored.put("billPkId", pkId);
            if (stored.get("uid") == null) {
                stored.put("uid", "upload-" + (++uidCount));
            }
            panel.add(stored);
        }
    }

    /** Removes the attachment with this uid from any panel of the bill. */
    public static synchronized void remove(String formId, Object pkId, Object fileUid) {
        Map<String, List<Map<String, Object>>> panels = ATTACHMENTS.get(billKey(formId, pkId));
        if (panels != null) {
            for (List<Map<String, Object>> panel : panels.values()) {
                panel.removeIf(attachment -> String.valueOf(fileUid).equals(String.valueOf(attachment.get("uid"))));
            }
        }
    }

    /** URLs are not signed here: the URL is returned as it is. */
    public static String getEncreptURL(String url) {
        return url;
    }

    /** Forgets all attachments (for tests). */
    public static synchronized void reset() {
        ATTACHMENTS.clear();
        uidCount = 0;
    }

    private static String billKey(String formId, Object pkId) {
        return formId + "|" + pkId;
    }
}
