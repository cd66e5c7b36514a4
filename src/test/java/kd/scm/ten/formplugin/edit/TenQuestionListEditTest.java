/*
 * Tests the Q&A page "ten_onlie_answer_question", which lists one bid project's questions and
 * audited replies as embedded card forms, from data reseeded from example/questions.json. The page
 * passes each card its text, times and download links as custom parameters, and its filter
 * container hides cards by asker, answer status and question date. The test also covers the
 * progress bar text, which is driven by a "progress" value in the page cache, and the empty state
 * of a project with no questions.
 */
package kd.scm.ten.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.AttachmentServiceHelper;

class TenQuestionListEditTest {

    @BeforeEach
    void seed() throws IOException {
        Store.get().clear();
        AttachmentServiceHelper.reset();
        RequestContext.get().setBizPartnerId(null);
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/questions.json")), StandardCharsets.UTF_8));
    }

    /**
     * The bidProjectID parameter selects the project: project 1 has five cards and project 2 has
     * none.
     */
    private static FormView open(long bidProjectId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ten_onlie_answer_question");
        parameter.setCustomParam("bidProjectID", bidProjectId);
        return FormView.open(parameter);
    }

    /** Which cards the last search left visible. */
    private static void assertShown(FormView page, Boolean... shown) {
        // Card i is shown in the container "question" + i, and the check compares that container's
        // visibility with the expected value.
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], page.getVisible().get("question" + i), "question" + i);
        }
    }

    @Test
    void pageGroupsTheAnswersIntoCardsWhichTheFilterHides() {
        FormView page = open(1L);
        assertFalse(page.getVisible().get("nodataflex"));
        List<FormShowParameter> cards = page.getShownForms();
        assertEquals(5, cards.size());
        // the audited records' replies first, then the questions, latest asked first
        assertEquals(Arrays.asList("第二次答疑", "第一次答疑", "付款比例如何？", "工期能否顺延？", "外墙涂料能否选用同等品牌？"),
                Arrays.asList(cards.stream().map(card -> card.getCustomParam("questiondescribe")).toArray()));
        // The current user's question is the last card, in "question4". Its answer files are
        // turned into download addresses, while its second answer's "&" is passed on as it is.
        FormShowParameter mine = cards.get(4);
        assertEquals("question4", mine.getOpenStyle().getTargetKey());
        assertEquals("1", mine.getCustomParam("isMy"));
        assertEquals("2026-03-02 09:30:00", mine.getCustomParam("questionCreateTime"));
        assertEquals("0|可以，须提供同等品牌证明。|补充：须经监理确认。", mine.getCustomParam("answerDescription"));
        assertEquals("0|http://localhost/attachment/download.do?path=/tender/answer-8011.pdf|&", mine.getCustomParam("answerUrl"));
        assertEquals("http://localhost/attachment/download.do?path=/tender/question-401.pdf", mine.getCustomParam("quesUrl"));
        // another supplier's open question: its files are not passed on
        assertEquals("0", cards.get(3).getCustomParam("isMy"));
        assertEquals("&", cards.get(3).getCustomParam("quesUrl"));
        // not yet answered
        assertEquals("0", cards.get(2).getCustomParam("answerDescription"));
        // The audited reply's file is passed as a bare path after the "0", with no download
        // address added.
        assertEquals("0tender/reply-803.pdf", cards.get(0).getCustomParam("answerUrl").toString());

        // the filter offers mine or others' questions and answered or not, the values the search reads
        assertEquals("{common=[quesperson, answerstatus], choices=[quesperson=[10000, 20000], answerstatus=[true, false]]}",
                page.getShownValues().get("filtercontainerap").toString());
        FilterContainer filter = page.getControl("filtercontainerap");
        filter.search("quesperson:10000");
        // Asker 10000 shows cards 2 and 4. Asker 20000 with answered true shows cards 0, 1 and 3.
        // Unanswered shows only card 2. The date range from March 6 to March 31 shows cards 0 and
        // 2.
        assertShown(page, false, false, true, false, true);
        filter.search("quesperson:20000,answerstatus:true");
        assertShown(page, true, true, false, true, false);
        filter.search("answerstatus:false");
        assertShown(page, false, false, true, false, false);
        filter.search("quesdate:2026-03-06~2026-03-31");
        assertShown(page, true, false, true, false, false);

        // Before any tick the bar shows the starting text. A tick with nothing in the cache shows
        // 0 % "未开始", and a tick with "96" cached shows 101 %, so the shown value can pass 100.
        assertEquals("0% 开始执行。", page.getShownValues().get("progressbarap"));
        page.progress("progressbarap");
        assertEquals("0% 未开始", page.getShownValues().get("progressbarap"));
        page.getPageCache().put("progress", "96");
        page.progress("progressbarap");
        assertEquals("101% 进行中", page.getShownValues().get("progressbarap"));

        FormView empty = open(2L);
        // With no questions, the no-data panel is shown, the question area is hidden and no cards
        // are embedded.
        assertTrue(empty.getVisible().get("nodataflex"));
        assertFalse(empty.getVisible().get("questionap"));
        assertTrue(empty.getShownForms().isEmpty());
    }
}
