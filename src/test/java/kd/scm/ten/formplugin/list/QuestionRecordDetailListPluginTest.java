/*
 * Opens the ten_questionrecord_detail list for bid project 1 on the questions fixture and checks
 * its rows, their times and files, and the download tips. Rows mix answers and this supplier's
 * questions, told apart by isfromten. The answerfile and questionfile operations either download
 * the selected row's attachment or add a tip, and a list opened without a project shows no rows.
 */
package kd.scm.ten.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.AttachmentServiceHelper;

class QuestionRecordDetailListPluginTest {

    @BeforeEach
    void seed() throws IOException {
        // Clearing the store and attachment helper, and nulling the partner id, keeps earlier data
        // and context out of this seed.
        Store.get().clear();
        AttachmentServiceHelper.reset();
        RequestContext.get().setBizPartnerId(null);
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/questions.json")), StandardCharsets.UTF_8));
    }

    @Test
    void listHoldsTheSentAnswersAndThisSuppliersQuestionsWithTheirTimesAndFiles() throws ParseException {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ten_questionrecord_detail");
        // The key is "bidProjectID" with a capital ID; without it the list is empty, as the last
        // assert shows.
        parameter.setCustomParam("bidProjectID", 1L);
        ListView list = (ListView) FormView.open(parameter);

        // 8022 was sent, but its record is only saved
        List<Object> ids = new ArrayList<>();
        List<Object> mine = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            ids.add(row.getPkValue());
            mine.add(row.get("isfromten"));
        }
        // Row order is 8011, 8031, 8012, 8021, not sorted by id, and isfromten is true for every
        // row except 8012.
        assertEquals(Arrays.asList(8011L, 8031L, 8012L, 8021L), ids);
        assertEquals(Arrays.asList(true, true, false, true), mine);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DynamicObject asked = list.getRows().get(0);
        // The first row carries both a create and a modify time; the fourth has a create time but
        // no modify time and no answer.
        assertEquals(format.parse("2026-03-02 09:30:00"), asked.getDate("createtime"));
        assertEquals(format.parse("2026-03-05 10:00:00"), asked.getDate("modifytime"));
        DynamicObject specific = list.getRows().get(3);
        assertEquals(format.parse("2026-03-07 14:00:00"), specific.getDate("createtime"));
        assertNull(specific.get("modifytime"));
        assertNull(specific.get("questionanswer"));

        // Row 0 has both attachments, and downloads accumulate in call order: the answer file
        // first, then the question file.
        list.selectRows(0);
        list.invokeOperation("answerfile");
        list.invokeOperation("questionfile");
        assertEquals(Arrays.asList("tender/answer-8011.pdf", "tender/question-401.pdf"), list.getDownloads());
        // Row 3 has no answer file and row 2 has neither file, so these three calls add three tips
        // in call order and no downloads.
        list.selectRows(3);
        list.invokeOperation("answerfile");
        list.selectRows(2);
        list.invokeOperation("questionfile");
        list.invokeOperation("answerfile");
        assertEquals(Arrays.asList("没有可下载的“答复附件”。", "没有可下载的“提问附件”。。", "没有可下载的答复附件。。"),
                list.getNotifications("tip"));

        // With no project param the list is opened and returns no rows.
        ListShowParameter noProject = new ListShowParameter();
        noProject.setBillFormId("ten_questionrecord_detail");
        assertEquals(Collections.emptyList(), ((ListView) FormView.open(noProject)).getRows());
    }
}
