package kd.scm.ten.formplugin.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.business.basedata.ITenThanksLetterService;
import kd.scm.ten.business.basedata.ITenWinNoticeService;
import kd.scm.ten.business.basedata.serviceImpl.TenThanksLetterServiceImpl;
import kd.scm.ten.business.basedata.serviceImpl.TenWinNoticeServiceImpl;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;
import kd.scm.ten.formplugin.util.AttachmentUtil;

/**
 * Shows a supplier the outcome of one tender section: the not-invited image, a win notice, a
 * thanks letter, the success panel, or the fail panel.
 */
public class MyTenderEditPlugin extends TenBaseFormPlugin implements TabSelectListener, RowClickEventListener, AttachmentDownloadListener {

    private IBidDecisionService bidDecisionService = new BidDecisionServiceImpl();
    private ITenWinNoticeService tenWinNoticeService = new TenWinNoticeServiceImpl();
    private ITenThanksLetterService tenThanksLetterService = new TenThanksLetterServiceImpl();
    /**
     * This prefix is joined with the supplier id to form the per-supplier attachment panel key.
     * For supplier 1001 the key is "atta1001".
     */
    private static String ATTACHE_TAG = "atta";

    /**
     * 处理中标结果
     *
     * @param myTenderEntryID
     */
    public void beforeBindData_handlerResult(Long myTenderEntryID) {
        // Taken together, the two calls leave nodataflex visible and every result panel, including
        // contentflex, hidden. Each status branch starts from this "no data" state and reveals
        // only its own panel.
        getView().setVisible(Boolean.TRUE, new String[]{"contentflex", "nodataflex"});
        getView().setVisible(Boolean.FALSE, new String[]{"successflexpanelap", "failflexpanelap", "contentflex", "outflexpanelap", "blankflexpanelap"});
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");
        String myTenderEntryId = "";
        String decisionSectionId = "";
        String sectionName = "";
        boolean isrecommended = false;
        if (myTenderEntryID != null) {
            myTenderEntryId = myTenderEntryID.toString();
            for (int i = 0; i < entryColl.size(); i++) {
                String pk = entryColl.get(i).getPkValue().toString();
                if (pk.equals(myTenderEntryId)) {
                    sectionName = ((DynamicObject) entryColl.get(i)).getString("sectionname");
                }
            }
        } else {
            // With no id given, the first entry row is used, so the entry collection must hold at
            // least one row here.
            myTenderEntryId = entryColl.get(0).getPkValue().toString();
            sectionName = ((DynamicObject) entryColl.get(0)).getString("sectionname");
        }
        DynamicObject myTenderEntry = new DynamicObject();
        for (DynamicObject aMyTenderEntry : entryColl) {
            if (myTenderEntryId.equals(aMyTenderEntry.getPkValue().toString())) {
                myTenderEntry = aMyTenderEntry;
            }
        }
        long currentSupplierID = Long.parseLong(dataEntity.getDynamicObject("supplier").getLong("id") + "");
        DynamicObject bidProject = getModel().getDataEntity().getDynamicObject("bidproject");
        Long projectId = (Long) bidProject.get("id");
        DynamicObject bidDecision = bidDecisionService.getBidDecisionByProjectId(projectId, "id,bidsection,bidsection.sectionname");
        // With no decision for the project, the method returns and the page keeps the default "no
        // data" state.
        if (bidDecision == null) {
            return;
        }
        // The project lookup fetches only id and section fields, so the full decision bill is
        // reloaded here. The loops below read supplierentry, isrecommended and bidconfirmdes from
        // this reloaded bill.
        bidDecision = BusinessDataServiceHelper.loadSingle(bidDecision.getPkValue(), FormTypeConstants.getFormConstant("decision", this.getClass()));
        DynamicObjectCollection sectionColl = (DynamicObjectCollection) bidDecision.get("bidsection");
        for (DynamicObject section : sectionColl) {
            DynamicObjectCollection supplierEntryColl = (DynamicObjectCollection) section.get("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                final DynamicObject supplier = (DynamicObject) supplierEntry.get("supplier");
                Object supplierId = supplier.get("id");
                // Sections are matched by name, not id. If several supplier rows match, the last
                // one decides isrecommended.
                if (null != supplierId && null != section.get("sectionname") && sectionName.equals(section.get("sectionname").toString()) && currentSupplierID == Long.parseLong(supplierId.toString())) {
                    isrecommended = (Boolean) supplierEntry.get("isrecommended");
                }
            }
            // If no decision section has this name, decisionSectionId stays "" and is passed as-is
            // to the notice and letter lookups.
            if (sectionName.equals(section.get("sectionname").toString())) {
                decisionSectionId = ((Long) section.get("id")).toString();
            }
        }
        Html html = getView().getControl("content");
        // valueOf() throws IllegalArgumentException when sectionstatus is not the exact name of a
        // MyTenderStatus constant.
        MyTenderStatus myTenderEntryStatus = MyTenderStatus.valueOf(myTenderEntry.getString("sectionstatus"));
        if (myTenderEntryStatus.equals(MyTenderStatus.UNINVITED)) {
            getView().setVisible(Boolean.FALSE, new String[]{"successflexpanelap", "failflexpanelap", "contentflex", "blankflexpanelap"});
            getView().setVisible(Boolean.TRUE, new String[]{"outflexpanelap"});
            // The language check decides which of the two not-invited images is shown: outimage
            // for zh_CN and zh_TW, outimageus for every other language.
            Lang lang = RequestContext.get().getLang();
            // 非中文环境显示英文图片
            if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                getView().setVisible(Boolean.FALSE, new String[]{"outimage"});
                getView().setVisible(Boolean.TRUE, new String[]{"outimageus"});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"outimage"});
                getView().setVisible(Boolean.FALSE, new String[]{"outimageus"});
            }
            return;
        } else if (myTenderEntryStatus.equals(MyTenderStatus.UNDECIDED)) {
            setThanksLetterVisible(decisionSectionId, currentSupplierID, html);
        } else {
            if (myTenderEntryStatus.equals(MyTenderStatus.DECIDED) || myTenderEntryStatus.equals(MyTenderStatus.SIGNED)
                    || myTenderEntryStatus.equals(MyTenderStatus.UNSIGNED) || myTenderEntryStatus.equals(MyTenderStatus.SECTIONAL_SIGNED)) { // 已定标、已签约、未签约
                DynamicObject winNotice = tenWinNoticeService.getWinNoticeBySectionIdAndSupplierId(decisionSectionId,
                        currentSupplierID, "id,name,publishdate,bidproject,supplierentry.content");
                if (winNotice != null) {//中标通知书
                    getView().setVisible(Boolean.FALSE, new String[]{"nodataflex"});// 不显示none
                    getView().setVisible(Boolean.TRUE, new String[]{"contentflex"});
                    Label subTitle = getView().getControl("subtitle");
                    subTitle.setText(ResManager.loadKDString("中标通知书", "MyTenderEditPlugin_3", "scm-ten-formplugin"));

                    String content = setRichTextEditorapStr(winNotice.getString("supplierentry.content"), (Long) winNotice.get("id"), currentSupplierID, "winnotice");
                    dataEntity.getDynamicObject("supplier").getString("name");
                    getView().getPageCache().put("printTitle", ResManager.loadKDString("中标通知书", "MyTenderEditPlugin_3", "scm-ten-formplugin"));
                    // The print cache gets the raw notice text, without the attachment block that
                    // was added to the on-screen content.
                    getView().getPageCache().put("printContent", winNotice.getString("supplierentry.content"));

                    //查询“中标确认”的凭证附件
                    String bidprojectId = getModel().getDataEntity().getString("bidproject.billno");
                    // Every filter value is compared as a string, including the supplier id and
                    // the "1" flag. At most one confirmation record is loaded.
                    DynamicObject atta = BusinessDataServiceHelper.loadSingle(TenFormTypeConstants.getFormConstant("confirm_bid_file", this.getClass()), "bidproject_id", new QFilter[]{new QFilter("bidproject_id", "=", bidprojectId),
                            new QFilter("supplierid", "=", String.valueOf(currentSupplierID)), new QFilter("sectionname", "=", sectionName), new QFilter("isconfirmbutton", "=", "1")});
                    //回显中标供应商经过确认中标之后回显给供应商的确认中标说明
                    DynamicObjectCollection bidsections = bidDecision.getDynamicObjectCollection("bidsection");
                    String bidconfirmde = null;
                    for (DynamicObject bidsection : bidsections) {
                        String tempSectionName = bidsection.getString("sectionname");
                        if (sectionName != null && sectionName.equals(tempSectionName)) {
                            DynamicObjectCollection supplierentry = bidsection
                                    .getDynamicObjectCollection("supplierentry");
                            for (DynamicObject supplier : supplierentry) {
                                DynamicObject supp = supplier.getDynamicObject("supplier");
                                long suppPkValue = Long.parseLong(supp.getPkValue().toString());
                                if (suppPkValue == currentSupplierID) {
                                    bidconfirmde = supplier.getString("bidconfirmdes");
                                    break;
                                }
                            }
                        }
                    }
                    StringBuilder sb = new StringBuilder();
                    if (bidconfirmde != null) {
                        int strLength = bidconfirmde.length();
                        if (strLength > 75) {
                            for (int i = 0; i < strLength; i++) {
                                if (i % 75 == 0) {
                                    String substring = bidconfirmde.substring(i, Math.min(i + 75, strLength));
                                    sb.append(substring + "<br/>");
                                }
                            }
                        }
                    }
                    String confirmBidInformation = "";
                    // -1 stands for "no confirmation record". It is still passed on as the bill id
                    // for the attachment lookup.
                    long attaId = -1;
                    if (atta != null) {
                        attaId = (Long) atta.get("id");
                    }
                    // The text is escaped because it is placed inside HTML markup. When
                    // bidconfirmde is null, %s gives the text "null", but the ternary below
                    // discards str in that case, so it never reaches the page.
                    String str = String.format(
                            ResManager.loadKDString("确认中标说明：%s", "MyTenderEditPlugin_4", "scm-ten-formplugin"), escapeHtml(bidconfirmde));
                    confirmBidInformation = setRichTextEditorapStr(
                            bidconfirmde == null || "".equals(bidconfirmde) ? ""
                                    : "<p style=\"line-height: 2em;font-size: 14px;\">" + str + "</p>",
                            attaId, currentSupplierID);
                    // The win notice body comes first, followed by the confirmation note and its
                    // attachments.
                    html.setConent(content + confirmBidInformation);
                    getView().setVisible(Boolean.FALSE,
                            new String[]{"failflexpanelap", "outflexpanelap", "blankflexpanelap", "successflexpanelap"});
                    getView().setVisible(Boolean.TRUE, new String[]{"content", "contentflex"});
                } else {
                    // No win notice exists yet. A recommended supplier sees the success panel, and
                    // anyone else sees the thanks letter or the fail panel.
                    if (isrecommended) {
                        getView().setVisible(Boolean.FALSE,
                                new String[]{"failflexpanelap", "outflexpanelap", "contentflex", "blankflexpanelap"});
                        getView().setVisible(Boolean.TRUE, new String[]{"successflexpanelap"});
                        getView().setVisible(Boolean.FALSE, new String[]{"content"});
                        return;
                    }
                    setThanksLetterVisible(decisionSectionId, currentSupplierID, html);
                }
            } else {
                //未投标
                if (myTenderEntryId != null) {
                    IPageCache cache = this.getPageCache();
                    String rejectionSectionIds = "";
                    //获取已经开标的章段
                    if (cache.get("isrejectionsection") != null) {
                        // The cached value is one string. contains() is a substring test on it, so
                        // a section id that appears inside a longer cached id also counts as a
                        // match.
                        rejectionSectionIds = cache.get("isrejectionsection");
                    }
                    String nowSectionId = "";
                    DynamicObjectCollection sectionEntryCollection = dataEntity.getDynamicObjectCollection("entry");
                    if (sectionEntryCollection != null && sectionEntryCollection.size() > 0) {
                        for (int i = 0; i < sectionEntryCollection.size(); i++) {
                            DynamicObject dynamicObject = sectionEntryCollection.get(i);
                            if (dynamicObject.getLong("id") == Long.parseLong(myTenderEntryId)) {
                                nowSectionId = dynamicObject.get("projectsection.id").toString();
                            }
                        }
                    }
                    //已经开标且当前章段在已开标章段中时展示fail页面
                    if ((cache.get("isAlreadyBidOpen").equals("true")) && rejectionSectionIds.contains(nowSectionId)) {
                        getView().setVisible(Boolean.TRUE, new String[]{"failflexpanelap"});
                    }
                }
            }
        }
    }


    /**
     * 设置感谢信可见
     *
     * @param decisionSectionId
     * @param currentSupplierID
     */
    public void setThanksLetterVisible(String decisionSectionId, Long currentSupplierID, Html html) {
        // When a thanks letter exists, it replaces the "no data" placeholder in the content area.
        // When none exists, the fail panel is shown instead.
        DynamicObject thanksLetter = tenThanksLetterService.getThanksLetterBySectionIdAndSupplierId(
                decisionSectionId, currentSupplierID, "id,name,publishdate,bidproject,supplierentry.content");
        if (thanksLetter != null) {
            getView().setVisible(Boolean.FALSE, new String[]{"nodataflex"});
            getView().setVisible(Boolean.TRUE, new String[]{"contentflex"});
            getView().setVisible(Boolean.TRUE, new String[]{"content"});
            Label subTitle = getView().getControl("subtitle");
            subTitle.setText(ResManager.loadKDString("感谢信", "MyTenderEditPlugin_5", "scm-ten-formplugin"));
            html.setConent(setRichTextEditorapStr(thanksLetter.getString("supplierentry.content"),
                    (Long) thanksLetter.get("id"), currentSupplierID, "thanksletter"));
            getView().updateView("content");
            DynamicObject dataEntity = getModel().getDataEntity(true);
            dataEntity.getDynamicObject("supplier").getString("name");
            getView().getPageCache().put("printTitle", ResManager.loadKDString("感谢信", "MyTenderEditPlugin_5", "scm-ten-formplugin"));
            // As with the win notice, the raw letter text is cached for printing, without the
            // attachment links.
            getView().getPageCache().put("printContent", thanksLetter.getString("supplierentry.content"));
            getView().setVisible(Boolean.FALSE, new String[]{"failflexpanelap", "outflexpanelap", "blankflexpanelap", "successflexpanelap"});
            getView().setVisible(Boolean.TRUE, new String[]{"content", "contentflex"});
        } else {
            //没有感谢信时隐藏blank，展示fail页面
            getView().setVisible(Boolean.FALSE, new String[]{"outflexpanelap", "contentflex", "blankflexpanelap", "successflexpanelap"});
            getView().setVisible(Boolean.TRUE, new String[]{"failflexpanelap"});
            getView().setVisible(Boolean.FALSE, new String[]{"content"});
        }
    }

    /**
     * 内容富文本
     *
     * @param content    内容
     * @param pkValue    bill的id
     * @param supplierID
     * @return String
     */
    public String setRichTextEditorapStr(String content, Long pkValue, Object supplierID) {
        // Lists the attachments of the confirm_bid_file record with id pkValue. The supplier's own
        // panel comes first, then the shared "attachmentpanelap" panel. A null list from either
        // lookup is skipped.
        List<Map<String, Object>> publicAttachs = null;
        List<Map<String, Object>> attachs = null;
        List<Map<String, Object>> attachList = new ArrayList<>();
        attachs = AttachmentUtil.listAttach(TenFormTypeConstants.getFormConstant("confirm_bid_file", this.getClass()),
                pkValue, ATTACHE_TAG + String.valueOf(supplierID));
        publicAttachs = AttachmentUtil.listAttach(TenFormTypeConstants.getFormConstant("confirm_bid_file", this.getClass()),
                pkValue, "attachmentpanelap");
        if (attachs != null) {
            attachList.addAll(attachs);
        }
        if (publicAttachs != null) {
            attachList.addAll(publicAttachs);
        }
        // getRichContent combines the attachment list with the content under the "中标确认附件" label.
        content = AttachmentUtil.getRichContent(attachList, content, ResManager.loadKDString("中标确认附件",
                "MyTenderEditPlugin_6", "scm-ten-formplugin"));
        return content;
    }

    /**
     * Works like the three-argument version, but reads attachments from the winnotice or
     * thanksletter bill. Any other type finds no attachments, so only the content and label go
     * through getRichContent.
     */
    public String setRichTextEditorapStr(String content, Long pkValue, Object supplierID, String type) {
        List<Map<String, Object>> publicAttachs = null;
        List<Map<String, Object>> attachs = null;
        List<Map<String, Object>> attachList = new ArrayList<>();
        if ("winnotice".equals(type)) {
            attachs = AttachmentUtil.listAttach(FormTypeConstants.getFormConstant("winnotice", this.getClass()),
                    pkValue, ATTACHE_TAG + String.valueOf(supplierID));
            publicAttachs = AttachmentUtil.listAttach(FormTypeConstants.getFormConstant("winnotice", this.getClass()),
                    pkValue, "attachmentpanelap");
        } else if ("thanksletter".equals(type)) {
            attachs = AttachmentUtil.listAttach(FormTypeConstants.getFormConstant("thanksletter", this.getClass()),
                    pkValue, ATTACHE_TAG + String.valueOf(supplierID));
            publicAttachs = AttachmentUtil.listAttach(FormTypeConstants.getFormConstant("thanksletter", this.getClass()),
                    pkValue, "attachmentpanelap");
        }
        if (attachs != null) {
            attachList.addAll(attachs);
        }
        if (publicAttachs != null) {
            attachList.addAll(publicAttachs);
        }
        content = AttachmentUtil.getRichContent(attachList, content, ResManager.loadKDString("附件",
                "MyTenderEditPlugin_7", "scm-ten-formplugin"));
        return content;
    }


    public void handlerBidProcessNode(String processType, String processImageSuffixUrl, String text, String bidGuideUrl) {
    }

    /**
     * Sets the control's "bc" metadata to white through updateControlMetadata.
     */
    public void hidePlaceholder(String key) {
        Map<String, Object> activeItem = new HashMap<>();
        activeItem.put("bc", "white");
        getView().updateControlMetadata(key, activeItem);
    }

    /**
     * Replaces the five characters that are special in HTML text and attributes. For example, a<b
     * & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }
}
