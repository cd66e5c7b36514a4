package kd.scm.ten.formplugin.edit;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.formplugin.bill.util.BidHistoryUtil;
import kd.scm.ten.business.basedata.ITenThanksLetterService;
import kd.scm.ten.business.basedata.ITenWinNoticeService;
import kd.scm.ten.business.basedata.serviceImpl.TenThanksLetterServiceImpl;
import kd.scm.ten.business.basedata.serviceImpl.TenWinNoticeServiceImpl;
import kd.scm.ten.business.bill.ITenQuestionClarifyService;
import kd.scm.ten.business.bill.serviceImpl.ITenQuestionClarifyServiceImpl;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;

/**
 * Edit form for a supplier's own tender. It builds one tab page per bid section, decides whether
 * the confirm-bid button shows, and switches clarification content by section.
 */
public class MyTenderEditPlugin extends TenBaseFormPlugin implements TabSelectListener, RowClickEventListener, 
		AttachmentDownloadListener {

	@Override
	public void initialize() {
		super.initialize();

		// These tab buttons must be registered here for the click() calls in afterBindData to
		// reach a click handler.
		this.addClickListeners(new String[] { BUTTON_BID_INFO, BUTTON_APPLY_INFO, BUTTON_BID_PAY, BUTTON_BID_FILE,
				BUTTON_ONLINE_ANSWER, BUTTON_TENDER_INFO, BUTTON_RESULT, BUTTON_INVITE_INFO, BUTTON_CLARIFY_INFO,
				BUTTON_BID_CLARIFICAITON, BUTTON_NEGOTIATE_INFO });
	}

	public static final String HAS_PAYED = "hasPayed";

	public static final String DOWNLOAD_CHECK_MSG = "downLoadcheckMsg";

	public static final String DOWNLOAD_FLAG = "downLoadFlag";

	/*
	 * 日期格式化
	 */
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/*
	 * 中标决策处理业务
	 */
	private IBidDecisionService bidDecisionService = new BidDecisionServiceImpl();

	/*
	 * 中标通知书处理业务
	 */
	private ITenWinNoticeService tenWinNoticeService = new TenWinNoticeServiceImpl();

	/*
	 * 中标感谢函处理业务
	 */
	private ITenThanksLetterService tenThanksLetterService = new TenThanksLetterServiceImpl();

	private ITenQuestionClarifyService questionClarifyService= new ITenQuestionClarifyServiceImpl();

	private static String ATTACHE_TAG = "atta";

	/*
	 * 当前的时间
	 */
	private Date nowDate = new Date();

	private static final String UNSUBMITMESSAGE = "unsubmitMessage";

	private static final String RESP = "resp";

	private static final String TEN = "ten";

	private String CACHE_CLICKITEMKEY = "cache_clickitemkey";
	
	// 批量下载按钮
	public static final String BTN_BATCH_DOWNLOAD = "btn_batch_download";

	// 确认招标信息按钮
	public static final String CONFIRM_BID = "confirmbidinformation";

	public static final String BTN_ONLINE_ANSWER = "btn_online_answer";

	public static final String BTN_TENDER = "btn_tender";

	// 标签按钮
	public static final String BUTTON_BID_INFO = "button_bid_info";

	public static final String BUTTON_APPLY_INFO = "button_apply_info";

	public static final String BUTTON_BID_PAY = "button_bid_pay";

	public static final String BUTTON_INVITE_INFO = "button_invite_info";

	public static final String BUTTON_BID_FILE = "button_bid_file";

	public static final String BUTTON_ONLINE_ANSWER = "button_online_answer";

	public static final String BUTTON_TENDER_INFO = "button_tender_info";

	public static final String BUTTON_RESULT = "button_result";

	// 标段页签及页签内内容
	public static final String TABAP_BIDSECTION = "tabap_bidsection";

	public static final String CONTENT_TABAP = "content_tabap";

	public static final String CONTENT_BIDINFO_BASEINFO = "content_bidinfo_baseinfo";

	public static final String CONTENT_BIDINFO_PROCESS = "content_bidinfo_process";

	public static final String CONTENT_APPLY_BASEINFO = "content_apply_baseinfo";

	public static final String CONTENT_APPLY_OTHERINFO = "content_apply_otherinfo";

	public static final String CONTENT_INVITE_BASEINFO = "content_invite_baseinfo";

	public static final String CONTENT_INVITE_OTHERINFO = "content_invite_otherinfo";

	public static final String CONTENT_BID_FILE = "content_bid_file";
	
	public static final String CONTENT_BID_FILE_COM = "content_bid_file_com";
	
	public static final String CONTENT_BID_FILE_TECH = "content_bid_file_tech";
	
	public static final String CONTENT_BID_FILE_NO = "content_bid_file_no";

	public static final String CONTENT_BIDDING_INFO = "content_bidding_info";

	public static final String CONTENT_RESULT_INFO = "content_result_info";

	// 流程图

	public static final String PROCESS_FB_LEFT = "phap211fb";

	public static final String PROCESS_POSTFIX_ZBBM = "zbbm";
	
	public static final String PROCESS_POSTFIX_YQHQR = "yqhqr";
	
	public static final String PROCESS_POSTFIX_GFRW = "gfrw";

	public static final String PROCESS_POSTFIX_FB = "fb";

	public static final String PROCESS_POSTFIX_ZXDY = "zxdy";

	public static final String PROCESS_POSTFIX_TB = "tb";

	public static final String PROCESS_POSTFIX_KB = "kb";

	public static final String PROCESS_POSTFIX_DB = "db";

	public static final String PROCESS_POSTFIX_QY = "qy";

	public static final String PROCESS_PREFIX_FLEX = "flex_process_";

	public static final String PROCESS_PREFIX_LOGO = "flex_logo_";

	public static final String PROCESS_PREFIX_IMAGE = "process_image_";

	public static final String PROCESS_PREFIX_STATUS = "process_status_";

	public static final String PROCESS_PREFIX_REALTIME = "process_realtime_";
	
	public static final String PROCESS_PHAP_RIGHT = "phap_right_";

	public static final String IMAGE_SUCCESS_URL = "icons/pc/state/success_28_28.png";

	public static final String IMAGE_NOSTART_URL = "icons/pc/state/notdelay_notstart.png";

	public static final String IMAGE_EXECUTING_URL = "icons/pc/state/executing.png";

	public static final String IMAGE_FAIL_URL = "icons/pc/state/fail_28_28.png";

	// 附件

	public static final String ATTACH_TECH = "attatech";

	public static final String ATTACH_COMMERCE = "attacommerce";

	public static final String ATTACH_INVITE = "attainvite";

	public static final String ATTACH_OTHER = "attaother";

	// 缓存用

	public static final String ISFROMPUBLISH = "isformpublish";

	public static final String CACHE_REALBIDPUBLISHDATE = "realBidPublishDate";

	public static final String CACHE_BIDDINGMODIFYTIME = "biddingModifytime";

	public static final String CACHE_REALBIDOPENDATE = "realbidopendate";

	public static final String CACHE_BIDDECISIONAUDITDATE = "bidDeCisionAuditdate";

	public static final String CACHE_SUPPLIERINVITATIONAUDITDATE = "supplierInvitationAuditDate";

	public static final String CACHE_REALANSWERTIME = "realanswertime";

	// 是否已开标

	public static final String CACHE_ISALREADYBIDOPEN = "isAlreadyBidOpen";

	// 拒绝方式
	public static final String CACHE_ISREJECTIONSECTION = "isrejectionsection";

	// 是否发布页签
	public static final String CACHE_ISALREADYBIDPUBLISH = "isAlreadyBidPublish";

	// 投标页签是否已经选择对应标段的对应投标供应商
	public static final String CACHE_ISALREADYTENDER = "isAlreadyTender";

	// 当前正在操作的logo key
	public static final String CACHE_CURRENT_LOGO_KEY = "current_logo_key";
	
	public static final String ONLINE_QUESTION_INFO = "online_question_info";

	// 支付信息页签
	public static final String CONTENT_PAY_INFO = "content_pay_info";
	
	public static final String SECTIONCOMBO_PROPERTYCHANGED_ISENABLE= "sectioncombo_propertychanged_isenable";

	//标签：投标澄清
	public static final String BTN_CLARIFY = "btn_clarify";

	//标签：谈判
	public static final String BTN_NEGOTIATE = "negotiate";

	public static final String BUTTON_CLARIFY_INFO = "button_clarify_info";

	public static final String BUTTON_NEGOTIATE_INFO = "button_negotiate_info";

	//标签：投标澄清
	public static final String QCLARIFYBAR_PANEL="qclarifybarpanel";

	//需求澄清信息
	public static final String NEEDCLARIFYINFO_PANEL="needclarifyinfopanel";

	//供应商澄清信息
	public static final String SUPCLARIFYINFO_PANEL="supclarifyinfopanel";

	public static final String  STAMP = "clarify";

	//项目信息面板
	public static final String c_procuredetailpanel = "cprocuredetailpanel";

	//商务文件附件面板
	public static final String c_businesstenderattach = "cbusinesstenderattach";

	//技术文件附件面板
	public static final String c_technicaltenderattach = "ctechnicaltenderattach";

	//其他文件附件面板
	public static final String c_othertenderattach = "cothertenderattach";

	//附件信息面板
	public static final String CLARIFYATTACHPANEL = "clarifyattachpanel";

	//投标附件：技术文档
	public static final String c_ATT_TECHNICALTENDERATTACH ="ctechattachment";

	//投标附件：商务文档
	public static final String c_ATT_BUSINESSTENDERATTACH = "ccommercattachment";

	//投标附件：其他文档
	public static final String c_ATT_OTHERTENDERATTACH = "cotherattachment";

	public static final String CLARIFY_ENTRY_CARD = "clarifyentrycard";

	public static final String SECTIONCOMBO_CLARIFY= "sectioncombo";

	public static final String FLEXPANELAP_ZBJD = "flexpanelapzbjd";

	//开投标澄清页签
	public static final String CONTENT_BID_CLARIFICAITIONF = "content_bidclarificaitonf";

	//开投标澄清内容
	public static final String CONTENT_BID_CLARIFICAITON = "content_bidclarificaiton";

	//开投标澄清logo
	public static final String FLEX_LOGO_CLARIFICAITON = "flex_logo_clarificaiton";

	//开投标澄清按钮
	public static final String BUTTON_BID_CLARIFICAITON = "button_bidclarificaiton";

	//投标澄清流程图
	public static final String PHAP_BID_CLARIFICATON = "phap_bidclarificaiton";

    protected static final String BD_ATTACHMENT = "bd_attachment";

	//我的投标：投标澄清面板
	public static final String ATTACHMENTPANEL_ZBJD ="attachmentpanelzbjd";

	//我的投标：投标澄清附件文档
	public static final String ATTACHMENTPANEL_ZBJD_F ="attachmentpanelzbjdf";

	/**
	 * 按标段动态生成标段页签
	 *
	 * @param e
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);

		// 获取动态单据标识
		BillShowParameter billShowParameter = (BillShowParameter) e.getSource();

		// 根据pkid加载我的投标
		DynamicObject myTender = BusinessDataServiceHelper.loadSingle(billShowParameter.getPkId(),
				TenFormTypeConstants.getFormConstant("mytender",this.getClass()),
				"bidproject, entry, entry.projectsection, entry.sectionname");

		// 标段entry
		DynamicObjectCollection projectSectionEntryColl = myTender.getDynamicObjectCollection("entry");

		// 获取标段
		TabAp tabAp = new TabAp();
		tabAp.setKey("tabap_bidsection");

		// 设置标段标签
		for (DynamicObject projectSectionEntry : projectSectionEntryColl) {
			// 标签设置
			TabPageAp tabPageAp = new TabPageAp();
			// Key and id both use the entry pk, so each section gets a distinct page even when two
			// sections share a name.
			tabPageAp.setKey("tabpageap_" + projectSectionEntry.getPkValue());

			// 设置id
			tabPageAp.setId("tabpageap_" + projectSectionEntry.getPkValue());
			tabPageAp.setName(new LocaleString(projectSectionEntry.getString("sectionname")));

			// 添加预设标签
			tabAp.getItems().add(tabPageAp);
		}

		// 放入e
		Map<String, Object> mapHead = new HashMap<String, Object>();
		// The id must equal the key of the existing "tabap_bidsection" tab control so these
		// generated pages are merged into it. Only its "items" are passed on.
		mapHead.put("id", "tabap_bidsection");
		mapHead.put("items", tabAp.createControl().get("items"));
		e.getItems().add(mapHead);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterBindData(EventObject e) {
		// Base data binding runs first, so the model fields read below are already filled.
		super.afterBindData(e);

		/*
		 * 第一步，判断是否中标
		 */

		// 当前供应商id
		long currentSupp = Long.parseLong(this.getModel().getDataEntity().getDynamicObject("supplier").getPkValue().toString());

		// 根据招标项目ID查找定标单
		DynamicObject bidproject = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("bidproject");
		Long bidprojectId = Long.valueOf(bidproject.getPkValue().toString());
		// Only one decision bill is read per bid project, skipping bills whose billstatus is "XX".
		DynamicObject bidDecision = BusinessDataServiceHelper
				.loadSingle(FormTypeConstants.getFormConstant("decision",this.getClass()),
						"bidsection,issendwinnotice,isconfirmbid,supplierentry,isrecommended,supplier,suppisconfirmbid",
						new QFilter[] { new QFilter("bidproject.id", "=", bidprojectId),
								new QFilter("billstatus", "!=", "XX") });

		boolean flag = false;
		boolean isWinBid = false;
		boolean isSuppConfirm = false;

		// 判断是否为供应商是否确认招标信息
		if (bidDecision != null) {
			DynamicObjectCollection bidSection = bidDecision.getDynamicObjectCollection("bidsection");

			// 判断是否中标，判断是否确认招标信息
			for (DynamicObject b : bidSection) {
				// flag is overwritten on every section, so after the loop it holds the value of
				// the section where the loop stopped. isWinBid and isSuppConfirm stay true once
				// any section sets them.
				flag = b.getBoolean("issendwinnotice");
				DynamicObjectCollection supplierentry = b.getDynamicObjectCollection("supplierentry");
				for (DynamicObject supplier : supplierentry) {
					if (supplier.getBoolean("isrecommended")) {
						// 是否中标
						long bidSupp = Long.parseLong(supplier.getDynamicObject("supplier").getPkValue().toString());
						if (bidSupp == currentSupp) {
							isWinBid = true;
							String suppIsConfirmBid = supplier.getString("suppisconfirmbid");
							// A null or empty suppisconfirmbid counts as not yet confirmed, and
							// only then can the confirm button stay visible.
							if (suppIsConfirmBid == null || "".equals(suppIsConfirmBid)) {
								isSuppConfirm = true;
							}
						}
					}
				}
				// The loop stops early only when all three conditions are true at once, which
				// freezes flag at a section that sent the win notice.
				if (flag && isWinBid && isSuppConfirm) {
					break;
				}
			}
			
			// 判断是否要进行招标确认操作,如果进行确认后,不在后续的确认操作
			if (!flag || !isWinBid || !isSuppConfirm) {
				this.getView().setVisible(Boolean.FALSE, CONFIRM_BID);
			}

		} else {

			//未进行 "结果公示" 操作
			this.getView().setVisible(Boolean.FALSE, CONFIRM_BID);

		}

		// 标书数据处理
		handlerBidFile(false);

		// 初始化招标页签数据
		beforeBindData_handlerBidding(null);

		// 初始化结果页签数据
		beforeBindData_handlerResult(null);

		// 按招采类型设置澄清相关控件的可见性
		setVisibleByMaterialpurAndRateClarify();

		// 显示快捷的标签设置
		this.setComboEditValuesByBidProject();
		// 显示从发布页面跳过来的标签
	    String targetButtonId = (String) getView().getFormShowParameter().getCustomParam("targetButtonId");
		// With no target button, or one not found on this form, the bid info tab is opened by
		// default.
		if(StringUtils.isEmpty(targetButtonId) || this.getView().getControl(targetButtonId) == null){
			((Button) this.getView().getControl(BUTTON_BID_INFO)).click();
		}else{
			Button control = (Button) this.getView().getControl(targetButtonId);
			control.click();
		}

		Object bidProjectId = ((DynamicObject) this.getModel().getValue("bidproject")).getPkValue();
		Object supplier = ((DynamicObject) this.getModel().getValue("supplier")).getPkValue();
		// The history link is shown only when this supplier has tender history on this project.
		if (BidHistoryUtil.haveTenderHistory("ten", bidProjectId, supplier)) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "viewhistory" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "viewhistory" });
		}

		// 标题显示招标项目名称
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
		// The name field is overwritten with the bid project name on every bind.
		this.getView().getModel().setValue("name", bidProject.getString("name"));

		//默认不显示投标澄清页签
		this.getView().setVisible(Boolean.FALSE,"clairfytab");
	}

	/**
	 * 快捷的标签页设置
	 */
	public void setComboEditValuesByBidProject() {
		final DynamicObject bidProject = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bidproject");
		boolean enablemultisection = bidProject.getBoolean("enablemultisection");
		// The section combo is filled only for multi-section projects. With no entry rows it is
		// left unchanged.
		if (enablemultisection) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			// 获取标段分录数据
			DynamicObjectCollection bidsectioncoll = dataEntity.getDynamicObjectCollection("entry");
			if (bidsectioncoll == null || bidsectioncoll.size() == 0) {
				return;
			}

			ComboEdit comboEdit = (ComboEdit) this.getView().getControl(SECTIONCOMBO_CLARIFY);
			List<ComboItem> modelItems = new ArrayList<ComboItem>(10);

			// "all" is always the first option, ahead of one option per section.
			modelItems.add(new ComboItem(
					new LocaleString(
							ResManager.loadKDString("全部","MyTenderEditPlugin_0","scm-ten-formplugin",new Object[0])),
					"all"));

			String value;

			// 遍历标段
			for (int i = 0; i < bidsectioncoll.size(); i++) {

				DynamicObject bidsection = (DynamicObject) bidsectioncoll.get(i);

				// 标段名称
				String sectionname = bidsection.getString("sectionname");

				// 生成标签
				LocaleString caption = new LocaleString(sectionname);
				// The item value is the section name, so two sections with the same name give two
				// options with the same value.
				value = sectionname;
				modelItems.add(new ComboItem(caption, value));
			}
			comboEdit.setComboItems(modelItems);
		}
	}

	/**
	 * 标段下拉框切换时，按标段切换澄清信息
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change in the set is read. Other rows or fields changed in the same event
		// are ignored here.
		ChangeData cd = e.getChangeSet()[0];
		Object newVal = cd.getNewValue();
		Object oldVal = cd.getOldValue();
		// This skips events where the value did not really change. A null new value always passes
		// on, even when the old value was null too.
		if ((newVal != null) && newVal.equals(oldVal)) {
			return;
		}

		String filedName = e.getProperty().getName();
		if (SECTIONCOMBO_CLARIFY.equals(filedName)){
			//不允许触发下拉框联动
			String initSectioncombo = this.getPageCache().get(SECTIONCOMBO_PROPERTYCHANGED_ISENABLE);
            // A "true" flag means this event is the echo of the revert below. It is consumed once
            // and reset to "false", so the next real selection is handled normally.
            if("true".equals(initSectioncombo)){
            	this.getPageCache().put(SECTIONCOMBO_PROPERTYCHANGED_ISENABLE, "false");
            	return;
			}
            // Combo item values are "all" or a section name, as built in
            // setComboEditValuesByBidProject, so the cast to String holds for this field.
            String selectClarifySection = (String) newVal;

			//根据标段切换澄清
			if(!beforeBindData_clarifyBidding(selectClarifySection)){
                this.getView().showTipNotification(
						ResManager.loadKDString("当前标段下不存在“澄清信息”。","MyTenderEditPlugin_1","scm-ten-formplugin",new Object[0]));
                //不允许触发下拉框联动
                this.getPageCache().put(SECTIONCOMBO_PROPERTYCHANGED_ISENABLE,"true");
				this.getModel().setValue(SECTIONCOMBO_CLARIFY, oldVal);
            }
        }
	}
}
