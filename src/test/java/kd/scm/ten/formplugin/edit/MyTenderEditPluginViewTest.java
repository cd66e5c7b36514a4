/*
 * Drives the my-tender bill page against an in-memory store seeded from example/mytender.json,
 * opening tender 100 and checking which controls are shown, enabled and filled. Before each test,
 * seed clears the store and the request context and reloads the JSON, so tests share no data. A
 * test opens the view, then uses update and delete to change seeded records and either reopens the
 * view or fires an event, such as a button click or a tab selection, so the page reads the changed
 * data. The remaining helpers press buttons, pick section tabs and read the visibility and
 * shown-value maps the view records.
 */
package kd.scm.ten.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The my-tender page opened by the tender's pk on example/mytender.json: what it shows. */
class MyTenderEditPluginViewTest {

    /**
     * Resets every shared singleton before seeding: the store and the attachment helper, then user
     * 0, no business partner and Chinese as the language, which the Chinese texts asserted below
     * depend on.
     */
    @BeforeEach
    void seed() throws IOException {
        Store.get().clear();
        AttachmentServiceHelper.reset();
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setBizPartnerId(null);
        RequestContext.get().setLang(Lang.zh_CN);
        // The seed file is read as UTF-8 so the Chinese names in it survive; the path is relative
        // to the working directory the tests run from.
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get("example/mytender.json")), StandardCharsets.UTF_8));
    }

    /**
     * Takes custom parameters as flat key/value pairs, so open("targetButtonId", "button_result")
     * sets one parameter; an odd count fails on params[i + 1] and a non-string key fails the cast.
     */
    private static FormView open(Object... params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ten_mytender");
        parameter.setPkId(100L);
        // The index steps by two, so each pair sets one custom parameter.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(parameter);
    }

    /**
     * Fails with a cast error if the key names a control that is not a button.
     */
    private static void click(FormView view, String key) {
        ((Button) view.getControl(key)).click();
    }

    /**
     * Page keys are tabpageap_ followed by the section id, as the first test's tab list shows,
     * e.g. tabpageap_1002 for the second section.
     */
    private static void selectSection(FormView view, String page) {
        ((Tab) view.getControl("tabap_bidsection")).select(page);
    }

    /**
     * Loads the record by pk, lets the lambda change it and saves it back, so a view opened or
     * refreshed afterwards reads the new values.
     */
    private static void update(String entity, long pk, Consumer<DynamicObject> change) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, entity);
        change.accept(object);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * Removes the record whose id equals pk; nothing is removed if no record has that id.
     */
    private static void delete(String entity, long pk) {
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /**
     * Compares against the view's visibility map with the key as the failure message; a key whose
     * visibility was never set maps to null, which fails against either true or false.
     */
    private static void assertShown(FormView view, Boolean visible, String... keys) {
        for (String key : keys) {
            assertEquals(visible, view.getVisible().get(key), key);
        }
    }

    /**
     * The content control holds the result document as an HTML string.
     */
    private static String html(FormView view) {
        return (String) view.getShownValues().get("content");
    }

    @Test
    @SuppressWarnings("unchecked")
    void openingShowsSectionTabsClicksTheStartButtonAndSetsButtonsFromTheTenderState() {
        FormView view = open();
        List<Object> pages = new ArrayList<>();
        // Each tab item is a map with key and name, collected as "key=name" so order and labels
        // are checked together.
        for (Map<String, Object> page : (List<Map<String, Object>>) ((Map<String, Object>) view.getShownValues().get("tabap_bidsection")).get("items")) {
            pages.add(page.get("key") + "=" + page.get("name"));
        }
        // One tab per bid section, in seeded order.
        assertEquals(Arrays.asList("tabpageap_1001=标段一", "tabpageap_1002=标段二"), pages);
        // With no targetButtonId the page starts on bid info.
        assertEquals("button_bid_info", view.getPageCache().get("cache_clickitemkey"));
        assertShown(view, true, "content_bidinfo_baseinfo", "viewhistory", "btn_clarify", "btn_batch_download");
        // The section tabs stay hidden while bid info is the active content.
        assertShown(view, false, "tabap_bidsection", "btn_tender", "unsubmit", "bar_pay", "btn_online_answer");
        // Null rather than false: on this data the page leaves the confirm-win control's
        // visibility unset.
        assertNull(view.getVisible().get("confirmbidinformation"));
        assertEquals("办公楼装修工程", view.getModel().getValue("name"));
        // The section combo lists "all" first, then each section name.
        assertEquals(Arrays.asList("all", "标段一", "标段二"), view.getShownValues().get("sectioncombo"));
        for (String button : new String[]{"button_bid_file", "button_tender_info", "button_result", "button_bid_pay",
                "button_clarify_info", "button_bidclarificaiton"}) {
            assertEquals(Boolean.TRUE, view.getEnabled().get(button), button);
        }
        // Negotiation is the one navigation button left disabled for this tender.
        assertEquals(Boolean.FALSE, view.getEnabled().get("button_negotiate_info"));

        // A known targetButtonId becomes the first clicked item.
        assertEquals("button_result", open("targetButtonId", "button_result").getPageCache().get("cache_clickitemkey"));
        // a start button the page does not have opens the bid info
        assertEquals("button_bid_info", open("targetButtonId", "button_nothing").getPageCache().get("cache_clickitemkey"));

        // Before tendering: bid open not started, deadline ahead, no history; the supplier has not confirmed the win yet.
        update("ten_mytender", 100L, tender -> tender.set("tenderstatus", "PRETENDERED"));
        // Deadline one day ahead: 86400000 ms is 24 hours.
        update("bid_project", 1L, project -> project.set("bidopendeadline", new Date(System.currentTimeMillis() + 86400000L)));
        // Marks the first supplier row of the first decided section as confirmed, which hides
        // confirmbidinformation below.
        update("bid_decision", 401L, decision -> decision.getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0).set("suppisconfirmbid", "1"));
        // With the bid opening record and the online bid gone there is no history, so viewhistory
        // is hidden.
        delete("bid_bidopen", 901L);
        delete("ten_online_bid", 700L);
        // Reopened because the changes above were saved after the first view was loaded.
        view = open();
        assertShown(view, true, "btn_tender", "unsubmit", "baritemap1");
        assertShown(view, false, "viewhistory", "confirmbidinformation");
        assertEquals(Boolean.TRUE, view.getEnabled().get("btn_tender"));
        // Unsubmit is shown but disabled in this state.
        assertEquals(Boolean.FALSE, view.getEnabled().get("unsubmit"));
        assertEquals(Boolean.FALSE, view.getEnabled().get("button_tender_info"));
        assertEquals(Boolean.FALSE, view.getEnabled().get("button_result"));
    }

    @Test
    void navigationButtonsAndSectionTabsSwitchTheContent() {
        FormView view = open();
        // Switching to the result hides the bid info content and shows the per-section tabs.
        click(view, "button_result");
        assertShown(view, true, "content_result_info", "content_tabap", "tabap_bidsection");
        assertShown(view, false, "content_bidinfo_baseinfo", "content_bidding_info");
        assertEquals("button_result", view.getPageCache().get("cache_clickitemkey"));
        // The clicked item's panel is coloured #5f7feb and the others are set back to white.
        assertEquals(Collections.singletonMap("bc", "#5f7feb"), view.getShownValues().get("phap_result"));
        assertEquals(Collections.singletonMap("bc", "white"), view.getShownValues().get("phap_bid_info"));

        selectSection(view, "tabpageap_1002");
        assertEquals("tabpageap_1002", view.getShownValues().get("tabap_bidsection.active"));
        // Returning to bid info hides the tabs again and resets the active tab to the first
        // section.
        click(view, "button_bid_info");
        assertShown(view, true, "content_bidinfo_baseinfo", "content_bidinfo_process");
        assertShown(view, false, "content_result_info", "tabap_bidsection");
        assertEquals("tabpageap_1001", view.getShownValues().get("tabap_bidsection.active"));
        assertEquals("button_bid_info", view.getPageCache().get("current_logo_key"));

        // With multiple sections disabled the tender info shows without the section tab container.
        update("bid_project", 1L, project -> project.set("enablemultisection", false));
        view = open();
        click(view, "button_tender_info");
        assertShown(view, true, "content_bidding_info");
        assertShown(view, false, "content_tabap");
    }

    @Test
    void tenderInfoShowsTheSectionsOnlineBidDetailOrAPlaceholder() {
        FormView view = open();
        click(view, "button_tender_info");
        // compareTo ignores scale, so 1200000 and 1200000.00 both match.
        assertEquals(0, new BigDecimal("1200000").compareTo((BigDecimal) view.getModel().getValue("tenderprice")));
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) view.getModel().getValue("pricevat")));
        assertEquals("张工", view.getModel().getValue("manager"));
        // Work days come back as a long.
        assertEquals(180L, view.getModel().getValue("workday"));
        // Attachment panels report their count in the form "1 file(s)".
        assertEquals("1 file(s)", view.getShownValues().get("techattachment"));
        assertEquals("1 file(s)", view.getShownValues().get("commercattachment"));
        assertEquals("1 file(s)", view.getShownValues().get("inviteattachment"));
        assertShown(view, true, "fieldsetpanelap2", "flexpanelap4", "flexpanelap51");
        assertShown(view, false, "rate", "costrate", "materialid", "untenderflex", "uninvitedflex");
        // The second section shows its own online bid: another manager and no technical files.
        selectSection(view, "tabpageap_1002");
        assertEquals("李工", view.getModel().getValue("manager"));
        assertEquals("0 file(s)", view.getShownValues().get("techattachment"));

        // Material purchase with business documents only; then a rate-bidding works project.
        update("bid_project", 1L, project -> {
            // Type "1" with doctype BUSSINESS, spelled as the data uses it, hides the works-only
            // fields and shows baseunit.
            project.set("bidtype", "1");
            project.set("doctype", "BUSSINESS");
        });
        view = open();
        click(view, "button_tender_info");
        assertShown(view, false, "rate", "manager", "workday", "flexpanelap4");
        assertShown(view, true, "baseunit", "fieldsetpanelap2");
        update("bid_project", 1L, project -> {
            // Rate bidding hides the price, VAT, tax and material fields.
            project.set("bidtype", "0");
            project.set("isratebidding", true);
        });
        view = open();
        click(view, "button_tender_info");
        assertShown(view, false, "tenderprice", "pricevat", "tax", "materialid");

        update("ten_mytender", 100L, tender -> {
            // First section uninvited and second untendered, so each shows its own placeholder
            // instead of the bid detail.
            tender.getDynamicObjectCollection("entry").get(0).set("sectionstatus", "UNINVITED");
            tender.getDynamicObjectCollection("entry").get(1).set("sectionstatus", "UNTENDERED");
        });
        view = open();
        click(view, "button_tender_info");
        assertShown(view, true, "uninvitedflex", "nodataimage1");
        // The uninvited section shows nodataimage1 and keeps nodataimageus hidden.
        assertShown(view, false, "flexpanelap51", "fieldsetpanelap2", "nodataimageus");
        selectSection(view, "tabpageap_1002");
        assertShown(view, true, "untenderflex");
        assertShown(view, false, "uninvitedflex", "flexpanelap51");
    }

    @Test
    void resultShowsTheWinNoticeTheThanksLetterOrTheFailPanel() {
        FormView view = open();
        click(view, "button_result");
        // A section with a win notice shows it under the subtitle 中标通知书.
        assertEquals("中标通知书", view.getShownValues().get("subtitle"));
        // The HTML begins with the notice body and then carries the attachment names and the
        // supplier's confirmation note.
        assertTrue(html(view).startsWith("<p>贵单位已中标标段一。</p>"));
        assertTrue(html(view).contains("中标通知书.pdf"));
        assertTrue(html(view).contains("确认中标说明：同意中标结果，按期进场。"));
        assertTrue(html(view).contains("中标确认函.pdf"));
        assertShown(view, true, "content", "contentflex");
        assertShown(view, false, "nodataflex", "successflexpanelap", "failflexpanelap");

        // The second section has a thanks letter, which also becomes the print title.
        selectSection(view, "tabpageap_1002");
        assertEquals("感谢信", view.getShownValues().get("subtitle"));
        assertEquals("<p>感谢贵单位参与标段二投标。</p>", html(view));
        assertEquals("感谢信", view.getPageCache().get("printTitle"));

        // Selecting the tab again re-reads the letter, so without it the fail panel replaces the
        // content.
        delete("bid_thanksletter", 502L);
        selectSection(view, "tabpageap_1002");
        assertShown(view, true, "failflexpanelap");
        assertShown(view, false, "content", "contentflex");

        // Recommended, but no win notice issued yet.
        delete("bid_winnotice", 501L);
        // Section one is recommended but has no notice, so the success panel shows without
        // content.
        selectSection(view, "tabpageap_1001");
        assertShown(view, true, "successflexpanelap");
        assertShown(view, false, "failflexpanelap", "content");
    }

    @Test
    void bidFilesAreBoundWhenPaidAndPermittedElseTheTipOrNoFilePanelShows() {
        FormView view = open();
        click(view, "button_bid_file");
        // The bid document is bound only when the fee is paid and a permission grant exists;
        // hasPayed is cached as well.
        assertEquals("1 file(s)", view.getShownValues().get("attachmentpanelap"));
        assertShown(view, true, "content_bid_file");
        assertShown(view, false, "content_bid_file_no");
        assertEquals("hasPayed", view.getPageCache().get("hasPayed"));

        // Fee status "0" counts as unpaid, so the tip asks for payment.
        update("bid_pay_list", 801L, pay -> pay.set("status", "0"));
        view = open();
        click(view, "button_bid_file");
        assertEquals("请先缴纳标书费。", view.getShownValues().get("down_tip"));
        assertShown(view, true, "content_bid_file_no");
        assertShown(view, false, "content_bid_file");

        // Status "2" is a paid status here, yet without grant 33 the no-file panel still shows.
        update("bid_pay_list", 801L, pay -> pay.set("status", "2"));
        delete("perm_grant", 33L);
        view = open();
        click(view, "button_bid_file");
        assertShown(view, true, "content_bid_file_no");
        assertShown(view, false, "content_bid_file");
    }

    @Test
    void clarificationFilesShowAndDownloadsAreRecorded() {
        FormView view = open();
        click(view, "button_bidclarificaiton");
        assertShown(view, true, "flexpanelapzbjd");
        assertEquals("1 file(s)", view.getShownValues().get("attachmentpanelzbjd"));
        assertEquals("1 file(s)", view.getShownValues().get("attachmentpanelzbjdf"));

        ((AttachmentPanel) view.getControl("attachmentpanelzbjd")).download(0);
        // The stored path is URL-encoded, so each slash appears as %2F in the download link.
        assertTrue(view.getDownloads().get(0).endsWith("/bid%2Fclarify%2F1201.mp4"));
        List<String> flags = new ArrayList<>();
        // Each supplier row of the clarification carries a download flag, read back as
        // "name=flag".
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(1101L, "bid_clarificaiton").getDynamicObjectCollection("entryview")) {
            flags.add(row.getString("supplier.name") + "=" + row.getString("isdownload"));
        }
        // Only the downloading supplier's row is flagged 1; the other stays 0.
        assertEquals(Arrays.asList("华兴建设=1", "宏达装饰=0"), flags);

        // Downloading the bid document marks the publish row as DOWM and writes a download record
        // for supplier 21 and publish 301.
        click(view, "button_bid_file");
        ((AttachmentPanel) view.getControl("attachmentpanelap")).download(0);
        DynamicObject publish = BusinessDataServiceHelper.loadSingle(301L, "bid_bidpublish");
        assertEquals("DOWM", publish.getString("bidsection.supplierentry.isdowndoc"));
        assertTrue(QueryServiceHelper.exists("bid_downdocrecord", new QFilter[]{new QFilter("supplier", "=", 21L),
                new QFilter("curbidpublishid", "=", 301L)}));
    }

    @Test
    @SuppressWarnings("unchecked")
    void clarificationCardsFollowTheSectionComboAndTheClickedRow() {
        FormView view = open();
        click(view, "button_clarify_info");
        assertShown(view, true, "clairfytab", "qclarifybarpanel");
        List<Object> cards = new ArrayList<>();
        // Cards are read as "pk:section:status" to check both order and text.
        for (DynamicObject card : view.getModel().getDataEntity().getDynamicObjectCollection("clarifyentrycard")) {
            cards.add(card.get("cpkid") + ":" + card.get("bidsectiontext") + ":" + card.get("statustext"));
        }
        // Card 1302 is listed before 1301, and the first card's question fills the detail.
        assertEquals(Arrays.asList("1302:标段二:待澄清", "1301:标段一:已澄清"), cards);
        assertEquals("请说明标段二的工期安排。", view.getModel().getValue("questiondescription"));
        assertShown(view, false, "supclarifyinfopanel", "lettertabpage");

        // Filtering to one section leaves its single clarified card and loads that supplier's
        // clarified price, content and attachments.
        view.getModel().setValue("sectioncombo", "标段一");
        assertEquals(1, view.getModel().getDataEntity().getDynamicObjectCollection("clarifyentrycard").size());
        assertEquals(0, new BigDecimal("1180000").compareTo((BigDecimal) view.getModel().getValue("clarifytenderprice")));
        assertEquals("墙面装修", view.getModel().getDataEntity().getDynamicObjectCollection("cbidsection").get(0)
                .getDynamicObjectCollection("csupplierdetail").get(0).get("clarifypurentrycontent"));
        assertEquals("1 file(s)", view.getShownValues().get("clarifyattachpanel"));
        assertEquals("1 file(s)", view.getShownValues().get("ccommercattachment"));
        assertShown(view, true, "supclarifyinfopanel", "lettertabpage", "cbusinesstenderattach");
        // Only the business attachment exists for this clarification, so the technical panel stays
        // hidden.
        assertShown(view, false, "ctechnicaltenderattach");

        view.getModel().setValue("sectioncombo", "all");
        ((EntryGrid) view.getControl("clarifyentrycard")).rowClick(1);
        assertEquals("请说明标段一综合单价的组成。", view.getModel().getValue("questiondescription"));
        assertEquals("标段一", view.getPageCache().get("currentclarifysectionname"));

        delete("bid_questionclarify", 1302L);
        // A section with no clarification raises a tip and sets the combo back to all.
        view.getModel().setValue("sectioncombo", "标段二");
        assertEquals(Collections.singletonList("当前标段下不存在“澄清信息”。"), view.getNotifications("tip"));
        assertEquals("all", view.getModel().getValue("sectioncombo"));
        assertEquals(2, view.getModel().getDataEntity().getDynamicObjectCollection("clarifyentrycard").size());
    }
}
