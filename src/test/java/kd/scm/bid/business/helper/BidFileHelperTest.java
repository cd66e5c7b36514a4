/*
 * Tests BidFileHelper's attachment copying and removal through AttachmentServiceHelper. Before
 * each test the service is reset and seeded with two files on a supplier-file panel and one file
 * on a clarification panel. Attachment lists are compared by name, in their stored order, through
 * the names helper.
 */
package kd.scm.bid.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.AttachmentServiceHelper;

class BidFileHelperTest {

    /**
     * The url is built from the name, so a.pdf sits at /files/a.pdf.
     */
    private static Map<String, Object> file(String name) {
        Map<String, Object> file = new HashMap<>();
        file.put("name", name);
        file.put("url", "/files/" + name);
        return file;
    }

    private static List<String> names(String formId, Object pk, String panelKey) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> file : AttachmentServiceHelper.getAttachments(formId, pk, panelKey)) {
            names.add((String) file.get("name"));
        }
        return names;
    }

    @BeforeEach
    void reset() {
        AttachmentServiceHelper.reset();
        // The seed uses the pk as the string "1" while the tests read it back with 1L, so the
        // assertions depend on the service treating both forms as the same pk.
        AttachmentServiceHelper.upload("bid_supplier_file", "1", "attachmentpanelap", Arrays.asList(file("a.pdf"), file("b.pdf")));
        AttachmentServiceHelper.upload("ten_questionclarify", "9", "techattachment", Arrays.asList(file("old.pdf")));
    }

    @Test
    void copyReturnsTheTargetsNewUidsAndRemovingTakesOnlyThose() {
        // Copying two source files onto a panel that already holds old.pdf adds them after it. The
        // map's addUidList holds only the two new target uids, and none of them equals a source
        // uid.
        Map<String, List<String>> result = BidFileHelper.copyFileFromAToBReturnMap("bid_supplier_file", 1L, "attachmentpanelap",
                "ten_questionclarify", 9L, "techattachment");

        List<String> added = result.get("addUidList");
        assertEquals(2, added.size());
        assertEquals(Arrays.asList("old.pdf", "a.pdf", "b.pdf"), names("ten_questionclarify", 9L, "techattachment"));
        for (Map<String, Object> source : AttachmentServiceHelper.getAttachments("bid_supplier_file", 1L, "attachmentpanelap")) {
            assertFalse(added.contains(String.valueOf(source.get("uid"))));
        }

        // Removing by those uids takes away only the copied pair: old.pdf stays on the target and
        // the source keeps both of its files.
        BidFileHelper.removeSpecificFile("ten_questionclarify", 9L, added);
        assertEquals(Arrays.asList("old.pdf"), names("ten_questionclarify", 9L, "techattachment"));
        assertEquals(Arrays.asList("a.pdf", "b.pdf"), names("bid_supplier_file", 1L, "attachmentpanelap"));
    }

    @Test
    void removeAllEmptiesOnlyThatPanel() {
        // copyFileToBillByPk copies the given attachment list, read here from the supplier-file
        // panel, onto an empty pay-file panel.
        BidFileHelper.copyFileToBillByPk("bid_pay_file", 5L, "attachmentpanelap",
                AttachmentServiceHelper.getAttachments("bid_supplier_file", 1L, "attachmentpanelap"));
        assertEquals(Arrays.asList("a.pdf", "b.pdf"), names("bid_pay_file", 5L, "attachmentpanelap"));

        // The pk is passed as the string "5" and the panel is read back with 5L; only the pay-file
        // panel is emptied and the source panel keeps a.pdf and b.pdf.
        BidFileHelper.removeAllFile("bid_pay_file", "5", "attachmentpanelap");
        assertTrue(names("bid_pay_file", 5L, "attachmentpanelap").isEmpty());
        assertEquals(Arrays.asList("a.pdf", "b.pdf"), names("bid_supplier_file", 1L, "attachmentpanelap"));
    }
}
