/*
 * Checks the ten_online_bid list on the data fixture, opened plainly or with the history params
 * that the my-tender list passes: viewhistory, project 1, supplier 11 and my tender 7. History
 * narrows the rows to bills 101 and 102, while the plain list shows all five. The bidproject_name
 * link opens nothing without a selection and otherwise opens the selected bill read-only with the
 * same ids as custom params.
 */
package kd.scm.ten.formplugin.onlinebid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;

class TenOnlineBidListPluginTest {

    @BeforeEach
    void seed() throws IOException {
        // Clearing before seeding keeps rows from an earlier test out of this one.
        Store.get().clear();
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/data.json")), StandardCharsets.UTF_8));
    }

    private static ListView openList(boolean history) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ten_online_bid");
        // These keys and values must match what the my-tender history operation passes, or the
        // list falls back to the plain rows.
        if (history) {
            parameter.setCustomParam("viewhistory", "viewhistory");
            parameter.setCustomParam("bidProjectId", 1L);
            parameter.setCustomParam("supplier", 11L);
            parameter.setCustomParam("myTenderId", 7L);
        }
        return (ListView) FormView.open(parameter);
    }

    private static List<Object> ids(ListView list) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    @Test
    void historyHoldsOnlyTheProjectsAndSuppliersBillsInStatusXxOrJ() {
        // The history list holds bills 101 and 102 of project 1 and supplier 11; the plain list
        // holds all five in id order.
        assertEquals(Arrays.asList(101L, 102L), ids(openList(true)));
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L, 105L), ids(openList(false)));
    }

    @Test
    void projectLinkOfTheSelectedRowOpensTheBillReadOnlyInANewMainTab() {
        ListView list = openList(true);
        // With no row selected the link click opens no form.
        list.hyperLinkClick("bidproject_name");
        assertTrue(list.getShownForms().isEmpty());

        // Row index 1 is bill 102, which opens read-only in a new main tab with onlineBidId, appId
        // "ten", project 1 and my tender 7.
        list.selectRows(1);
        list.hyperLinkClick("bidproject_name");
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("ten_online_bid", shown.getFormId());
        assertEquals(102L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(102L, shown.getCustomParam("onlineBidId"));
        assertEquals("ten", shown.getCustomParam("appId"));
        assertEquals(1L, shown.getCustomParam("bidProjectId"));
        assertEquals(7L, shown.getCustomParam("myTenderId"));
        // The opened page is reached through getView by its page id; its model holds bill TB-102
        // in VIEW status.
        FormView bill = (FormView) list.getView(shown.getPageId());
        assertEquals("TB-102", bill.getModel().getDataEntity().getString("billno"));
        assertEquals(OperationStatus.VIEW, bill.getStatus());
    }
}
