/*
 * Tests the Q&A card "ten_online_question", built only from the custom parameters the Q&A page
 * passes. Each card's answers, answer times and answer files arrive as strings that begin with
 * "0", with "|" between the entries when there are several. A "&" in a file list means no file,
 * and question files are separated by commas. The card shows its first answer itself and embeds
 * each further answer as a "ten_online_answer" form that the show and unshow operations expand and
 * collapse.
 */
package kd.scm.ten.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

class TenQuestionCreateEditTest {

    /** A Q&A card as the Q&A page opens it. */
    private static FormView card(String isMy, String quesUrl, String answers, String times, String urls) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ten_online_question");
        // The angle brackets check that the question text is HTML-escaped in "htmlap".
        parameter.setCustomParam("questiondescribe", "外墙涂料能否选用<同等>品牌？");
        parameter.setCustomParam("questionCreateTime", "2026-03-02 09:30:00");
        parameter.setCustomParam("quesUrl", quesUrl);
        parameter.setCustomParam("isMy", isMy);
        parameter.setCustomParam("answerDescription", answers);
        parameter.setCustomParam("answerTime", times);
        parameter.setCustomParam("answerUrl", urls);
        return FormView.open(parameter);
    }

    @Test
    void cardShowsTheQuestionItsAnswersAndFilesAndExpandsTheOtherAnswers() {
        // With isMy "1" the question gets the "我的提问" label. Two comma-separated question files
        // give a count of 2 and two downloads. The answer file "0&" counts as none, so the answer
        // download gives a tip.
        FormView single = card("1", "q1.pdf,q2.pdf", "0可以。", "02026-03-05 10:00:00", "0&");
        assertTrue(((String) single.getShownValues().get("htmlap")).contains("外墙涂料能否选用&lt;同等&gt;品牌？"));
        assertTrue(((String) single.getShownValues().get("htmlap")).contains("我的提问"));
        assertEquals("2026-03-02 09:30:00", single.getModel().getValue("questiontime"));
        assertEquals("问题附件2份", single.getShownValues().get("questionappendix"));
        assertTrue(((String) single.getShownValues().get("answerhtmlap")).endsWith("可以。</div>"));
        assertEquals("2026-03-05 10:00:00", single.getModel().getValue("answertimefield"));
        assertEquals("答复附件0份", single.getShownValues().get("answerappendiex"));
        assertFalse(single.getVisible().get("moreanswerap"));
        single.invokeOperation("questionfile");
        single.invokeOperation("answerfile");
        assertEquals(Arrays.asList("q1.pdf", "q2.pdf"), single.getDownloads());
        assertEquals(Collections.singletonList("没有可下载的“答复附件”。"), single.getNotifications("tip"));

        // With three-part values, the card shows the first answer itself and passes the second,
        // with its "&" file, to an embedded answer form in "answer1". The label counts that one
        // other answer. With isMy "0" the label is left out and "flexpanelap3" is hidden.
        FormView several = card("0", "&", "0|可以。|补充：须经监理确认。", "0|2026-03-05 10:00:00|2026-03-10 10:00:00", "0|a1.pdf|&");
        assertFalse(((String) several.getShownValues().get("htmlap")).contains("我的提问"));
        assertFalse(several.getVisible().get("flexpanelap3"));
        assertEquals("答复附件1份", several.getShownValues().get("answerappendiex"));
        assertEquals("显示另1条答复", several.getShownValues().get("showlabelap"));
        FormShowParameter other = several.getShownForms().get(0);
        assertEquals("ten_online_answer", other.getFormId());
        assertEquals("answer1", other.getOpenStyle().getTargetKey());
        assertEquals("补充：须经监理确认。", other.getCustomParam("answer"));
        assertEquals("&", other.getCustomParam("answerUrl"));
        several.invokeOperation("show");
        assertTrue(several.getVisible().get("moreanswerap"));
        assertEquals("收起另1条答复", several.getShownValues().get("unshowlabelap"));
        several.invokeOperation("unshow");
        assertFalse(several.getVisible().get("moreanswerap"));
        assertTrue(several.getVisible().get("show"));
        several.invokeOperation("answerfile");
        several.invokeOperation("questionfile");
        assertEquals(Collections.singletonList("a1.pdf"), several.getDownloads());
        assertEquals(Collections.singletonList("没有可下载的“问题附件”。"), several.getNotifications("tip"));

        // An answer string of just "0" hides the answer and time areas and embeds no answer forms.
        FormView unanswered = card("1", "&", "0", "0", "0");
        assertFalse(unanswered.getVisible().get("answerap"));
        assertFalse(unanswered.getVisible().get("answertimeap"));
        assertTrue(unanswered.getShownForms().isEmpty());
    }
}
