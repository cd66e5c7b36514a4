package kd.scm.bid.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * Moves files between the attachment panels of bills. A copied file is a new attachment of the
 * target bill with its own uid.
 */
public class BidFileHelper {

    /** Copies every file of the source bill's panel into the target bill's panel. */
    public static void copyFileFromAToB(String srcFormId, Object srcPkId, String srcPanelKey, String dstFormId,
            Object dstPkId, String dstPanelKey) {
        // The uids of the added files are dropped here; use the ReturnMap variant to get them.
        copyFileFromAToBReturnMap(srcFormId, srcPkId, srcPanelKey, dstFormId, dstPkId, dstPanelKey);
    }

    /** The same copy; the result holds the uids of the added files under "addUidList". */
    public static Map<String, List<String>> copyFileFromAToBReturnMap(String srcFormId, Object srcPkId,
            String srcPanelKey, String dstFormId, Object dstPkId, String dstPanelKey) {
        // The source files are read at call time. An empty source panel adds nothing and gives an
        // empty "addUidList".
        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments(srcFormId, srcPkId, srcPanelKey);
        Map<String, List<String>> result = new HashMap<>();
        result.put("addUidList", addFiles(dstFormId, dstPkId, dstPanelKey, files));
        return result;
    }

    /** Puts the given attachments (as read from another panel) into the bill's panel. */
    public static void copyFileToBillByPk(String formId, Object pkId, String panelKey, List<Map<String, Object>> files) {
        addFiles(formId, pkId, panelKey, files);
    }

    /** Deletes every file of the bill's panel. */
    public static void removeAllFile(String formId, String pkId, String panelKey) {
        // Files are removed one by one by uid. The remove call is given no panel key.
        for (Map<String, Object> file : AttachmentServiceHelper.getAttachments(formId, pkId, panelKey)) {
            AttachmentServiceHelper.remove(formId, pkId, file.get("uid"));
        }
    }

    /** Deletes the files with these uids from the bill. */
    public static void removeSpecificFile(String formId, Object pkId, List<String> uids) {
        for (String uid : uids) {
            AttachmentServiceHelper.remove(formId, pkId, uid);
        }
    }

    private static List<String> addFiles(String formId, Object pkId, String panelKey, List<Map<String, Object>> files) {
        // The uids present before the upload are kept so the added ones can be found afterwards by
        // difference.
        List<String> oldUids = uids(AttachmentServiceHelper.getAttachments(formId, pkId, panelKey));
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> file : files) {
            // Each map is copied, so the caller's file maps keep their uids.
            Map<String, Object> copy = new LinkedHashMap<>(file);
            // the target bill gives the copy a uid of its own
            copy.remove("uid");
            copies.add(copy);
        }
        // With no files the upload call is skipped.
        if (!copies.isEmpty()) {
            AttachmentServiceHelper.upload(formId, String.valueOf(pkId), panelKey, copies);
        }
        List<String> addUids = uids(AttachmentServiceHelper.getAttachments(formId, pkId, panelKey));
        // For example, before [u1, u2] and after [u1, u2, u3] gives [u3]. A file another user adds
        // in between would be listed too.
        addUids.removeAll(oldUids);
        return addUids;
    }

    private static List<String> uids(List<Map<String, Object>> files) {
        List<String> uids = new ArrayList<>();
        for (Map<String, Object> file : files) {
            // A uid is compared as text; a missing uid becomes "null".
            uids.add(String.valueOf(file.get("uid")));
        }
        return uids;
    }
}
