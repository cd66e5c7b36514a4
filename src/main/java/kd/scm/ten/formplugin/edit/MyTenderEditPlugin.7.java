package kd.scm.ten.formplugin.edit;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;
import kd.scm.ten.formplugin.util.PermissionUtils;

public class MyTenderEditPlugin extends TenBaseFormPlugin implements TabSelectListener, RowClickEventListener,
        AttachmentDownloadListener {
	private String CACHE_CLICKITEMKEY = "cache_clickitemkey";

    /**
     * Each entry maps to a placeholder by replacing "button_" with "phap_", for example
     * button_bid_file becomes phap_bid_file. Every entry needs such a control.
     */
    private static String LOGO_ARR[] = new String[]{"button_apply_info",
            "button_bid_file",
            "button_bid_pay",
            "button_bid_info",
            "button_invite_info",
            "button_online_answer",
            "button_result",
            "button_tender_info",
            "button_clarify_info",
            "button_negotiate_info",
            "button_bidclarificaiton"};

    @Override
    public void click(EventObject evt) {
        // 获取点击按钮的key
        final String buttonKey = ((Button) evt.getSource()).getKey().toLowerCase();
        // 将点击的按钮key放入页面缓存
        this.getView().getPageCache().put(CACHE_CLICKITEMKEY, buttonKey);
        // 批量下载和投标按钮不做隐藏处理
        if (!buttonKey.equals("btn_batch_download") && !buttonKey.equals("btn_tender")) {
            // 之前的点击都先隐藏
            this.handlerBeforeClick(buttonKey);
        }
        // Clarify and negotiate panels are hidden on every other click. This includes
        // btn_batch_download and btn_tender, which skip handlerBeforeClick.
        if (!"button_clarify_info".equals(buttonKey)) {
            getView().setVisible(Boolean.FALSE, "clairfytab");
        }
        if (!"button_negotiate_info".equals(buttonKey)) {
            getView().setVisible(Boolean.FALSE, new String[] { "negotiatebarpanel" });
            getView().setVisible(Boolean.FALSE, new String[] { "negotiatetab" });
            getView().setVisible(Boolean.FALSE, new String[] { "negotiate" });
        }
        // The section tab is shown on every click. Only the bid-info branch hides it again.
        getView().setVisible(Boolean.TRUE, new String[] { "tabap_bidsection" });
        switch (buttonKey) {
            //投标信息
            case "button_bid_info":
                this.getView().setVisible(Boolean.TRUE, "content_bidinfo_baseinfo", "content_bidinfo_process","content_tabap");
                this.getView().setVisible(Boolean.FALSE, "tabap_bidsection");
                this.onClick_setFirstTab();
                break;
            // 申请信息
            case "button_apply_info":
                this.getView().setVisible(Boolean.TRUE, "content_apply_baseinfo", "content_apply_otherinfo");
                break;
            // 邀请信息
            case "button_invite_info":
                this.getView().setVisible(Boolean.TRUE, "content_invite_baseinfo", "content_invite_otherinfo");
                break;
            // 招标文件
            case "button_bid_file":
            	String appId=getAppId();
            	DynamicObject dataEntity = getModel().getDataEntity(true);
                // The record must have an org set, and its primary key is read as a Long.
                long orgId = (Long) dataEntity.getDynamicObject("org").getPkValue();
            	// Permission is checked against the org of the current record and the current app.
            	// Both branches load the bid file with false. Without permission, the panel
            	// display is then switched afterwards.
            	boolean hasPermission = PermissionUtils.checkPermission("QXX0188",orgId, appId, TenFormTypeConstants.getFormConstant("mytender", getClass()));
            	if (hasPermission) {
            		 this.handlerBidFile(false);
				}else {
					 // 无权限时只显示无文件面板
					 this.handlerBidFile(false);
					 this.setFilePanelShow(true, false, false, false);
				}
                break;
            case "button_bidclarificaiton":
            	getView().setVisible(Boolean.TRUE, "flexpanelapzbjd");
            	 this.handlerClarificaiton();
                break;
            case "button_result":
                this.getView().setVisible(Boolean.TRUE, "content_result_info","content_tabap");
                this.onClick_setFirstTab();
                this.beforeBindData_handlerResult(null);
                break;
            case "button_tender_info":
                this.getView().setVisible(Boolean.TRUE, "content_bidding_info","content_tabap");
                this.onClick_setFirstTab();
                this.beforeBindData_handlerBidding(null);
                break;
            // 供应商在线答疑
            case "button_online_answer":
                this.getView().setVisible(Boolean.TRUE, "online_question_info");
                this.getView().setVisible(Boolean.FALSE, "fieldsetpanelap2","flexpanelap4","flexpanelap5","flexpanelap6","flexpanelap7");
                this.openQuestionPage();
                break;
            case "button_clarify_info":
                getView().setVisible(Boolean.FALSE, "sectioncombo");
                getView().setVisible(Boolean.TRUE, "clairfytab");
                getView().setVisible(Boolean.TRUE, new String[] { "qclarifybarpanel", "needclarifyinfopanel", "supclarifyinfopanel" });

                // The flag is written only when it is absent, so a value stored earlier is kept.
                // It is set before sectioncombo is changed to "all" below.
                String propertychangedFlag = (String) this.getPageCache().get("sectioncombo_propertychanged_isenable");
                if (StringUtils.isEmpty(propertychangedFlag)) {
                    this.getPageCache().put("sectioncombo_propertychanged_isenable", "true");
                }
                this.getModel().setValue("sectioncombo", "all");
                this.beforeBindData_clarifyBidding("all");

                final CardEntry cardEntry = (CardEntry) getControl("clarifyentrycard");
                // Selects the first clarify card after the cards have been rebound for "all".
                cardEntry.selectRows(0);
                break;

            // 在线谈判
            case "button_negotiate_info":
                this.getView().setVisible(Boolean.TRUE, new String[] { "negotiatebarpanel" });
                this.getView().setVisible(Boolean.TRUE, new String[] { "negotiatetab" });
                this.setOnlineNegotiatecCard();
                break;
            // 保证金及缴纳
            case "button_bid_pay":
            	this.getView().setVisible(Boolean.TRUE, "content_pay_info");
            	this.openPayPage();
                break;
        }
        // This runs after every branch. When the bid project does not enable multiple sections,
        // content_tabap stays hidden even if a branch above has just shown it.
        DynamicObject model = (DynamicObject) this.getModel().getDataEntity(true).getDynamicObject("bidproject");
        boolean enablemultisection = model.getBoolean("enablemultisection");
        if (!enablemultisection) {
       	 this.getView().setVisible(Boolean.FALSE, "content_tabap");
        }
    }
    private void setOnlineNegotiatecCard() {
        final DynamicObject model = this.getModel().getDataEntity(true);
        final DynamicObjectCollection negotiateentrycard = model.getDynamicObjectCollection("negotiateentrycard");
        final DynamicObject bidProject = model.getDynamicObject("bidproject");
        final DynamicObject supplier = model.getDynamicObject("supplier");
        // Only negotiation records with billstatus A or B for this bid project and supplier are
        // loaded.
        final DynamicObject[] onlieBustalk = this.getOnlieBustalk(bidProject.getPkValue(), supplier.getPkValue(), new String[] { "A", "B" });
        AbstractFormDataModel parent = (AbstractFormDataModel) this.getModel();
        // The entry is emptied before it is refilled, so repeated clicks do not pile up cards. If
        // no record is found, updateView and the first-row selection are skipped.
        negotiateentrycard.clear();
        if (onlieBustalk.length > 0) {
            final Date date = new Date();
            for (int i = 0; i < onlieBustalk.length; ++i) {
                final DynamicObject card = negotiateentrycard.addNew();
                // The theme text of the record is what fills negotiatetext.
                final String billstatus = onlieBustalk[i].getString("bustalktheme");
                card.set("negotiatetext", billstatus);
                final String status = onlieBustalk[i].getString("billstatus");
                final Date offerstoptime = onlieBustalk[i].getDate("offerstoptime");
                // Any status other than A is shown as already negotiated. Status A is pending
                // while the offer deadline is still ahead, and becomes not negotiated once the
                // deadline has passed. For example, with a deadline of 10:00 and a current time of
                // 10:05, the difference is negative, so the card shows not negotiated.
                String negotiatestatus = ResManager.loadKDString("已商务谈判", "MyTenderEditPlugin_8", "scm-ten-formplugin", new Object[0]);
                if (status.equals("A")) {
                    negotiatestatus = ResManager.loadKDString("待商务谈判", "MyTenderEditPlugin_9", "scm-ten-formplugin", new Object[0]);
                    // 报价截止时间已过
                    if (offerstoptime.getTime() - date.getTime() < 0L) {
                        negotiatestatus = ResManager.loadKDString("未商务谈判", "MyTenderEditPlugin_10", "scm-ten-formplugin", new Object[0]);
                    }
                }
                card.set("negotiatestatustext", negotiatestatus);
                card.set("nsubmituser", onlieBustalk[i].getDynamicObject("submituser"));
                card.set("nofferstoptime", offerstoptime);
                // The record's primary key is stored on the card so that the card can be traced
                // back to its record.
                card.set("zxswtpkid", onlieBustalk[i].getPkValue());
            }
            this.getView().updateView("negotiateentrycard");
            final CardEntry cardEntry = (CardEntry) this.getControl("negotiateentrycard");
            cardEntry.selectRows(0);
        }
    }
	
	public void handlerBeforeClick(String buttonKey) {
		 // 全部隐藏
        this.getView().setVisible(Boolean.FALSE, "content_bidinfo_baseinfo", "content_bidinfo_process", "content_apply_baseinfo",
                "content_apply_otherinfo", "content_invite_baseinfo", "content_invite_otherinfo", "content_bid_file", "content_bid_file_no",
                "content_bid_file_com", "content_bid_file_tech","content_tabap","content_bidding_info","content_result_info","online_question_info","content_pay_info","flexpanelapzbjd");
        this.getView().setVisible(Boolean.FALSE, new String[] { "qclarifybarpanel", "needclarifyinfopanel", "supclarifyinfopanel", "sectioncombo" });
        // 恢复被选中的样式
        for (String key : LOGO_ARR) {
            // All placeholders are reset first, so only the clicked one keeps the active colour
            // set below.
            this.hidePlaceholder(key.replaceAll("button_", "phap_"));
        }
        // 设置当前点击项为激活样式
        final Map<String, Object> activeItem = new HashMap<>(16);
        activeItem.put("bc", "#5f7feb");
        // Uses the same key mapping as above, applied to the clicked button only.
        this.getView().updateControlMetadata(buttonKey.replaceAll("button_", "phap_"), activeItem);
        // 将当前点击项放入缓存
        this.getPageCache().put("current_logo_key", buttonKey);
		
	}
	
	
	/**
	 * 投标单在线答疑功能
	 */
	public void openQuestionPage() {
		FormShowParameter billShowParameter = new FormShowParameter();
		billShowParameter.setParentFormId(TenFormTypeConstants.getFormConstant("mytender", getClass()));
		// 设置弹出页面的展示效果为InContainer，在Panel中展示
		OpenStyle openStyle = new OpenStyle();
		// The form is embedded in the online_question_info panel, which click makes visible before
		// this call.
		openStyle.setShowType(ShowType.InContainer);
		openStyle.setTargetKey("online_question_info");
		billShowParameter.setOpenStyle(openStyle);
		// 设置弹出页面标识
		if("ten".equals(this.getAppId())){
			billShowParameter.setFormId(TenFormTypeConstants.getFormConstant("onlie_answer_question", getClass()));
		}else{
			billShowParameter.setFormId("resp_answer_question");
		}
		DynamicObject model = (DynamicObject) this.getModel().getDataEntity(true);
        DynamicObject bidProject = (DynamicObject) model.get("bidproject");
        // The opened form receives the bid project id as a long under bidProjectID.
        billShowParameter.setCustomParam("bidProjectID", bidProject.getLong("id"));

		// 设置关闭回调
		CloseCallBack callBack = new CloseCallBack(this,"answerquestionccb");
		billShowParameter.setCloseCallBack(callBack);
		// 显示新界面
		getView().showForm(billShowParameter);
	}
	
	/**
	 * 付款单
	 */
	public void openPayPage() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setParentFormId(TenFormTypeConstants.getFormConstant("mytender", getClass()));
		OpenStyle openStyle = new OpenStyle();
		openStyle.setShowType(ShowType.InContainer);
		// The pay list is embedded in content_pay_info, which click shows just before this call.
		openStyle.setTargetKey("content_pay_info");
		showParameter.setOpenStyle(openStyle);
		// The pay list is opened read-only.
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setFormId(TenFormTypeConstants.getFormConstant("paylist", getClass()));
		DynamicObject model = (DynamicObject) this.getModel().getDataEntity(true);
		DynamicObject bidProject = (DynamicObject) model.get("bidproject");
		// 设置特殊参数
		showParameter.setCustomParam("bidProjectID", bidProject.getLong("id"));
		// 设置关闭回调
		CloseCallBack callBack = new CloseCallBack(this,"paylistccb");
		showParameter.setCloseCallBack(callBack);
		// 显示新界面
		this.getView().showForm(showParameter);
	}
	
	/**
	 * 招标澄清
	 */
	public void handlerClarificaiton() {
		DynamicObject model = (DynamicObject) this.getModel().getDataEntity(true);
		DynamicObject bidProject = (DynamicObject) model.get("bidproject");
		ORM orm = ORM.create();
		DynamicObjectCollection bidClarificaitonArr = orm.query(
		FormTypeConstants.getFormConstant("clarificaiton",getClass()),
		new QFilter[] {new QFilter("bidproject", "=", bidProject.getLong("id")),new QFilter("billstatus", "in", new String[] {"F"})});
		DynamicObject clarificaitonObject = null;
		if (bidClarificaitonArr != null && bidClarificaitonArr.size() > 0) { 
			// Only the first clarification returned is shown. The query sets no order.
			clarificaitonObject = bidClarificaitonArr.get(0);
		}
		List<Map<String, Object>> attachmentList = new ArrayList<>();
		if (clarificaitonObject != null) {
			// 视频
			DynamicObjectCollection attachmentIdList = clarificaitonObject.getDynamicObjectCollection("entryvideo");
			if (attachmentIdList != null && attachmentIdList.size() > 0) {
				for (DynamicObject attachmentId : attachmentIdList) {
					DynamicObjectCollection tempAttachment = attachmentId.getDynamicObjectCollection("attachmentfield");
					if (tempAttachment != null && tempAttachment.size() > 0) {
						for (DynamicObject attachmentObject : tempAttachment) {
							Map<String, Object> attachmenMap = new HashMap<>();
							DynamicObject fbasedataid = attachmentObject.getDynamicObject("fbasedataid");
							attachmenMap.put("status", "success");
							attachmenMap.put("name", fbasedataid.getString("name"));
							attachmenMap.put("size", fbasedataid.get("size"));
							attachmenMap.put("uid",  fbasedataid.get("number"));
							// The stored url is URL-encoded first, then expanded to a full
							// attachment URL, then encrypted. The encrypted link is what the panel
							// uses.
							attachmenMap.put("url",  AttachmentServiceHelper.getEncreptURL(UrlService.getAttachmentFullUrl(URLEncoder.encode(String.valueOf(fbasedataid.get("url"))))));
							attachmenMap.put("createdate", fbasedataid.get("createtime"));
							String description = fbasedataid.getString("description");
							// An empty description is stored as null rather than an empty string.
							attachmenMap.put("description", StringUtils.isEmpty(description) ? null : description);
							attachmentList.add(attachmenMap);
						}
					}
				}
			}
			// The video panel is bound only when at least one video attachment was collected.
			if (attachmentList !=null && attachmentList.size() > 0) {
				final AttachmentPanel viedoPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelzbjd");
				viedoPanel.bindData(attachmentList);
			}
			//文件
			List<Map<String, Object>> attachmentpanel = AttachmentServiceHelper.getAttachments(FormTypeConstants.getFormConstant("clarificaiton",getClass()), clarificaitonObject.getPkValue().toString(), "attachmentpanel");
			// The file panel is bound only when the list is non-empty.
			if (attachmentpanel !=null && attachmentpanel.size() > 0) {
				final AttachmentPanel cAttachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelzbjdf");
				cAttachmentPanel.bindData(attachmentpanel);
			}
		}
	}
}
