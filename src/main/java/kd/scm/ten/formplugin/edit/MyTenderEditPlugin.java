/*
 * Drives the detail form of a supplier's tender record: one tab per bid section, step buttons that
 * are enabled or greyed, and content panels filled from bid publish, online bid, bid open,
 * decision, clarification, negotiation and payment bills. loadCustomControlMetas creates the
 * section tabs, beforeBindData caches milestone dates and sets button states, and afterBindData
 * fills the file, bidding and result panels, then clicks a starting step. Each click hides all
 * panels through handlerBeforeClick before showing the chosen one. Page-cache keys such as
 * current_logo_key and isAlreadyBidOpen must be written before the handlers that read them.
 * Operations are checked in beforeDoOperation and finished in the after-operation and callback
 * handlers.
 */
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
import java.math.BigDecimal;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.common.enums.ClarifyTypeEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.util.CommonUtil;
import kd.scm.ten.formplugin.util.RevokeBidUtil;
import kd.bos.form.IPageCache;
import kd.bos.orm.ORM;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.scm.ten.formplugin.util.AttachmentUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.ten.formplugin.util.SupplierUtil;
import java.net.URLEncoder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.url.UrlService;
import kd.scm.ten.formplugin.util.PermissionUtils;
import java.util.HashSet;
import java.util.Set;
import kd.scm.bid.common.enums.BidPubStrategyEnum;
import kd.scm.ten.formplugin.util.ChargeStagePdUtil;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scm.ten.formplugin.util.OnlineBidUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.scm.ten.business.bill.serviceImpl.MyTenderServiceImpl;
import java.util.Arrays;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.ten.formplugin.util.BidRevokeUtil;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.BidTypeEnum;
import kd.scm.ten.formplugin.util.DownDocumentFileUtil;

/**
 * Listens for tab switches on the section, clarification and negotiation tabs, for row clicks on
 * the clarification and negotiation card entries, and for downloads from the two attachment panels
 * that registerListener wires up. tabSelected, entryRowClick and attachmentAfterDownload are those
 * callbacks, and all of them read and write the same page cache as the loading code.
 */
public class MyTenderEditPlugin extends TenBaseFormPlugin implements TabSelectListener, RowClickEventListener, 
		AttachmentDownloadListener {

	/**
	 * Runs before any data is bound, so the click listeners registered here are already in place
	 * when afterBindData later clicks the starting step button through code.
	 */
	@Override
	public void initialize() {
		super.initialize();

		// These eleven keys are the same set that LOGO_ARR lists. Every button whose highlight
		// handlerBeforeClick resets therefore also sends its clicks to click(EventObject), and a
		// new step button has to be added to both lists to behave like the others.
		this.addClickListeners(new String[] { BUTTON_BID_INFO, BUTTON_APPLY_INFO, BUTTON_BID_PAY, BUTTON_BID_FILE,
				BUTTON_ONLINE_ANSWER, BUTTON_TENDER_INFO, BUTTON_RESULT, BUTTON_INVITE_INFO, BUTTON_CLARIFY_INFO,
				BUTTON_BID_CLARIFICAITON, BUTTON_NEGOTIATE_INFO });
	}

	/**
	 * Page-cache key that handlerBidFile writes once the payment check lets bid files through.
	 * handlerBidFile uses the literal "hasPayed", so this value must stay equal to that literal.
	 */
	public static final String HAS_PAYED = "hasPayed";

	/**
	 * Key under which checkHasPayed stores the message that blocks a download, with an empty
	 * string meaning no message. handlerBidFile reads it by the literal "downLoadcheckMsg".
	 */
	public static final String DOWNLOAD_CHECK_MSG = "downLoadcheckMsg";

	/**
	 * Key under which checkHasPayed stores a Boolean that is true when downloading is blocked.
	 * checkHasPayed puts it on both of its return paths, and handlerBidFile unboxes it directly,
	 * so the entry must always be present.
	 */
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

	// 质疑澄清相关业务数据处理封装类
	private ITenQuestionClarifyService questionClarifyService= new ITenQuestionClarifyServiceImpl();

	/**
	 * Prefix of the per-supplier attachment panel on win notices, thanks letters and confirmation
	 * records. setRichTextEditorapStr appends the supplier id to it, so supplier 1001 reads the
	 * panel "atta1001", while attachments shared by all suppliers sit in "attachmentpanelap".
	 */
	private static String ATTACHE_TAG = "atta";

	/*
	 * 当前的时间
	 */
	private Date nowDate = new Date();

	/**
	 * Callback id of the withdraw confirmation box. beforeDoOperation and confirmCallBack both use
	 * the literal "unsubmitMessage", which must match this value for the Yes answer to reach the
	 * revoke code.
	 */
	private static final String UNSUBMITMESSAGE = "unsubmitMessage";

	/**
	 * App ids that the code compares as literals in many places. "resp" selects the
	 * resource-tender variants of form ids and fields, such as resp_questionclarify and the
	 * resourceitem column, and "ten" selects the standard variants.
	 */
	private static final String RESP = "resp";

	private static final String TEN = "ten";

	/** 用于存储点击的标签名 */
	private String CACHE_CLICKITEMKEY = "cache_clickitemkey";
	
	// 批量下载按钮
	public static final String BTN_BATCH_DOWNLOAD = "btn_batch_download";

	// 确认招标信息按钮
	public static final String CONFIRM_BID = "confirmbidinformation";

	/**
	 * Toolbar key of the online answer button. beforeBindData_handlerBtn shows it only when the
	 * project's online Q&A node is active, the answer deadline is unset or not yet passed,
	 * currentstep contains BidAnswerQuestion, and the tender status is TENDERED or PRETENDERED.
	 */
	public static final String BTN_ONLINE_ANSWER = "btn_online_answer";

	/**
	 * Toolbar key of the tender button. click skips handlerBeforeClick for this key so the current
	 * panel stays visible, and beforeDoOperation checks payments, the deadline and the opening
	 * state under the same key before any bid form opens.
	 */
	public static final String BTN_TENDER = "btn_tender";

	// 标签按钮
	public static final String BUTTON_BID_INFO = "button_bid_info";

	/**
	 * Left-hand step buttons. Each one maps to a placeholder control by swapping the "button_"
	 * prefix for "phap_", e.g. button_apply_info is highlighted through phap_apply_info, which is
	 * how handlerBeforeClick marks the current step.
	 */
	public static final String BUTTON_APPLY_INFO = "button_apply_info";

	public static final String BUTTON_BID_PAY = "button_bid_pay";

	public static final String BUTTON_INVITE_INFO = "button_invite_info";

	public static final String BUTTON_BID_FILE = "button_bid_file";

	public static final String BUTTON_ONLINE_ANSWER = "button_online_answer";

	public static final String BUTTON_TENDER_INFO = "button_tender_info";

	public static final String BUTTON_RESULT = "button_result";

	// 标段页签及页签内内容
	public static final String TABAP_BIDSECTION = "tabap_bidsection";

	/**
	 * Container of the per-section tab strip. click hides it at the end whenever the project does
	 * not enable multiple sections, so single-section projects never show the strip even for steps
	 * that turned it on.
	 */
	public static final String CONTENT_TABAP = "content_tabap";

	public static final String CONTENT_BIDINFO_BASEINFO = "content_bidinfo_baseinfo";

	public static final String CONTENT_BIDINFO_PROCESS = "content_bidinfo_process";

	public static final String CONTENT_APPLY_BASEINFO = "content_apply_baseinfo";

	public static final String CONTENT_APPLY_OTHERINFO = "content_apply_otherinfo";

	public static final String CONTENT_INVITE_BASEINFO = "content_invite_baseinfo";

	public static final String CONTENT_INVITE_OTHERINFO = "content_invite_otherinfo";

	/**
	 * The four bid-file panels are toggled together by setFilePanelShow. content_bid_file_no holds
	 * the down_tip message, content_bid_file the combined files, and the _com and _tech panels the
	 * separated commercial and technical files.
	 */
	public static final String CONTENT_BID_FILE = "content_bid_file";
	
	public static final String CONTENT_BID_FILE_COM = "content_bid_file_com";
	
	public static final String CONTENT_BID_FILE_TECH = "content_bid_file_tech";
	
	public static final String CONTENT_BID_FILE_NO = "content_bid_file_no";

	public static final String CONTENT_BIDDING_INFO = "content_bidding_info";

	public static final String CONTENT_RESULT_INFO = "content_result_info";

	// 流程图

	public static final String PROCESS_FB_LEFT = "phap211fb";

	/**
	 * Node suffixes that are appended to PROCESS_PREFIX_FLEX to form the flow-chart node keys that
	 * beforeBindData_handlerBidProcess shows or hides, e.g. "flex_process_" + "zbbm" gives
	 * flex_process_zbbm.
	 */
	public static final String PROCESS_POSTFIX_ZBBM = "zbbm";
	
	public static final String PROCESS_POSTFIX_YQHQR = "yqhqr";
	
	public static final String PROCESS_POSTFIX_GFRW = "gfrw";

	public static final String PROCESS_POSTFIX_FB = "fb";

	public static final String PROCESS_POSTFIX_ZXDY = "zxdy";

	public static final String PROCESS_POSTFIX_TB = "tb";

	public static final String PROCESS_POSTFIX_KB = "kb";

	public static final String PROCESS_POSTFIX_DB = "db";

	public static final String PROCESS_POSTFIX_QY = "qy";

	/**
	 * Prefix shared by every flow-chart node key, combined with the PROCESS_POSTFIX_ values above.
	 * The flow code writes the combined keys as literals, so a changed prefix must be changed
	 * there too.
	 */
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

	/**
	 * The cache keys from here on are written by beforeBindData_handlerCacheData with identical
	 * literal strings. Each date is stored in the dateFormat pattern, or as an empty string when
	 * the source date is null, so readers must treat "" as no date.
	 */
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
	
	/**
	 * Container that openQuestionPage targets when it embeds the Q&A form inside this page instead
	 * of opening a new tab.
	 */
	public static final String ONLINE_QUESTION_INFO = "online_question_info";

	// 支付信息页签
	public static final String CONTENT_PAY_INFO = "content_pay_info";
	
	/**
	 * One-shot flag in the page cache. When it reads "true", propertyChanged ignores the next
	 * change of the section combo and resets the flag to "false". The plugin sets it before it
	 * changes the combo itself, so that its own setValue does not load the clarifications a second
	 * time.
	 */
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

	/**
	 * Prefix for the clarification copies of bid fields, e.g. "clarify" + "tax" gives clarifytax.
	 * setVisibleByMaterialpurAndRateClarify declares a local variable with the same name and
	 * value, so either one produces the same keys.
	 */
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

	/**
	 * Card entry that beforeBindData_clarifyBidding fills with one row per clarification. Each row
	 * keeps the clarification id in cpkid, which entryRowClick reads back to show that row's
	 * details.
	 */
	public static final String CLARIFY_ENTRY_CARD = "clarifyentrycard";

	/**
	 * Section combo on the clarification panel. Its item values are the section names plus "all",
	 * as filled by setComboEditValuesByBidProject, and propertyChanged reloads the card when it
	 * changes.
	 */
	public static final String SECTIONCOMBO_CLARIFY= "sectioncombo";

	/**
	 * Panel shown by the button_bidclarificaiton step. handlerClarificaiton binds the
	 * clarification's video and file attachments into the two attachment panels inside it.
	 */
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
		// Tab pages are built before the form is rendered, so the tender is reloaded by the
		// primary key in the show parameter, selecting only the fields needed for section names
		// and entry ids.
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
		// The key must equal the tab control designed on the form. registerListener, tabSelected,
		// click and onClick_setFirstTab all address this same key, tabap_bidsection.
		tabAp.setKey("tabap_bidsection");

		// 设置标段标签
		for (DynamicObject projectSectionEntry : projectSectionEntryColl) {
			// 标签设置
			TabPageAp tabPageAp = new TabPageAp();
			// Tab page keys are "tabpageap_" plus the entry's primary key, e.g. entry 8801 gives
			// tabpageap_8801. tabSelected strips the prefix and parses the rest back to a Long
			// entry id, and onClick_setFirstTab builds the same key for the first entry, so the
			// format must stay in step across all three.
			tabPageAp.setKey("tabpageap_" + projectSectionEntry.getPkValue());

			// 设置id
			tabPageAp.setId("tabpageap_" + projectSectionEntry.getPkValue());
			// The caption is the stored section name wrapped as a LocaleString, so it is not
			// translated per language.
			tabPageAp.setName(new LocaleString(projectSectionEntry.getString("sectionname")));

			// 添加预设标签
			tabAp.getItems().add(tabPageAp);
		}

		// 放入e
		Map<String, Object> mapHead = new HashMap<String, Object>();
		// Only the items of the generated control are returned, under the id of the existing tab
		// control, so the new pages are applied to the designed tab. A tender with no entries
		// yields an empty items list.
		mapHead.put("id", "tabap_bidsection");
		mapHead.put("items", tabAp.createControl().get("items"));
		e.getItems().add(mapHead);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterBindData(EventObject e) {
		// Runs after fields are bound, so the page-cache values and button states set in
		// beforeBindData already exist when the panels below are filled.
		super.afterBindData(e);

		/*
		 * 第一步，判断是否中标
		 */

		// 当前供应商id
		long currentSupp = Long.parseLong(this.getModel().getDataEntity().getDynamicObject("supplier").getPkValue().toString());

		// 根据招标项目ID查找定标单
		DynamicObject bidproject = this.getModel().getDataEntity().getDynamicObject("bidproject");
		// Loads at most one decision bill for the project, skipping billstatus XX, with just the
		// section and supplier fields needed to decide whether the confirm-bid button applies.
		Long bidprojectId = Long.valueOf(bidproject.getPkValue().toString());
		DynamicObject bidDecision = BusinessDataServiceHelper
				.loadSingle(FormTypeConstants.getFormConstant("decision",this.getClass()),
						"bidsection,issendwinnotice,isconfirmbid,supplierentry,isrecommended,supplier,suppisconfirmbid",
						new QFilter[] { new QFilter("bidproject.id", "=", bidprojectId),
								new QFilter("billstatus", "!=", "XX") });

		// The three flags end true only when a section has sent its win notice, lists this
		// supplier as recommended, and holds no confirmation value for it yet.
		boolean flag = false;
		boolean isWinBid = false;
		boolean isSuppConfirm = false;

		// 判断是否为供应商是否确认招标信息
		if (bidDecision != null) {
			DynamicObjectCollection bidSection = bidDecision.getDynamicObjectCollection("bidsection");

			// 判断是否中标，判断是否确认招标信息
			for (DynamicObject b : bidSection) {
				// flag is reassigned for every section while isWinBid and isSuppConfirm are never
				// reset. The loop therefore stops at the first section where all three hold;
				// otherwise flag ends with the last section's value.
				flag = b.getBoolean("issendwinnotice");
				DynamicObjectCollection supplierentry = b.getDynamicObjectCollection("supplierentry");
				for (DynamicObject supplier : supplierentry) {
					if (supplier.getBoolean("isrecommended")) {
						// 是否中标
						long bidSupp = Long.parseLong(supplier.getDynamicObject("supplier").getPkValue().toString());
						if (bidSupp == currentSupp) {
							isWinBid = true;
							String suppIsConfirmBid = supplier.getString("suppisconfirmbid");
							// A null or empty suppisconfirmbid means this supplier has not yet
							// confirmed the award in this section, which is the case in which
							// confirming still makes sense.
							if (suppIsConfirmBid == null || "".equals(suppIsConfirmBid)) {
								isSuppConfirm = true;
							}
						}
					}
				}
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
		// A caller can pass targetButtonId to open a particular step. When it is missing or names
		// no control on this form, the bid-info step opens instead. The programmatic click runs
		// click(EventObject), which hides the other panels and fills the chosen one.
		if(StringUtils.isEmpty(targetButtonId) || this.getView().getControl(targetButtonId) == null){
			((Button) this.getView().getControl(BUTTON_BID_INFO)).click();
		}else{
			Button control = (Button) this.getView().getControl(targetButtonId);
			control.click();
		}

		// The history button appears only when BidHistoryUtil reports earlier tenders of this
		// supplier for this project, always checked under the "ten" app id; afterDoOperation
		// repeats the check when the button is used.
		Object bidProjectId = ((DynamicObject) this.getModel().getValue("bidproject")).getPkValue();
		Object supplier = ((DynamicObject) this.getModel().getValue("supplier")).getPkValue();
		if (BidHistoryUtil.haveTenderHistory("ten", bidProjectId, supplier)) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "viewhistory" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "viewhistory" });
		}

		// 标题显示招标项目名称
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// The project is read from the full data entity and its name is copied into the name field
		// shown as the page title; beforeBindData_handlerBidProcess may later strip a word from
		// this title.
		DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
		this.getView().getModel().setValue("name", bidProject.getString("name"));

		//默认不显示投标澄清页签
		this.getView().setVisible(Boolean.FALSE,"clairfytab");
	}

	/**
	 * 快捷的标签页设置
	 */
	public void setComboEditValuesByBidProject() {
		// Only projects with enablemultisection get combo items. Single-section projects leave the
		// combo untouched, and a multi-section tender without entries returns before the combo is
		// touched.
		final DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
		boolean enablemultisection = bidProject.getBoolean("enablemultisection");
		if (enablemultisection) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			// 获取标段分录数据
			DynamicObjectCollection bidsectioncoll = dataEntity.getDynamicObjectCollection("entry");
			if (bidsectioncoll == null || bidsectioncoll.size() == 0) {
				return;
			}

			ComboEdit comboEdit = (ComboEdit) this.getView().getControl(SECTIONCOMBO_CLARIFY);
			List<ComboItem> modelItems = new ArrayList<ComboItem>(10);

			// The first item has the value "all", which beforeBindData_clarifyBidding treats as no
			// section filter. Two sections therefore give three items: all, section 1 and section
			// 2.
			modelItems.add(new ComboItem(
					new LocaleString(
							ResManager.loadKDString("全部","MyTenderEditPlugin_0","scm-ten-formplugin",new Object[0])),
					"all"));

			String value;

			// 遍历标段
			for (int i = 0; i < bidsectioncoll.size(); i++) {

				DynamicObject bidsection = bidsectioncoll.get(i);

				// 标段名称
				String sectionname = bidsection.getString("sectionname");

				// 生成标签
				LocaleString caption = new LocaleString(sectionname);
				// The item value is the section name rather than an id, because clarifications are
				// matched by a clarifysupplier string that ends with the section name.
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
		// Only the first change in the set is examined, and the section combo is the only field
		// this handler reacts to.
		super.propertyChanged(e);
		ChangeData cd = e.getChangeSet()[0];
		Object newVal = cd.getNewValue();
		Object oldVal = cd.getOldValue();
		// An unchanged non-null value is ignored, while any change whose new value is null always
		// passes this check.
		if ((newVal != null) && newVal.equals(oldVal)) {
			return;
		}

		String filedName = e.getProperty().getName();
		if (SECTIONCOMBO_CLARIFY.equals(filedName)){
			//不允许触发下拉框联动
			String initSectioncombo = this.getPageCache().get(SECTIONCOMBO_PROPERTYCHANGED_ISENABLE);
            if("true".equals(initSectioncombo)){
            	this.getPageCache().put(SECTIONCOMBO_PROPERTYCHANGED_ISENABLE, "false");
            	return;
			}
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

    /**
     * 根据选择的标段ID绑定澄清数据
     * @param selectClarifySection
     */
    public Boolean beforeBindData_clarifyBidding(String selectClarifySection){

        // Fills the clarification card for the current supplier, optionally narrowed to one
        // section, and shows the newest row's details. It returns FALSE without touching the card
        // or detail panels when nothing matches, which propertyChanged uses to restore the
        // previous combo value.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        Long currentSupplierID = dataEntity.getDynamicObject("supplier").getLong("id");
        // Cached for tabSelected, which passes the supplier id to the clarification-letter form
        // when the letter page is opened.
        this.getPageCache().put("clarifyCurrentSupplierID", String.valueOf(currentSupplierID));
        Object bidprojectId = bidProject.getPkValue();
        // The service refreshes this supplier's clarification records for the project before they
        // are queried below, so the card reflects current statuses.
        questionClarifyService.refreshCurrentQCListData(bidprojectId, currentSupplierID);	// 更新当前供应商所有质疑澄清数据

        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProject.getLong("id"));	// 投标项目ID
        // Records whose replystatus is B are left out, matching the inline note that records
        // entered afterwards are not shown.
        QFilter replyFilter = new QFilter("replystatus", "!=", "B");	// 补录的单据不显示
        // clarifysupplier values start with the supplier id and hold three parts joined by "&&",
        // the third being the section name. This filter keeps only values that begin with the
        // current supplier id.
        QFilter supplierFilter = new QFilter("clarifysupplier", "like", currentSupplierID + "%");
        String tenderstatus = (String) this.getModel().getValue("tenderstatus");
        // With tender status FAILURE, the status is filtered and shown from supplierlookstatus
        // instead of billstatus, and the INVALIDXX value is not among the accepted statuses.
        Boolean isFailure = StringUtils.equals(tenderstatus, "FAILURE");
        //废标等招标状态下，获取状态时从厂商状态中获取
        QFilter billstatusFilter = null;
        if(isFailure){
            billstatusFilter = (new QFilter("supplierlookstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue()))
                    .or(new QFilter("supplierlookstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue()))
                    .or(new QFilter("supplierlookstatus", "=", ClarifyStatusEnum.NOCLARIFIED.getValue()));
        }else {
            billstatusFilter = (new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue()))
                    .or(new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue()))
                    .or(new QFilter("billstatus", "=", ClarifyStatusEnum.INVALIDXX.getValue()))
                    .or(new QFilter("billstatus", "=", ClarifyStatusEnum.NOCLARIFIED.getValue()));
        }
        // For one section, a second pattern requiring the value to end with the section name is
        // added to supplierFilter itself. Example: supplier 1001 and section "Section 2" keep
        // values shaped like "1001&&x&&Section 2".
        if(!"all".equals(selectClarifySection)){
            supplierFilter.and(new QFilter("clarifysupplier", "like", "%" + selectClarifySection));
        }

        // Sorted newest first by senddate, which makes row 0 the latest clarification and the one
        // shown in detail.
        String orderBys = "senddate desc";
        DynamicObject[] clarifyQests = BusinessDataServiceHelper.load("bid_questionclarify", "id,creator,clarifytheme,clarifydeadline,clarifytype,clarifysupplier,resubmisstenders,billstatus,replystatus,supplierlookstatus,multiquestclarifyid", new QFilter[]{bidProjectFilter,replyFilter,supplierFilter,billstatusFilter},orderBys);
        if(clarifyQests.length > 0){
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            DynamicObjectCollection clarifyentrycard = dataEntity.getDynamicObjectCollection("clarifyentrycard");
            // Existing rows are removed before new ones are created, and the writes happen between
            // beginInit and endInit so they are made as initialisation rather than as user edits
            // that would reach propertyChanged.
            clarifyentrycard.clear();
            model.beginInit();
            for (int i = 0; i < clarifyQests.length; i++) {
                DynamicObject clarifyQest = clarifyQests[i];
                int index = model.createNewEntryRow("clarifyentrycard");
                String clarifysupplier = clarifyQest.getString("clarifysupplier");
                // Example: "1001&&x&&Section 2" splits into three parts and yields "Section 2";
                // any other number of parts leaves the section text empty.
                String[] values = clarifysupplier.split("&&");
                String clarifySectionName = "";
                if(values.length == 3){
                    clarifySectionName = values[2];
                }
                model.setValue("bidsectiontext", clarifySectionName, index);
                String statustext = "";
                if(isFailure){
                    statustext = clarifyQest.getString("supplierlookstatus");
                }else {
                    statustext = clarifyQest.getString("billstatus");
                }
                // Chinese locales get the trimmed enum label for the status; every other locale
                // sees the raw stored status value.
                Lang lang = RequestContext.get().getLang();
                if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                    model.setValue("statustext", ClarifyStatusEnum.getLabelByValue(statustext).trim(), index);
                }else {
                    model.setValue("statustext", statustext, index);
                }
                model.setValue("clarifythemetext", clarifyQest.getString("clarifytheme"), index);
                String replystatus = clarifyQest.getString("replystatus");
                // A non-empty replystatus other than A puts the current user's id into
                // createrfield; anything else clears it. addClarifyDataOneById applies the same
                // test to decide whether supplier reply data exists.
                if(!"A".equals(replystatus) && !StringUtils.isEmpty(replystatus)){
                    String userId = RequestContext.get().getUserId();
                    model.setValue("createrfield", userId, index);
                }else {
                    model.setValue("createrfield", null, index);
                }
                model.setValue("clarifydeadline", clarifyQest.getDate("clarifydeadline"), index);
                if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                    model.setValue("clarifytypetext", ClarifyTypeEnum.getLabelByValue(clarifyQest.getString("clarifytype")), index);
                }else {
                    model.setValue("clarifytypetext", clarifyQest.getString("clarifytype"), index);
                }
                // cpkid holds the clarification id that entryRowClick reads to reload the detail
                // panels for the clicked row.
                model.setValue("cpkid",clarifyQest.getLong("id"),index);
            }
            model.endInit();
            // The card is refreshed on the view so the rows written during init appear before the
            // first row is selected.
            this.getView().updateView("clarifyentrycard");
            CardEntry cardEntry = this.getControl("clarifyentrycard");
            // The first row is selected by default. It is the newest record because the load is
            // ordered by senddate descending, and the call below shows its details to match.
            cardEntry.selectRows(0);

            this.addClarifyDataOneById(clarifyQests[0].getPkValue()); // 默认显示第一行的数据
            return Boolean.TRUE;
        }else {
            // FALSE tells propertyChanged to show its tip and restore the previous combo value.
            return Boolean.FALSE;
        }
    }

    /**
     * Shows the negotiation tab, activates its detail page and embeds the bill cached under
     * selectNegotiateId in that page.
     */
    private void setNegotiatetab(Object onlieBustalkid){
        this.getView().setVisible(Boolean.TRUE,new String []{"negotiatetab"});
        Tab tab = this.getView().getControl("negotiatetab");
        tab.activeTab("negotiatetabpage");
        showOnlieBustalkInTabPage("negotiatetabpage");
    }

    /**
     * 选择左侧对应标段在线洽谈的方法
     * @param tabpageKey
     */
    private void showOnlieBustalkInTabPage(String tabpageKey) {
        // Written by entryRowClick when a negotiation card row is clicked; without it nothing is
        // embedded and the page stays empty.
        String selectNegotiateId = this.getPageCache().get("selectNegotiateId");
        if(selectNegotiateId != null){
            BillShowParameter newFormShowParameter = new BillShowParameter();
            newFormShowParameter.setPkId(selectNegotiateId);
            // The form id is the model's app id plus "_onlie_bustalk", e.g. ten_onlie_bustalk,
            // opened read-only inside the given tab page. It passes negotiatetabpage "true",
            // whereas the negotiate operation opens the same bill with "false".
            newFormShowParameter.setFormId(getAppId() +"_onlie_bustalk");
            newFormShowParameter.setCustomParam("onlieBustalkId",selectNegotiateId);
            newFormShowParameter.setCustomParam("negotiatetabpage","true");
            newFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            newFormShowParameter.getOpenStyle().setTargetKey(tabpageKey);
            newFormShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(newFormShowParameter);
        }
    }

    public void addClarifyDataOneById(Object clarifyId){
        // Shows one clarification in the detail tab: the question text, its attachments, the
        // letter page when a letter exists, and, once the supplier has replied, the reply prices,
        // item rows and bid attachments.
        this.getView().setVisible(Boolean.TRUE,new String []{"clairfytab"});
        Tab tab = this.getView().getControl("clairfytab");
        tab.activeTab("clarifytabpage");
        String clarifyQestEntityName = "bid_questionclarify";
        String entityName = "bid_query_letters";
        // Under the resp app both entity names switch to their resource-tender forms before
        // anything is loaded.
        if ("resp".equals(this.getAppId())){
            clarifyQestEntityName = "resp_questionclarify";
            entityName = "rebm_query_letters_inh";
        }
        DynamicObject clarifyQest = BusinessDataServiceHelper.loadSingle(clarifyId, clarifyQestEntityName);
        String clarifytype = clarifyQest.getString("clarifytype");

        // Cached for tabSelected, which opens the letter form for this id. The letter page is
        // shown only when some letter record refers to this id through queryid.
        long multiQuestclarifyId = clarifyQest.getLong("multiquestclarifyid");
        this.getPageCache().put("multiQuestclarifyId",String.valueOf(multiQuestclarifyId));
        //判断该条澄清是否存在澄清函，如果不存在就把澄清函的页签隐藏
        boolean exists = QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("queryid", "=", multiQuestclarifyId)});
        if (!exists){
            this.getView().setVisible(Boolean.FALSE,new String []{"lettertabpage"});
        }else {
            this.getView().setVisible(Boolean.TRUE,new String []{"lettertabpage"});
        }

        IDataModel model = this.getModel();
        // The question description is copied from the rich-text tag field
        // bigquestiondescription_tag of the loaded clarification.
        String questiondescription = clarifyQest.getString("bigquestiondescription_tag");
        model.setValue("questiondescription",questiondescription);
        // getFromAppId maps ten to bid and resp to rebm, so attachments are read from
        // bid_questionclarify or rebm_questionclarify.
        String questionclarifyFromId = getFromAppId() +"_questionclarify";
        List<Map<String, Object>> clarifyAttachments = AttachmentServiceHelper.getAttachments(questionclarifyFromId, clarifyId, "clarifyattachpanel");
        AttachmentPanel clarifyattachpanel = (AttachmentPanel) this.getView().getControl("clarifyattachpanel");
        clarifyattachpanel.bindData(clarifyAttachments);
        String replystatus = clarifyQest.getString("replystatus");
        // The same reply test as on the card rows: a non-empty replystatus other than A shows the
        // supplier panel and fills it, anything else hides it.
        if(!"A".equals(replystatus) && !StringUtils.isEmpty(replystatus)){
            this.getView().setVisible(Boolean.TRUE,new String []{"supclarifyinfopanel"});
            // 供应商投标信息
            model.setValue("clarifytenderprice",clarifyQest.get("tenderprice"));
            // Rates are stored as fractions and shown as percentages, e.g. a stored 0.13 is
            // displayed as 13.
            model.setValue("clarifypricevat",clarifyQest.getBigDecimal("pricevat").multiply(new BigDecimal("100")));
            model.setValue("clarifytax",clarifyQest.get("tax"));
            model.setValue("clarifynotaxtenderprice",clarifyQest.get("notaxtenderprice"));
            model.setValue("clarifyrate",clarifyQest.getBigDecimal("rate").multiply(new BigDecimal("100")));
            model.setValue("clarification",clarifyQest.getString("clarification"));
            model.setValue("clarifyworkday",clarifyQest.get("workday"));
            model.setValue("clarifyprojectmanage",clarifyQest.get("projectmanage"));
            this.importDataFromClarify(clarifyQest);
            // 供应商投标附件
            List<Map<String, Object>> techAttachments = AttachmentServiceHelper.getAttachments(questionclarifyFromId, clarifyId, "techattachment");
            List<Map<String, Object>> commAttachments = AttachmentServiceHelper.getAttachments(questionclarifyFromId, clarifyId, "commercattachment");
            List<Map<String, Object>> otherAttachments = AttachmentServiceHelper.getAttachments(questionclarifyFromId, clarifyId, "otherattachment");
            AttachmentPanel techAttachmentPanel = (AttachmentPanel) this.getView().getControl("ctechattachment");
            techAttachmentPanel.bindData(techAttachments);
            AttachmentPanel commAttachmentPanel = (AttachmentPanel) this.getView().getControl("ccommercattachment");
            commAttachmentPanel.bindData(commAttachments);
            AttachmentPanel otherAttachmentPanel = (AttachmentPanel) this.getView().getControl("cotherattachment");
            otherAttachmentPanel.bindData(otherAttachments);

            // 根据控制显示对应字段
            Boolean resubmisstenders = clarifyQest.getBoolean("resubmisstenders");
            if(!resubmisstenders){
                this.setVisibleByResubmisstenders(Boolean.FALSE);
            }else {
                this.setVisibleByClarifytype(clarifytype);
            }
        }else {
            this.getView().setVisible(Boolean.FALSE,new String []{"supclarifyinfopanel"});
        }
    }

    /**
     * 处理质疑澄清的按钮的显示状态（显示&灰色）
     * @param bidprojectId    投标项目ID
     * @param supplierID	  供应商ID
     */
    public void setEnableClarifyLogo(Object bidprojectId, Object supplierID) {
        // A FAILURE tender status checks with judgeHaveClarifiedDataInFailure, any other status
        // with judgeHaveClarifiedData; the clarification step button is enabled only on a true
        // answer.
        Boolean haveClarifyQest = null;
        String tenderstatus = (String) this.getModel().getValue("tenderstatus");
        if(StringUtils.equals(tenderstatus, "FAILURE")){
            haveClarifyQest = questionClarifyService.judgeHaveClarifiedDataInFailure(bidprojectId, supplierID);	// 判断是否有质疑澄清数据
        }else {
            haveClarifyQest = questionClarifyService.judgeHaveClarifiedData(bidprojectId, supplierID);	// 判断是否有质疑澄清数据
        }
        if (!haveClarifyQest){
            this.getView().setEnable(Boolean.FALSE, new String[]{"button_clarify_info"});
        }else{
            this.getView().setEnable(Boolean.TRUE, new String[]{"button_clarify_info"});
        }
    }

    public void setVisibleClarifyBtn(Object bidprojectId, Object supplierId) {
        // The clarify toolbar button is visible only while the service returns a clarification
        // still waiting for this supplier; beforeDoOperation repeats the same lookup when the
        // button is pressed.
        DynamicObject clarifyQest = questionClarifyService.getUnclarifiedData(bidprojectId, supplierId);	// 获取待澄清的质疑澄清数据
        if (clarifyQest == null){
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_clarify"});
        } else{
            this.getView().setVisible(Boolean.TRUE, new String[]{"btn_clarify"});
        }

    }



    public void setEnableNegotiateLogo(Object bidprojectId, Object supplierID) {
        // The negotiation step is enabled when at least one negotiation bill with status A or B
        // exists for this project and supplier, using the same query as setOnlineNegotiatecCard.
        DynamicObject[] onlieBustalk = this.getOnlieBustalk(bidprojectId, supplierID, new String[]{"A","B"});
        if(onlieBustalk.length < 1){
            this.getView().setEnable(Boolean.FALSE, new String[]{"button_negotiate_info"});
        }else{
            this.getView().setEnable(Boolean.TRUE, new String[]{"button_negotiate_info"});
        }
    }

    public void setVisibleNegotiateBtn(Object bidprojectId, Object supplierId) {

    }


    /**
     * Returns this project's negotiation bills for one supplier whose billstatus is in the given
     * list, newest createtime first, so index 0 is the latest bill.
     */
    public DynamicObject[] getOnlieBustalk(Object bidprojectId,Object supplierId,String[] billstatus) {
        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidprojectId);
        QFilter supplierFilter = new QFilter("supplier", "=", supplierId);
        QFilter billStatusFilter = new QFilter("billstatus","in",billstatus);
        DynamicObject[] onlieBustalk = BusinessDataServiceHelper.load(TenFormTypeConstants.getFormConstant("onlie_bustalk", this.getClass()), "id,offerstoptime,bustalktheme,billstatus,submituser", new QFilter[]{bidProjectFilter, supplierFilter,billStatusFilter},"createtime desc");
        return onlieBustalk;
    }


    public DynamicObject getOnlieBustalkById(Object onlieBustalkId) {
        // Loads the full negotiation bill by id; the negotiate operation reads its billstatus and
        // offerstoptime.
        DynamicObject onlieBustalk = BusinessDataServiceHelper.loadSingle(onlieBustalkId, TenFormTypeConstants.getFormConstant("onlie_bustalk", this.getClass()));
        return onlieBustalk;
    }


    /**
     * 从投标澄清单导入数据至投标单
     * @param latestData 投标计价澄清数据源
     */
    public void importDataFromClarify(DynamicObject latestData){
        // Rebuilds the cbidsection entry and its csupplierdetail child rows from a clarification:
        // one section row per source section and one child row per source supplierdetail row.
        DynamicObject dataentity = this.getModel().getDataEntity(true);

        DynamicObjectCollection bidSectionEntry = dataentity.getDynamicObjectCollection("cbidsection");
        bidSectionEntry.clear();	//清空原来的标段数据
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are written between beginInit and endInit, so the many setValue calls below are
        // treated as initialisation.
        model.beginInit();
        DynamicObjectCollection bidsectioncoll = latestData.getDynamicObjectCollection("bidsection");
        for (int i = 0 ; i < bidsectioncoll.size(); i++){
            DynamicObject bidsection = bidsectioncoll.get(i);
            DynamicObjectCollection supplierDetail = bidsection.getDynamicObjectCollection("supplierdetail");// 包件信息
            int index = model.createNewEntryRow("cbidsection");
            model.setValue("clarifysectionname",  bidsection.getString("sectionname"), index);
            for (int j = 0; j < supplierDetail.size(); j++) {
                DynamicObject supplierentry = supplierDetail.get(j);
                // Making the section row current before each child insert is what places the new
                // csupplierdetail row under that section rather than under another one.
                model.setEntryCurrentRowIndex("cbidsection", index);
                int supplierdetailIndex = model.createNewEntryRow("csupplierdetail");
                model.setValue("clarifypursupplier",  supplierentry.get("pursupplier"), supplierdetailIndex);
                model.setValue("clarifypurentrycontent",  supplierentry.get("purentrycontent"), supplierdetailIndex);
                model.setValue("clarifymaterialid",  supplierentry.get("materialid"), supplierdetailIndex);
                model.setValue("clarifypurentryproject",  supplierentry.get("purentryproject"), supplierdetailIndex);
                model.setValue("clarifymaterialdes",  supplierentry.get("materialdes"), supplierdetailIndex);
                model.setValue("clarifyqty",  supplierentry.get("qty"), supplierdetailIndex);
                model.setValue("clarifyinclutaxprice",  supplierentry.get("inclutaxprice"), supplierdetailIndex);
                model.setValue("clarifyinclutaxamount",  supplierentry.get("inclutaxamount"), supplierdetailIndex);
                model.setValue("clarifybaseunit",  supplierentry.get("baseunit"), supplierdetailIndex);
                model.setValue("clarify_bd_taxrate",  supplierentry.get("bd_taxrate"), supplierdetailIndex);
                // Tax and cost rates are stored as fractions and shown as percentages, e.g. a
                // stored 0.09 becomes 9.
                model.setValue("clarifytaxrate",  supplierentry.getBigDecimal("taxrate").multiply(new BigDecimal("100")), supplierdetailIndex);
                model.setValue("clarifytaxamount",  supplierentry.get("taxamount"), supplierdetailIndex);
                model.setValue("clarifyexcepttaxamount",  supplierentry.get("excepttaxamount"), supplierdetailIndex);
                model.setValue("clarifycostrate", supplierentry.getBigDecimal("costrate").multiply(new BigDecimal("100")), supplierdetailIndex);
                // Only the resp app carries resourceitem on these rows, so the value is copied
                // only there.
                if ("resp".equals(getAppId())){
                    model.setValue("clarifyresourceitem",  supplierentry.get("resourceitem"), supplierdetailIndex);
                }
            }
        }
        model.endInit();
        this.getView().updateView("csupplierdetail");
    }

    /**
     * 根据澄清问题设定的是否重新投标来显示或隐藏投标数据相关字段
     * @param resubmisstenders 是否重新投标
     */
    public void setVisibleByResubmisstenders(Boolean resubmisstenders) {
        // Shows or hides together the seven clarify price and term fields and the three bid
        // panels; addClarifyDataOneById calls it with FALSE when no re-submission was requested.
        this.getView().setVisible(resubmisstenders, new String[]{"clarifytax", "clarifyrate", "clarifypricevat", "clarifytenderprice",
                "clarifynotaxtenderprice", "clarifyprojectmanage", "clarifyworkday", "ctechnicaltenderattach",
                "cbusinesstenderattach", "cprocuredetailpanel"});
    }

    /**
     * 根据澄清问题设定的开标条件显示或隐藏投标文件附件
     * @param clarifytype 开标条件
     */
    public void setVisibleByClarifytype(String clarifytype){
        // TECHNICAL shows only the technical attachment panel and hides all price fields.
        // BUSSINESS shows the business panel and item rows, MULTI shows all three panels, and both
        // then leave price and rate fields to setVisibleByMaterialpurAndRateClarify. Any other
        // type changes nothing.
        IFormView view = this.getView();
        if(BidOpenTypeEnum.TECHNICAL.getValue().equals(clarifytype)){				// 技术
            view.setVisible(Boolean.FALSE, new String[]{"clarifytax", "clarifyrate", "clarifypricevat", "clarifytenderprice",
                    "clarifynotaxtenderprice", "clarifyprojectmanage", "clarifyworkday"});
            view.setVisible(Boolean.TRUE, new String[]{"ctechnicaltenderattach"});
            view.setVisible(Boolean.FALSE, new String[]{"cbusinesstenderattach", "cprocuredetailpanel"});
        }else if(BidOpenTypeEnum.BUSSINESS.getValue().equals(clarifytype)){		// 商务
            view.setVisible(Boolean.FALSE, new String[]{"ctechnicaltenderattach"});
            view.setVisible(Boolean.TRUE, new String[]{"cbusinesstenderattach", "cprocuredetailpanel"});
            setVisibleByMaterialpurAndRateClarify();// 费率、包件等需要特殊的方法设定
        }else if(BidOpenTypeEnum.MULTI.getValue().equals(clarifytype)){				// 综评
            view.setVisible(Boolean.TRUE, new String[]{"ctechnicaltenderattach", "cbusinesstenderattach", "cprocuredetailpanel"});
            setVisibleByMaterialpurAndRateClarify();// 费率、包件等需要特殊的方法设定
        }
    }

    /**
     * 清标报告显示策略
     *
     */
    public void setVisibleByMaterialpurAndRateClarify(){
        // Chooses which clarify fields and item columns appear, using the project's bidtype and
        // isratebidding read after reloading the full project by its id.
        IFormView view = this.getView();
        String STAMP = "clarify";
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),FormTypeConstants.getFormConstant("project", this.getClass()));
        int bidType = bidProject.getInt("bidtype");
        Boolean isratebidding = bidProject.getBoolean("isratebidding");
        //是否物资采购
        if (bidType != 0) {
            view.setVisible(true, new String[]{STAMP + "tenderprice",
                    STAMP + "tax",STAMP + "pricevat",STAMP + "notaxtenderprice",STAMP + "baseunit"});
            view.setVisible(false,new String[]{STAMP + "rate",STAMP + "projectmanage",STAMP + "workday"});
            view.setVisible(true,new String[]{STAMP + "materialdes", STAMP + "qty", STAMP + "inclutaxprice"});
            view.setVisible(false,new String[]{STAMP + "purentrycontent",STAMP + "costrate"});
            if(bidType == 1){
                this.getView().setVisible(false, new String[]{STAMP + "resourceitem", STAMP + "resitemname", STAMP + "resourcemodel", STAMP + "resourceunit"});
            }else{
                this.getView().setVisible(false, new String[]{STAMP + "materialid", STAMP + "materialname", STAMP + "model", STAMP + "unit"});
            }
        } else {
            view.setVisible(false, new String[]{STAMP + "materialid",
                    STAMP + "materialname",STAMP + "model",STAMP + "unit",STAMP + "baseunit",
                    STAMP + "materialdes",STAMP + "qty", STAMP + "inclutaxprice"});
            // In the bidtype 0 branch the resource columns exist only in the resp app, so they are
            // hidden only there.
            if("resp".equals(this.getAppId())){
                this.getView().setVisible(false, new String[]{STAMP + "resourceitem", STAMP + "resitemname", STAMP + "resourcemodel", STAMP + "resourceunit"});
            }
            view.setVisible(false, new String[]{"clarify_bd_taxrate"});
            view.setVisible(true, new String[]{STAMP + "projectmanage",STAMP + "workday"});
            view.setVisible(true, new String[]{STAMP + "purentrycontent"});
            // Rate bidding swaps price fields for rates: rate and costrate show while total-price,
            // tax and amount fields hide, and without it the reverse holds. Example: bidtype 0
            // with isratebidding true shows clarifyrate and clarifycostrate but hides
            // clarifytenderprice and clarifytaxrate.
            if(isratebidding){//是否费率招标
                view.setVisible(false, new String[]{STAMP + "tenderprice",
                        STAMP + "tax",STAMP + "pricevat",STAMP + "notaxtenderprice"});
                view.setVisible(true, new String[]{STAMP + "rate"});
                view.setVisible(false, new String[]{STAMP + "purentrycontent", STAMP + "inclutaxamount",STAMP + "taxrate",
                        STAMP + "taxamount",STAMP + "excepttaxamount"});
                view.setVisible(true, new String[]{STAMP + "costrate"});
            }else{
                view.setVisible(true, new String[]{STAMP + "tenderprice",
                        STAMP + "tax",STAMP + "pricevat",STAMP + "notaxtenderprice"});
                view.setVisible(false, new String[]{STAMP + "rate"});
                view.setVisible(true, new String[]{STAMP + "purentrycontent", STAMP + "inclutaxamount",STAMP + "taxrate",
                        STAMP + "taxamount",STAMP + "excepttaxamount"});
                view.setVisible(false, new String[]{STAMP + "costrate"});
            }
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        // Prepares cached data and control states before fields are bound; the order of the helper
        // calls below matters because later helpers read what earlier ones cached.
        super.beforeBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        this.getModel().getDataEntityType();
        // The revoke permission is the "revoke" system parameter of the project's organization;
        // the result drives both beforeBindData_handlerBtn and setVisableplugin.
        String orgPk  = bidProject.getDynamicObject("org").getPkValue().toString();
        long orgId = Long.parseLong(orgPk);
        Boolean isallowrevoke = RevokeBidUtil.getSystemParameter(this.getFromAppId(),orgId,"revoke");
        // Must run first: beforeBindData_handlerBtn reads isAlreadyBidPublish, and
        // beforeBindData_handlerResult later reads isAlreadyBidOpen and isrejectionsection from
        // the cache filled here.
        this.beforeBindData_handlerCacheData(dataEntity);

        String isFromPublish = dataEntity.getString("isformpublish");
        // A tender marked with isformpublish "1" skips copying invitation and enrolment contact
        // details, since the invitation data it would need is not consulted.
        if(!isFromPublish.equals("1")){
            this.beforeBindData_handlerSupplierInvitation(dataEntity, bidProject);
        }
        this.beforeBindData_handlerBtn(dataEntity, bidProject,isallowrevoke);
        // Runs after the button handling and writes current_logo_key, which tabSelected reads on
        // every tab switch.
        this.beforeBindData_handlerLogo(dataEntity, bidProject);
        this.beforeBindData_handlerBidInfo(dataEntity, bidProject);
        this.beforeBindData_handleSupplierDetail(dataEntity);
        this.beforeBindData_hideRate(bidProject);
        //设置投标和撤销投标按钮
        setVisableplugin(bidProject,dataEntity,isallowrevoke);
        // The withdrawal deadline depends on backbidtype; CommonUtil looks it up for the project
        // and the result is shown in backdeadlinetime.
        String backBidType = dataEntity.getString("backbidtype");
        Date backDeadLineTime = CommonUtil.getBackDeadLineDate(backBidType, bidProject.getPkValue());
        this.getView().getModel().setValue("backdeadlinetime", backDeadLineTime);
        // The set calls above mark the model as changed; clearing the flag stops the form from
        // treating the loaded record as edited.
        this.getModel().setDataChanged(false);

    }


    public String getAppId(){
        // App id of the form's entity type, such as ten or resp, which selects form-id variants
        // throughout this plugin.
        return this.getModel().getDataEntityType().getAppId();

    }

    //判断是否显示和使用撤销投标按钮
    public void setVisableplugin(DynamicObject bidProject, DynamicObject mytender, Boolean isallowrevoke){
        //判断是否开标设置投标、撤销投标按钮显隐
        final DynamicObject[] bidopenArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "billstatus,opentype",
                new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue())});

        // Re-reads the project for bidopendeadline; the bid open bills loaded just above are
        // examined first.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject
                .getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()),
                "ismaterialpur,isratebidding,isallowrevoke,bidopendeadline,org");
        Date date = project.getDate("bidopendeadline");
        String backbidtype = mytender.getString("backbidtype");
        // A bid open in billstatus O or P hides both tender and unsubmit and stops here when it is
        // a MULTI open, or when its opentype equals this tender's backbidtype of TECHNICAL or
        // BUSSINESS.
        if (bidopenArray != null){
            for (DynamicObject openProject : bidopenArray) {
                String billStatus = openProject.getString("billstatus");
                String openType = openProject.getString("opentype");
                if(StringUtils.isNotEmpty(openType) && openType.equals("MULTI")) {
                    if (billStatus.equals("O") || billStatus.equals("P")) {
                        this.getView().setVisible(false, new String[]{"unsubmit","btn_tender"});
                        return;
                    }
                }else if(StringUtils.isNotEmpty(backbidtype) && backbidtype.equals("TECHNICAL") && StringUtils.isNotEmpty(openType) && openType.equals("TECHNICAL")){
                    if (billStatus.equals("O") || billStatus.equals("P")) {
                        this.getView().setVisible(false, new String[]{"unsubmit","btn_tender"});
                        return;
                    }
                }else if(StringUtils.isNotEmpty(backbidtype) && backbidtype.equals("BUSSINESS") && StringUtils.isNotEmpty(openType) && openType.equals("BUSSINESS")) {
                    if (billStatus.equals("O") || billStatus.equals("P")) {
                        this.getView().setVisible(false, new String[]{"unsubmit","btn_tender"});
                        return;
                    }
                }
            }
        }

        // Once the open deadline has passed, both buttons hide whatever the revoke setting is.
        if (date != null) {
            long nowTime = new Date().getTime();
            long dateTime = date.getTime();
            if (nowTime > dateTime) {
                this.getView().setVisible(false, new String[]{"unsubmit","btn_tender"});
                return;
            }
        }
        // Without revoke permission only unsubmit hides, and returning here skips the
        // invalid-supplier check further down.
        if(!isallowrevoke){
            this.getView().setVisible(false, new String[]{"unsubmit"});
            return;
        }else{
            String tenderstatus = mytender.getString("tenderstatus");
            // unsubmit starts disabled and is enabled only for a TENDERED status: before the
            // deadline when one exists, or, without a deadline, when some bid open is in neither O
            // nor P.
            this.getView().setEnable(false,new String[]{"unsubmit"});
            if(tenderstatus.equals(MyTenderStatus.TENDERED.getValue()) && isallowrevoke){
                if( date != null) {
                    long nowTime = new Date().getTime();
                    long dateTime = date.getTime();
                    if (nowTime < dateTime){
                        this.getView().setEnable(true,new String[]{"unsubmit"});
                    }
                }else{
                    if(bidopenArray != null){
                        for (DynamicObject openProject : bidopenArray) {
                            String billStatus = openProject.getString("billstatus");
                            if (!billStatus.equals("O") && !billStatus.equals("P")) {
                                //未开标
                                this.getView().setEnable(true,new String[]{"unsubmit"});
                            }
                        }
                    }else{
                        this.getView().setEnable(true,new String[]{"unsubmit"});
                    }
                }

            }
        }


        // Checks the newest bid publish outside statuses A, B, XX, J and X. If this supplier's row
        // in any section has an invalidflag containing "1", both buttons hide and
        // "supplierInvalid" is cached.
        Object tenderSuplierID = ((DynamicObject)this.getModel().getValue("supplier")).getPkValue();
        String appId = this.getFromAppId();
        DynamicObject[] bidpublishList = BusinessDataServiceHelper.load(appId + "_bidpublish", "id",
                new QFilter[] {
                        new QFilter("bidproject", "=", project.getPkValue()),
                        new QFilter("billstatus", "not in", new String[] {"A", "B", "XX", "J", "X"})
                }, "createtime desc");
        if(bidpublishList.length>0){
            DynamicObject bidpublish = BusinessDataServiceHelper.loadSingle(bidpublishList[0].getPkValue(), appId + "_bidpublish");
            DynamicObjectCollection publishSectionColl = bidpublish.getDynamicObjectCollection("bidsection");
            boolean isInvalid = false;
            for (int i = 0; i < publishSectionColl.size(); i++) {
                DynamicObject publishSection = publishSectionColl.get(i);
                DynamicObjectCollection supplierEntryColl = publishSection.getDynamicObjectCollection("supplierentry");
                for (DynamicObject row : supplierEntryColl) {
                    Long supplierID = row.getDynamicObject("supplier").getLong("id");
                    String invalidflag = row.getString("invalidflag");
                    if(tenderSuplierID.equals(supplierID) && invalidflag != null && invalidflag.contains("1")){
                        isInvalid = true;
                    }
                }
            }
            if(isInvalid){
                this.getView().setVisible(false, new String[]{"unsubmit","btn_tender"});
                this.getPageCache().put("supplierInvalid","supplierInvalid");
            }
        }

    }

    public void beforeBindData_handleSupplierDetail(DynamicObject dataEntity) {
        // Copies the item rows of the newest online bid into each section entry of the tender with
        // the same name, so the tender's grid shows the quoted items.
        String tenOnlineBidFormId = TenFormTypeConstants.getFormConstant("online_bid", this.getClass());
        DynamicObject[] tenOnlineBidDataArray = BusinessDataServiceHelper.load(tenOnlineBidFormId, "id, billstatus",
                new QFilter[]{new QFilter("mytender", "=", dataEntity.getPkValue())}, "createtime desc");
        DynamicObject tenOnlineBidData = null;
        if (tenOnlineBidDataArray != null && tenOnlineBidDataArray.length > 0) {
            tenOnlineBidData = tenOnlineBidDataArray[0];
        }
        if (tenOnlineBidData != null) {
            String tenOnlineBidDetailFormId = TenFormTypeConstants.getFormConstant("online_bid_detail", this.getClass());
            DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(tenOnlineBidDetailFormId,
                    "billstatus,sectionstatus,sectionname,projectmanage,tenderprice,pricevat,tax,notaxtenderprice,rate," +
                            "illustration,workday,techfilenum,busfilenum,invitefilenum,otherfilenum," +
                            "supplierdetail," +
                            "supplierdetail.purentrycontent, " +
                            "supplierdetail.purentryproject," +
                            "supplierdetail.resourceitem,"+
                            "supplierdetail.materialid," +
                            "supplierdetail.baseunit," +
                            "supplierdetail.materialdes, " +
                            "supplierdetail.qty, " +
                            "supplierdetail.inclutaxprice," +
                            "supplierdetail.inclutaxamount," +
                            "supplierdetail.bd_taxrate," +
                            "supplierdetail.taxrate, " +
                            "supplierdetail.taxamount," +
                            "supplierdetail.excepttaxamount," +
                            "supplierdetail.costrate",
                    new QFilter[]{new QFilter("onlinebidid", "=", tenOnlineBidData.getPkValue())});
            // Entries are keyed by section name, so each detail is matched to its entry by name;
            // entries sharing a name keep only the last one.
            DynamicObjectCollection myTenderEntryColl = dataEntity.getDynamicObjectCollection("entry");
            Map<String, DynamicObject> myTenderEntryMap = new HashMap<>();
            if (myTenderEntryColl != null && !myTenderEntryColl.isEmpty()) {
                for (DynamicObject myTenderEntry : myTenderEntryColl) {
                    myTenderEntryMap.put(myTenderEntry.getString("sectionname"), myTenderEntry);
                }
            }
            for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
                String sectionName = onlineBidDetail.getString("sectionname");
                DynamicObject myTenderEntry = myTenderEntryMap.get(sectionName);
                if (myTenderEntry != null) {
                    DynamicObjectCollection myTenderSupplierDetailEntry = myTenderEntry.getDynamicObjectCollection("supplierdetail");
                    DynamicObjectCollection onlineBidSupplierDetailColl = onlineBidDetail.getDynamicObjectCollection("supplierdetail");
                    if (onlineBidSupplierDetailColl != null && !onlineBidSupplierDetailColl.isEmpty()) {
                        for (DynamicObject onlineBidSupplierDetail : onlineBidSupplierDetailColl) {
                            // Rows are appended with addNew to whatever the entry already holds;
                            // nothing is cleared first.
                            DynamicObject myTenderSupplierDetail = myTenderSupplierDetailEntry.addNew();
                            myTenderSupplierDetail.set("purentrycontent", onlineBidSupplierDetail.get("purentrycontent"));
                            myTenderSupplierDetail.set("materialid", onlineBidSupplierDetail.get("materialid"));
                            myTenderSupplierDetail.set("baseunit", onlineBidSupplierDetail.get("baseunit"));
                            myTenderSupplierDetail.set("purentryproject", onlineBidSupplierDetail.get("purentryproject"));
                            myTenderSupplierDetail.set("materialdes", onlineBidSupplierDetail.get("materialdes"));
                            myTenderSupplierDetail.set("qty", onlineBidSupplierDetail.get("qty"));
                            myTenderSupplierDetail.set("inclutaxprice", onlineBidSupplierDetail.get("inclutaxprice"));
                            myTenderSupplierDetail.set("inclutaxamount", onlineBidSupplierDetail.get("inclutaxamount"));
                            myTenderSupplierDetail.set("bd_taxrate", onlineBidSupplierDetail.get("bd_taxrate"));
                            // Rates are converted from fractions to percentages while copying,
                            // e.g. a stored 0.06 becomes 6.
                            myTenderSupplierDetail.set("taxrate", onlineBidSupplierDetail.getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                            myTenderSupplierDetail.set("taxamount", onlineBidSupplierDetail.get("taxamount"));
                            myTenderSupplierDetail.set("excepttaxamount", onlineBidSupplierDetail.get("excepttaxamount"));
                            myTenderSupplierDetail.set("costrate", onlineBidSupplierDetail.getBigDecimal("costrate").multiply(new BigDecimal("100")));
                            if("resp".equals(this.getAppId())){
                                myTenderSupplierDetail.set("resourceitem", onlineBidSupplierDetail.get("resourceitem"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 缓存发布、投标、开标、定标等时间数据
     */
    public void beforeBindData_handlerCacheData(DynamicObject dataEntity) {
        // Writes milestone flags and dates to the page cache. Each flag is first set to "false",
        // so a flag reads "true" only when this load found the matching bill.
        MyTenderStatus myTenderStatus = MyTenderStatus.valueOf(dataEntity.getString("tenderstatus"));
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        IPageCache cache = this.getView().getService(IPageCache.class);
        ORM orm = ORM.create();
        cache.put("isAlreadyBidPublish", "false");

        //招投公告实际发布时间
        if (bidProject.getBoolean("bidpublish") && !myTenderStatus.equals(MyTenderStatus.APPLIED)
                && !myTenderStatus.equals(MyTenderStatus.INVITED)
                && !myTenderStatus.equals(MyTenderStatus.ACCEPT_INVITED)
                && !myTenderStatus.equals(MyTenderStatus.UNINVITED)) {
            // Applies only when publishing is enabled and the status is past the application and
            // invitation stages; a publish in status P, J or X supplies the real publish date.
            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), "id,realbidpublishdate",
                    new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("billstatus", "in", new String[]{"P", "J", "X"})});
            if (bidPublish != null) {
                cache.put("realBidPublishDate", bidPublish.getDate("realbidpublishdate") == null ? "" : dateFormat.format(bidPublish.getDate("realbidpublishdate")));
                cache.put("isAlreadyBidPublish", "true");
            }
        }

        //投标应答
        cache.put("isAlreadyTender", "false");
        // The bidding modify time is read only once the status is also past the pretender and
        // untender stages; bidding bills in XX, X or J are ignored.
        if (bidProject.getBoolean("bidpublish") && bidProject.getBoolean("bidopen") && !myTenderStatus.equals(MyTenderStatus.APPLIED)
                && !myTenderStatus.equals(MyTenderStatus.INVITED)
                && !myTenderStatus.equals(MyTenderStatus.ACCEPT_INVITED)
                && !myTenderStatus.equals(MyTenderStatus.UNINVITED)
                && !myTenderStatus.equals(MyTenderStatus.PRETENDERED)
                && !myTenderStatus.equals(MyTenderStatus.UNTENDERED)) {

            DynamicObject bidding = BusinessDataServiceHelper.loadSingle(TenFormTypeConstants.getFormConstant("bidding", this.getClass()), "modifytime", new QFilter[]{
                            new QFilter("mytender", "=", dataEntity.getPkValue()),
                            new QFilter("billstatus", "not in", new String[]{"XX", "X", "J"})
                    });
            if (bidding != null) {
                cache.put("biddingModifytime", bidding.getDate("modifytime") == null ? "" : dateFormat.format(bidding.getDate("modifytime")));
            }

        }

        //开标结果
        cache.put("isAlreadyBidOpen", "false");
        // Union opening uses the first bill and counts as opened when its status is OPEN or
        // INVALID. Separate openings count OPEN bills, need exactly two, and keep the later real
        // date; e.g. openings at 09:00 and 14:00 cache 14:00.
        if (bidProject.getBoolean("bidopen")) {
            DynamicObject[] bidOpenColl = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                    "billstatus,realbidopendate,realbidopendate,bidsection,supplierentry,supplier.id,supplier_isinvalid,sectionname,bidproject.id,bidproject.bidsection,bidproject.bidsection.sectionname",
                    new QFilter[] { new QFilter("bidproject", "=", bidProject.getLong("id")),
                    new QFilter("billstatus", "not in", new String[] { "J", "XX" }) });
            if (bidOpenColl != null && bidOpenColl.length > 0) {
                String bidOpenSelectType = bidProject.getString("bidopentype");
                DynamicObject dynamicObject = bidOpenColl[0];
                if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
                    if (BillStatusEnum.OPEN.getVal().equals(dynamicObject.getString("billstatus")) || BillStatusEnum.INVALID.getVal().equals(dynamicObject.getString("billstatus"))) {
                        cache.put("realbidopendate", dynamicObject.getDate("realbidopendate") == null ? "" : dateFormat.format(dynamicObject.getDate("realbidopendate")));
                        cache.put("isAlreadyBidOpen", "true");
                    }
                } else {
                    int openCount = 0;
                    Date curDate = null;
                    for (DynamicObject bidOpenInfo : bidOpenColl) {
                        if (BillStatusEnum.OPEN.getVal().equals(bidOpenInfo.getString("billstatus"))) {
                            openCount++;
                            if (curDate == null) {
                                curDate = bidOpenInfo.getDate("realbidopendate");
                            } else if (curDate.before(bidOpenInfo.getDate("realbidopendate"))) {
                                curDate = bidOpenInfo.getDate("realbidopendate");
                            }
                        }
                    }

                    if (openCount == 2) {
                        cache.put("isAlreadyBidOpen", "true");
                        cache.put("realbidopendate", curDate == null ? "" : dateFormat.format(curDate));
                    }
                }

                // 记录当前供应商被判为无效的标段
                for (DynamicObject isinvalidDy : bidOpenColl) {
                    DynamicObjectCollection sectionCollection = isinvalidDy.getDynamicObjectCollection("bidsection");
                    if (sectionCollection != null && sectionCollection.size() > 0) {
                        for (int i = 0; i < sectionCollection.size(); i++) {
                            DynamicObject section = sectionCollection.get(i);
                            if (section != null) {
                                DynamicObjectCollection supplierCollection = section.getDynamicObjectCollection("supplierentry");
                                if (supplierCollection != null && supplierCollection.size() > 0) {
                                    for (int j = 0; j < supplierCollection.size(); j++) {
                                        DynamicObject supplier = supplierCollection.get(j);
                                        long supplierId = supplier.getLong("supplier.id");
                                        boolean isinvalid = supplier.getBoolean("supplier_isinvalid");
                                        Long currentSupplierID = dataEntity.getDynamicObject("supplier").getLong("id");
                                        if (supplierId == currentSupplierID && isinvalid) {
                                            DynamicObject project = isinvalidDy.getDynamicObject("bidproject");
                                            DynamicObjectCollection projectSectionCollection = project.getDynamicObjectCollection("bidsection");
                                            for (int p = 0; p < projectSectionCollection.size(); p++) {
                                                if (projectSectionCollection.get(p).getString("sectionname").equals(section.getString("sectionname"))) {
                                                    String pkValue = projectSectionCollection.get(p).getPkValue().toString();
                                                    String strCache = cache.get("isrejectionsection");
                                                    if (strCache == null) {
                                                        cache.put("isrejectionsection", pkValue);
                                                    } else {
                                                        cache.put("isrejectionsection", strCache + "," + pkValue);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        // The decision audit date comes from the first bill in status C, XX, R or S, and only once
        // the tender is past the tender stages.
        if (bidProject.getBoolean("biddecision") && !myTenderStatus.equals(MyTenderStatus.APPLIED)
                && !myTenderStatus.equals(MyTenderStatus.INVITED)
                && !myTenderStatus.equals(MyTenderStatus.ACCEPT_INVITED)
                && !myTenderStatus.equals(MyTenderStatus.UNINVITED)
                && !myTenderStatus.equals(MyTenderStatus.PRETENDERED)
                && !myTenderStatus.equals(MyTenderStatus.UNTENDERED)) {
            DynamicObjectCollection bidDeCisionColl = orm.query(FormTypeConstants.getFormConstant("decision", this.getClass()), "id,bidproject.id,billstatus,auditdate",
                    new QFilter[]{new QFilter("bidproject", "=", bidProject.getLong("id")), new QFilter("billstatus", "in", new String[]{"C", "XX", "R", "S"})});
            if (bidDeCisionColl != null && bidDeCisionColl.size() > 0) {
                cache.put("bidDeCisionAuditdate", bidDeCisionColl.get(0).getDate("auditdate") == null ? "" : dateFormat.format(bidDeCisionColl.get(0).getDate("auditdate")));
            }
        }
    }

    /**
     * 处理邀请供应商批次
     *
     * @param bidProject
     */
    public void beforeBindData_handlerSupplierInvitation(DynamicObject dataEntity, DynamicObject bidProject) {
        // 判断招标项目是否启用了邀请函批次
        if (!bidProject.getBoolean("supplierinvitation")) {
            // Projects without supplier invitation have nothing to copy, so the method returns at
            // once.
            return;
        }
        MyTenderStatus myTenderStatus = MyTenderStatus.valueOf(dataEntity.getString("tenderstatus"));

        // The first lookup only finds the invitation's id; the second loads the whole bill with
        // its entries.
        DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()), "id",
                new QFilter[]{
                        new QFilter("bidproject", "=", bidProject.getLong("id"))
                });
        supplierInvitation = BusinessDataServiceHelper.loadSingle(supplierInvitation.getPkValue(), FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()));

        // Tenders still in APPLIED status get no invitation audit date in the cache.
        if (!myTenderStatus.equals(MyTenderStatus.APPLIED)) {

            // 审核时间
            IPageCache cache = this.getView().getService(IPageCache.class);
            cache.put("supplierInvitationAuditDate", supplierInvitation.getDate("auditdate") == null ? "" : dateFormat.format(supplierInvitation.getDate("auditdate")));
        }

        //我的投标申请单中供应商字段值
        Long currentSupplierID = dataEntity.getDynamicObject("supplier").getLong("id");
        // 公开报名
        if (dataEntity.getBoolean("ispublicbid")) {
            //回显报名信息
            for (DynamicObject bidenollSection : supplierInvitation.getDynamicObjectCollection("bidenrollsection")) {
                for (DynamicObject supplierenrollEntry : bidenollSection.getDynamicObjectCollection("supplierenrollentry")) {
                    if (currentSupplierID.equals(supplierenrollEntry.getLong("enrollsupplier_id"))) {
                        dataEntity.set("enrollsuppliercontact", supplierenrollEntry.getString("enrollsuppliercontact"));
                        dataEntity.set("enrollcontactphone", supplierenrollEntry.getString("enrollcontactphone"));
                        dataEntity.set("enrolladdress", supplierenrollEntry.getString("enrolladdress"));
                        dataEntity.set("enrollfax", supplierenrollEntry.getString("enrollfax"));
                        dataEntity.set("enrollemail", supplierenrollEntry.getString("enrollemail"));
                        // 申请人
                        if (supplierenrollEntry.getDynamicObject("applyuser") != null) {
                            dataEntity.set("applyuser", supplierenrollEntry.getDynamicObject("applyuser").getString("name"));
                        }
                        break;
                    }
                }
            }
            // 申请时间
            dataEntity.set("applydate", dataEntity.get("createtime"));
        } else {
            // 投标供应商联系信息（取邀请函分标中已接受邀请的数据）
            for (DynamicObject bidSection : supplierInvitation.getDynamicObjectCollection("bidsection")) {
                for (DynamicObject supplierEntry : bidSection.getDynamicObjectCollection("supplierentry")) {
                    // Only rows that this supplier ACCEPTED provide the contact details.
                    if (currentSupplierID.equals(supplierEntry.getLong("supplier_id")) && supplierEntry.getString("invitationstatus").equals("ACCEPTED")) {
                        dataEntity.set("suppliercontact", supplierEntry.getString("suppliercontact"));
                        dataEntity.set("contactphone", supplierEntry.getString("contactphone"));
                        dataEntity.set("address", supplierEntry.getString("address"));
                        dataEntity.set("fax", supplierEntry.getString("fax"));
                        dataEntity.set("email", supplierEntry.getString("email"));
                        break;
                    }
                }
            }
            // 邀请时间
            for (DynamicObject supplierEntry : dataEntity.getDynamicObject("invitation").getDynamicObjectCollection("supplierentry")) {
                if (currentSupplierID.equals(supplierEntry.getLong("supplier_id"))) {
                    dataEntity.set("invitedate", supplierEntry.getDate("confirmdate"));
                    // 邀请人
                    if (supplierEntry.getDynamicObject("confirmman") != null) {
                        dataEntity.set("inviteuser", supplierEntry.getDynamicObject("confirmman").getString("name"));
                    }
                }
            }
        }
    }

    /***
     * 信息页签回显数据
     * @param dataEntity
     */
    public void beforeBindData_handlerBidInfo(DynamicObject dataEntity, DynamicObject bidProject) {
        // 招标方式
        String bidModeName = dataEntity.getDynamicObject("bidproject").getDynamicObject("bidmode").getString("name");
        // ispublicbid_alias displays the name of the project's bid mode.
        dataEntity.set("ispublicbid_alias", bidModeName);
        // 启用开标标签设置
        if (!bidProject.getBoolean("bidopen") && !bidProject.getBoolean("bidpublish")) {
            this.getView().setVisible(false, "bidopendeadline");
        }
        // 未启用发布时隐藏发布日期
        if (!bidProject.getBoolean("bidpublish")) {
            this.getView().setVisible(false, "bidpublishdate");
        }
    }


    /**
     * Sets which flow-chart nodes show for one section entry; a null id means the first entry,
     * whose tab is also activated.
     */
    public void beforeBindData_handlerBidProcess(Long myTenderEntryID) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        MyTenderStatus.valueOf(dataEntity.getString("tenderstatus"));
        IPageCache cache = this.getView().getService(IPageCache.class);
        if (myTenderEntryID == null) {
            myTenderEntryID = dataEntity.getDynamicObjectCollection("entry").get(0).getLong("id");
            this.onClick_setFirstTab();
        }

        DynamicObject myTenderEntry = new DynamicObject();

        for (DynamicObject aMyTenderEntry : dataEntity.getDynamicObjectCollection("entry")) {
            if (myTenderEntryID.equals(aMyTenderEntry.getPkValue())) {
                myTenderEntry = aMyTenderEntry;
            }
        }
        dateFormat.format(dataEntity.getDate("createtime"));

        MyTenderStatus.valueOf(myTenderEntry.getString("sectionstatus"));

        bidProject.getDate("answerquestiontime");

            // 公开报名
            if (dataEntity.getBoolean("ispublicbid")) {
                if (checkIsRegistration(myTenderEntry)) {
                    this.getView().setVisible(false, "flex_process_zbbm");
                    this.hidePlaceholder("phap211fb");

                } else {
                    this.getView().setVisible(true, "flex_process_zbbm");
                    this.getView().updateControlMetadata("phap211fb", new HashMap<String, Object>() {{
                        put("bc", "#D7DEEC");
                    }});
                }
                 this.getView().setVisible(false, "flex_process_yqhqr");

            } else {
                this.getView().setVisible(false, "flex_process_zbbm");
                //邀请供应商
                if (checkIsAcceptInvitation(myTenderEntry)) {

                    this.getView().setVisible(true, "flex_process_yqhqr");
                    this.getView().updateControlMetadata("phap211fb", new HashMap<String, Object>() {{
                        put("bc", "#D7DEEC");
                    }});

                } else{
                    this.getView().setVisible(false, "flex_process_yqhqr");
                    this.hidePlaceholder("phap211fb");

                }
            }
            // All later nodes start hidden; only gfrw can reappear below, and only when the
            // project uses supplier invitations.
            this.getView().setVisible(false, "flex_process_gfrw");
            this.getView().setVisible(false, "flex_process_fb");
            this.getView().setVisible(false, "flex_process_zxdy");
            this.getView().setVisible(false, "flex_process_tb");
            this.getView().setVisible(false, "flex_process_db");
            this.getView().setVisible(false, "flex_process_kb");
            this.getView().setVisible(false, "flex_process_qy");
            if (bidProject.getBoolean("supplierinvitation")) {
                 if (dataEntity.getBoolean("ispublicbid")) {
                     if (!checkIsRegistration(myTenderEntry)) {
                         this.getView().setVisible(true, "flex_process_gfrw");
                     }else{
                         this.getView().setVisible(false, "flex_process_gfrw");

                     }
                 } else {

                     if (checkIsAcceptInvitation(myTenderEntry)) {
                         this.getView().setVisible(true, "flex_process_gfrw");
                     }

                 }
             }

            // Tenders created from a publish hide all three early nodes and blank the placeholder.
            String isformpublish = dataEntity.getString("isformpublish");
            if (isformpublish.equals("1")){
                this.getView().setVisible(false, "flex_process_yqhqr");
                this.getView().setVisible(false, "flex_process_zbbm");
                this.getView().setVisible(false, "flex_process_gfrw");
                this.hidePlaceholder("phap211fb");

            }
        // 未启用邀请函时，标题中去掉“邀请函”
        Object bidName = this.getModel().getValue("name");
        boolean invitation = bidProject.getBoolean("supplierinvitation");
        if (!invitation && bidName != null){
            bidName = bidName.toString().replace(ResManager.loadKDString("邀请函", "MyTenderEditPlugin_2", "scm-ten-formplugin", new Object[0]), "");
            this.getModel().setValue("name", bidName);
        }

    }

    /**
     * 处理中标结果
     *
     * @param myTenderEntryID
     */
    public void beforeBindData_handlerResult(Long myTenderEntryID) {
        // Resets the result area: after these two calls only nodataflex remains visible until a
        // branch below shows something else.
        getView().setVisible(Boolean.TRUE, new String[]{"contentflex", "nodataflex"});
        getView().setVisible(Boolean.FALSE, new String[]{"successflexpanelap", "failflexpanelap", "contentflex", "outflexpanelap", "blankflexpanelap"});
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");
        String myTenderEntryId = "";
        String decisionSectionId = "";
        String sectionName = "";
        boolean isrecommended = false;
        // A given entry id selects its section name; null uses the first entry and its name.
        if (myTenderEntryID != null) {
            myTenderEntryId = myTenderEntryID.toString();
            for (int i = 0; i < entryColl.size(); i++) {
                String pk = entryColl.get(i).getPkValue().toString();
                if (pk.equals(myTenderEntryId)) {
                    sectionName = entryColl.get(i).getString("sectionname");
                }
            }
        } else {
            myTenderEntryId = entryColl.get(0).getPkValue().toString();
            sectionName = entryColl.get(0).getString("sectionname");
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
        // Without a decision for the project the no-data view stays as set above.
        DynamicObject bidDecision = bidDecisionService.getBidDecisionByProjectId(projectId, "id,bidsection,bidsection.sectionname");
        if (bidDecision == null) {
            return;
        }
        bidDecision = BusinessDataServiceHelper.loadSingle(bidDecision.getPkValue(), FormTypeConstants.getFormConstant("decision", this.getClass()));
        DynamicObjectCollection sectionColl = (DynamicObjectCollection) bidDecision.get("bidsection");
        for (DynamicObject section : sectionColl) {
            DynamicObjectCollection supplierEntryColl = (DynamicObjectCollection) section.get("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                final DynamicObject supplier = (DynamicObject) supplierEntry.get("supplier");
                Object supplierId = supplier.get("id");
                // Finds this supplier's isrecommended flag in the matching section, along with the
                // decision section id used to look up notices and letters.
                if (null != supplierId && null != section.get("sectionname") && sectionName.equals(section.get("sectionname").toString()) && currentSupplierID == Long.parseLong(supplierId.toString())) {
                    isrecommended = (Boolean) supplierEntry.get("isrecommended");
                }
            }
            if (sectionName.equals(section.get("sectionname").toString())) {
                decisionSectionId = ((Long) section.get("id")).toString();
            }
        }
        Html html = getView().getControl("content");
        // The section status picks the view: UNINVITED the out panel, UNDECIDED a thanks letter,
        // DECIDED, SIGNED, UNSIGNED and SECTIONAL_SIGNED a win notice, and all other statuses the
        // failure check.
        MyTenderStatus myTenderEntryStatus = MyTenderStatus.valueOf(myTenderEntry.getString("sectionstatus"));
        if (myTenderEntryStatus.equals(MyTenderStatus.UNINVITED)) {
            getView().setVisible(Boolean.FALSE, new String[]{"successflexpanelap", "failflexpanelap", "contentflex", "blankflexpanelap"});
            getView().setVisible(Boolean.TRUE, new String[]{"outflexpanelap"});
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
                // The win notice is looked up by decision section id and supplier id through the
                // notice service.
                DynamicObject winNotice = tenWinNoticeService.getWinNoticeBySectionIdAndSupplierId(decisionSectionId,
                        currentSupplierID, "id,name,publishdate,bidproject,supplierentry.content");
                if (winNotice != null) {//中标通知书
                    getView().setVisible(Boolean.FALSE, new String[]{"nodataflex"});// 不显示none
                    getView().setVisible(Boolean.TRUE, new String[]{"contentflex"});
                    Label subTitle = getView().getControl("subtitle");
                    subTitle.setText(ResManager.loadKDString("中标通知书", "MyTenderEditPlugin_3", "scm-ten-formplugin"));

                    String content = setRichTextEditorapStr(winNotice.getString("supplierentry.content"), (Long) winNotice.get("id"), currentSupplierID, "winnotice");
                    dataEntity.getDynamicObject("supplier").getString("name");
                    // printTitle and printContent in the page cache hold the title and raw notice
                    // content for printing.
                    getView().getPageCache().put("printTitle", ResManager.loadKDString("中标通知书", "MyTenderEditPlugin_3", "scm-ten-formplugin"));
                    getView().getPageCache().put("printContent", winNotice.getString("supplierentry.content"));

                    //查询“中标确认”的凭证附件
                    String bidprojectId = getModel().getDataEntity().getString("bidproject.billno");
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
                    // -1 is passed on when no confirmation record was found.
                    long attaId = -1;
                    if (atta != null) {
                        attaId = (Long) atta.get("id");
                    }
                    // The description is HTML-escaped before it enters the paragraph, so text such
                    // as <b> is displayed literally.
                    String str = String.format(
                            ResManager.loadKDString("确认中标说明：%s", "MyTenderEditPlugin_4", "scm-ten-formplugin"), escapeHtml(bidconfirmde));
                    // An empty description contributes only attachment content; the three-argument
                    // overload reads the confirmation record's attachments.
                    confirmBidInformation = setRichTextEditorapStr(
                            bidconfirmde == null || "".equals(bidconfirmde) ? ""
                                    : "<p style=\"line-height: 2em;font-size: 14px;\">" + str + "</p>",
                            attaId, currentSupplierID);
                    html.setConent(content + confirmBidInformation);
                    getView().setVisible(Boolean.FALSE,
                            new String[]{"failflexpanelap", "outflexpanelap", "blankflexpanelap", "successflexpanelap"});
                    getView().setVisible(Boolean.TRUE, new String[]{"content", "contentflex"});
                } else {
                    // A recommended supplier without a notice sees the success panel; everyone
                    // else falls through to the thanks letter.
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
        // Shows the section's thanks letter for this supplier with its attachments, or the fail
        // panel when none exists.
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
        // Merges per-supplier and shared attachments of a confirm_bid_file record, per-supplier
        // first, and lets AttachmentUtil add them to the HTML under a localized heading; null
        // lists are skipped.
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
        content = AttachmentUtil.getRichContent(attachList, content, ResManager.loadKDString("中标确认附件",
                "MyTenderEditPlugin_6", "scm-ten-formplugin"));
        return content;
    }

    /**
     * Same merge for a win notice or thanks letter chosen by type; any other type leaves both
     * lists null, so only the content is passed on with an empty list.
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
     * Sets a control's background to white; used both to clear step highlights and to blank flow
     * placeholders.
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
        // The builder starts at the input length; escaped characters make the result longer.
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

    /**
     * 处理页签高亮
     */
    public void beforeBindData_handlerLogo(DynamicObject dataEntity,DynamicObject bidProject) {
        // Enables the step buttons that fit the tender status and project settings, starting from
        // all grey.
        String isFromPublish = dataEntity.getString("isformpublish");
        MyTenderStatus myTenderStatus = MyTenderStatus.valueOf(dataEntity.getString("tenderstatus")) ;
        // A failed tender is judged by statusbeforefailure, so its steps reflect how far it got
        // before failing.
        if(myTenderStatus.equals(MyTenderStatus.FAILURE)){
            myTenderStatus = MyTenderStatus.valueOf(dataEntity.getString("statusbeforefailure")) ;
        }

        if(MyTenderStatus.PRETENDERED.equals(myTenderStatus)){
            this.getView().setVisible(Boolean.TRUE, "baritemap1") ;
        }else{
            this.getView().setVisible(Boolean.FALSE, "baritemap1") ;
        }
        Long currentSupplierID = dataEntity.getDynamicObject("supplier").getLong("id");
        //先全部设置为灰
        this.getView().setEnable(Boolean.FALSE,"button_bid_file",
                "button_online_answer","button_tender_info","button_result","button_bidclarificaiton") ;
        // Tenders opened from a publish also grey the apply and invite steps.
        if(isFromPublish.equals("1")) {
            this.getView().setEnable(Boolean.FALSE, "button_apply_info", "button_invite_info");
        }
        //1.投标文件高亮
        //1.1 对应项目的“投标项目发布”节点已激活&&我的状态不为“申请投标”、“邀请投标”、“接受邀请”、“未受邀”和“未投标”
        if(bidProject.getBoolean("bidpublish") && !myTenderStatus.equals(MyTenderStatus.APPLIED) && !myTenderStatus.equals(MyTenderStatus.INVITED)
                && !myTenderStatus.equals(MyTenderStatus.ACCEPT_INVITED) && !myTenderStatus.equals(MyTenderStatus.UNINVITED) && !myTenderStatus.equals(MyTenderStatus.UNTENDERED)){
            //可以设置为高亮
            this.getView().setEnable(Boolean.TRUE,"button_bid_file") ;
        }
        //答疑页签：存在答疑文件且对应项目的“答疑文件页签”已激活，则高亮
        DynamicObject[] bidClarificaiton = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("clarificaiton", this.getClass()), "id\t",
                new QFilter[] { new QFilter("bidproject.id", "=", bidProject.getPkValue()) });
        // Enabled when any clarification bill exists for the project and the project enables
        // clarification.
        if(bidClarificaiton != null && bidClarificaiton.length > 0 && bidProject.getBoolean("clarificaiton")){
            //可以设置为高亮
            this.getView().setEnable(Boolean.TRUE,"button_bidclarificaiton") ;
        }
        // currentstep is matched by substring, so any step from BidAnswerQuestion onward enables
        // online answer.
        String currentStep = bidProject.getString("currentstep");

        //3.网上答疑
        //对应项目的“网上答疑节点”已激活&&自己的状态不为“未受邀”的情况&&“当前步骤”不能落后于“网上答疑节点”，否则灰色
        if(bidProject.getBoolean("bidanswerquestion") && (currentStep.contains("BidAnswerQuestion") ||
                currentStep.contains("BidOpen") || currentStep.contains("BidEvaluation") || currentStep.contains("BidDecision"))
                && !myTenderStatus.equals(MyTenderStatus.UNINVITED)){
            //可以设置为高亮
            this.getView().setEnable(Boolean.TRUE,"button_online_answer") ;
        }

        //5.投标信息
        //状态不能为已申请、已受邀、已接受邀请、未受邀、预投标、未投标
        if(!myTenderStatus.equals(MyTenderStatus.APPLIED) && !myTenderStatus.equals(MyTenderStatus.INVITED) &&
                !myTenderStatus.equals(MyTenderStatus.ACCEPT_INVITED) && !myTenderStatus.equals(MyTenderStatus.UNINVITED) && !myTenderStatus.equals(MyTenderStatus.PRETENDERED) && !myTenderStatus.equals(MyTenderStatus.UNTENDERED)){

            //可以设置为高亮
            this.getView().setEnable(Boolean.TRUE,"button_tender_info") ;
        }
        //6.投标保证金页签根据是否存在缴款记录进行判断，如果存在则页签点亮
        DynamicObject[] bidPayList = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("pay_list", this.getClass()), "id, status",
                new QFilter[] { new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                        new QFilter("supplier.id", "=", currentSupplierID) });
        // The pay step is enabled by any payment record of this supplier for the project.
        if (null != bidPayList && bidPayList.length > 0) {
            //可以设置为高亮
            this.getView().setEnable(Boolean.TRUE,"button_bid_pay") ;
        }else{
            this.getView().setEnable(Boolean.FALSE, "button_bid_pay") ;
        }

        Object bidprojectId = bidProject.getPkValue();
        Object supplierID = currentSupplierID;

        //7.澄清管理页签高亮
        this.setEnableClarifyLogo(bidprojectId,supplierID);

        //8.谈判管理页签高亮
        this.setEnableNegotiateLogo(bidprojectId,supplierID);

        //2.中标/成交结果处理
        if (myTenderStatus.equals(MyTenderStatus.DECIDED) || myTenderStatus.equals(MyTenderStatus.SECTIONAL_DECIDED) || myTenderStatus.equals(MyTenderStatus.UNDECIDED)
                || myTenderStatus.equals(MyTenderStatus.SECTIONAL_SIGNED) || myTenderStatus.equals(MyTenderStatus.SIGNED) || myTenderStatus.equals(MyTenderStatus.UNSIGNED)) {
            // The result step lights when any decision section has an issued win notice or thanks
            // letter in status C for this supplier.
            Long projectId = (Long) bidProject.get("id");
            // 项目关联的决标项
            DynamicObject bidDecision = bidDecisionService.getBidDecisionByProjectId(projectId,
                    "id,bidsection,bidsection.sectionname");
            // Returning here also skips the apply/invite logo choice and the current_logo_key
            // write below.
            if (bidDecision == null) {
                return;
            }

            boolean showHighlight = false;

            DynamicObjectCollection sectionColl = (DynamicObjectCollection) bidDecision.get("bidsection");// 标段行
            String fromAppId = this.getFromAppId();
            for (DynamicObject section : sectionColl) {
                String decisionSectionId = ((Long)section.get("id")).toString();
                QFilter sectionIdFilter =new QFilter("decisionsectionid", "=", Long.parseLong(decisionSectionId)) ;
                QFilter supplierIdFilter =new QFilter("supplierentry.supplier", "=", currentSupplierID) ;
                QFilter statusFilter =new QFilter("status", "=", "C") ;
                QFilter issueFilter =new QFilter("issuestatus", "=", "ISSUED") ;
                QFilter[] filters = {sectionIdFilter,supplierIdFilter,statusFilter,issueFilter} ;
                DynamicObject winNotice = QueryServiceHelper.queryOne(fromAppId + "_winnotice", "id",filters);
                DynamicObject thanksLetter = QueryServiceHelper.queryOne(fromAppId + "_thanksletter", "id",filters);

                if (winNotice != null || thanksLetter != null) {// 存在已审核并已发布的
                    showHighlight = true;
                    break;
                }
            }
            this.getView().setEnable(showHighlight, "button_result") ;
        }

        //公开招标显示申请函，否则显示邀请函
        if(dataEntity.getBoolean("ispublicbid")){
            this.getView().setVisible(Boolean.TRUE, "flex_logo_apply_info") ;
            this.getView().setVisible(Boolean.FALSE, "flex_logo_invite_info") ;
        }else{
            this.getView().setVisible(Boolean.FALSE, "flex_logo_apply_info") ;
            this.getView().setVisible(Boolean.TRUE, "flex_logo_invite_info") ;
        }
        IPageCache cache = this.getView().getService(IPageCache.class) ;
        // Bid info is the default current step, which tabSelected treats as not tied to a section.
        cache.put("current_logo_key", "button_bid_info");

    }

    /**
     * 按钮显隐处理
     */
    public void beforeBindData_handlerBtn(DynamicObject dataEntity,DynamicObject bidProject,boolean isallowrevoke){
        //应答问询的最迟时间
        Date answerQuestionTime = bidProject.getDate("answerquestiontime");

        //我的投标状态
        MyTenderStatus myTenderStatus = MyTenderStatus.valueOf(dataEntity.getString("tenderstatus")) ;

        // Sets toolbar visibility from status, project flags, deadlines and payment records.
        IPageCache cache = this.getView().getService(IPageCache.class) ;
        //投标文件批量下载按钮
        if(bidProject.getBoolean("bidpublish") && cache.get("isAlreadyBidPublish").equals("true") && !myTenderStatus.equals(MyTenderStatus.FAILURE)){
            // Batch download needs publishing enabled, a publish found by
            // beforeBindData_handlerCacheData, and a tender that has not failed.
            this.getView().setVisible(Boolean.TRUE, "btn_batch_download") ;
        }else{
            this.getView().setVisible(Boolean.FALSE, "btn_batch_download") ;
        }

        if(MyTenderStatus.PRETENDERED.equals(myTenderStatus)){
            this.getView().setVisible(Boolean.TRUE, "baritemap1") ;
        }else{
            this.getView().setVisible(Boolean.FALSE, "baritemap1") ;
        }



        //网上答疑按钮
        //对应项目的“网上答疑节点”已激活&&“应答问询的最迟时间”还有时间&&“当前步骤”已到达“网上答疑节点”&&“我的投标状态”为“已投标”或“预投标”
        if(bidProject.getBoolean("bidanswerquestion") && (answerQuestionTime == null || answerQuestionTime.compareTo(nowDate) >= 0) && bidProject.getString("currentstep").contains("BidAnswerQuestion") && (MyTenderStatus.TENDERED.equals(myTenderStatus) || MyTenderStatus.PRETENDERED.equals(myTenderStatus))){
            this.getView().setVisible(Boolean.TRUE, "btn_online_answer") ;
        }else{
            this.getView().setVisible(Boolean.FALSE, "btn_online_answer") ;
        }
        //控制投标、撤回投标按钮的显示/隐藏
        if (isallowrevoke) {
            // With revoke allowed, PRETENDERED plus opening shows both buttons, TENDERED plus
            // opening only disables tendering, and anything else hides both; without it only the
            // tender button is managed. setVisableplugin runs later and can still hide them.
            if (myTenderStatus.equals(MyTenderStatus.PRETENDERED) && bidProject.getBoolean("bidopen")) {
                this.getView().setVisible(Boolean.TRUE, "btn_tender", "unsubmit");
                this.getView().setEnable(Boolean.TRUE, "btn_tender");
            } else if (myTenderStatus.equals(MyTenderStatus.TENDERED) && bidProject.getBoolean("bidopen")) {
                this.getView().setEnable(Boolean.FALSE, "btn_tender");
            } else {
                this.getView().setVisible(Boolean.FALSE, "btn_tender", "unsubmit");
            }
        } else {
            if (myTenderStatus.equals(MyTenderStatus.PRETENDERED) && bidProject.getBoolean("bidopen")) {
                this.getView().setVisible(Boolean.TRUE, "btn_tender");
            } else {
                this.getView().setVisible(Boolean.FALSE, "btn_tender");
            }
        }

        Object bidprojectId = bidProject.getPkValue();
        Object supplierId = dataEntity.getDynamicObject("supplier").getPkValue();

        //澄清管理页签澄清按钮
        this.setVisibleClarifyBtn(bidprojectId,supplierId);
        //谈判管理页签邀请谈判按钮
        this.setVisibleNegotiateBtn(bidprojectId,supplierId);
        //申请函/邀请函
        //如果启用多标段，则拼接申请函、邀请函上的标段名称
        if(this.getModel().getDataEntity(true).getDynamicObject("bidproject").getBoolean("enablemultisection")){
            // Builds a ';'-joined list of section names, e.g. "Section 1;Section 2". Public
            // bidding lists sections where checkIsRegistration is false, invited bidding those the
            // supplier accepted.
            StringBuilder sectionNameDesc = new StringBuilder();
            //遍历标段
            for (DynamicObject myTenderEntry : dataEntity.getDynamicObjectCollection("entry")) {
                //如果由申请函创建
                if(dataEntity.getBoolean("ispublicbid")){
                    //申请函标段描述
                    //判断是否已报名
                    if(!this.checkIsRegistration(myTenderEntry)){
                        sectionNameDesc.append(myTenderEntry.getString("sectionname"));
                        sectionNameDesc.append(';');
                    }
                }else{
                    //邀请函标段描述
                    //判断是否已接受邀请
                    if(this.checkIsAcceptInvitation(myTenderEntry)){
                        sectionNameDesc.append(myTenderEntry.getString("sectionname"));
                        sectionNameDesc.append(';');
                    }
                }
            }
            if(sectionNameDesc.length() > 0){
                // The trailing ';' is dropped; when nothing matched the fields are left unchanged.
                dataEntity.set("apply_sectionnamedesc",sectionNameDesc.substring(0, sectionNameDesc.length() - 1));
                dataEntity.set("invite_sectionnamedesc",sectionNameDesc.substring(0, sectionNameDesc.length() - 1));
            }
        }

        //判断是否已超过开标截止时间
        Date bidopendeadline = null;
        if (bidProject != null) {
            // before becomes true once the open deadline has passed.
            bidopendeadline = CommonUtil.getOpenDeadLineDateFiled(bidProject);
        }
        boolean before = false;
        if(null != bidopendeadline){
            Date newDate = new Date();
            before = bidopendeadline.before(newDate);
        }
        //保证金缴纳记录
        List<Object> supplierIds = new ArrayList<Object>();
        // Which suppliers count depends on the configured payment form: rebm_pay_list uses the
        // RESM supplier of the current user.
        if("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list", this.getClass()))){
            supplierIds = SupplierUtil.getRESMSupplierByUserPkArray();
        }else {
            supplierIds = SupplierUtil.getSupplierPkArray();
        }

        //查询缴款记录
        DynamicObject[] tempBidPayArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("pay_list", this.getClass()),
                "id,status,realsum,type,modifytime,paytime,sectionname", new QFilter[] { new QFilter("bidproject.id", "=", bidProject.getLong("id")),
                        new QFilter("supplier.id", "in", supplierIds)});

        DynamicObject[] bidPayList = null;

        //已中标的标段，不显示对应标段的投标保证金缴纳记录
        List<String> underTenderSectionList = CommonUtil.getUnderTenderSectionList(bidProject.getPkValue(),supplierIds);

        // Type "1" rows for sections in underTenderSectionList are dropped, other types kept; an
        // empty section name counts as the localized first section.
        if(tempBidPayArray != null && tempBidPayArray.length > 0){
            List<DynamicObject> tempBidPayList = new ArrayList<>();
            for(DynamicObject tempBidPay : tempBidPayArray){
                String type = tempBidPay.getString("type");
                if("1".equals(type)){
                    String sectionName = tempBidPay.getString("sectionname");
                    if (StringUtils.isEmpty(sectionName)) {
                        sectionName = ResManager.loadKDString("标段一","MyTenderEditPlugin_14",
                                "scm-ten-formplugin",new Object[0]);
                    }
                    //已经中标的标段  走自动转投标保证金的方式
                    if (CollectionUtils.isEmpty(underTenderSectionList)
                            || !underTenderSectionList.contains(sectionName)) {
                        tempBidPayList.add(tempBidPay);
                    }
                }else{
                    tempBidPayList.add(tempBidPay);
                }
            }
            if(tempBidPayList != null && tempBidPayList.size() > 0){
                bidPayList = new DynamicObject[tempBidPayList.size()];
                tempBidPayList.toArray(bidPayList);
            }
        }

        QFilter qFilter1 = new QFilter("id", "=", bidProject.getPkValue()) ;
        DynamicObject tempBidProject = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("project", this.getClass()), "id, billstatus, bidopentype", new QFilter[] { qFilter1 });

        DynamicObject bidOpen = null;
        String bidOpenType = tempBidProject.getString("bidopentype");
        // TECHBUSINESS checks the technical opening, BUSSINESSTECH the business opening, and other
        // types any bid_bidopen of the project.
        if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)){
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue()) ;
            qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
            bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id, billstatus", new QFilter[] { qFilter }) ;;
        } else if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)){
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue()) ;
            qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
            bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id, billstatus", new QFilter[] { qFilter }) ;;
        }else {
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue()) ;
            bidOpen = QueryServiceHelper.queryOne("bid_bidopen", "id, billstatus", new QFilter[] { qFilter });
        }


        // 按照开标单状态和缴款记录控制纳保按钮
        if (null != bidOpen) {
            String billstatus = bidOpen.getString("billstatus");
            // The pay bar shows only if the deadline has not passed, filtered rows exist, the
            // project is not INVALID, the opening is not in O or P, and some row has status 0.
            if(!before && null != bidPayList && bidPayList.length != 0 && !BillStatusEnum.INVALID.getVal().equals(tempBidProject.getString("billstatus")) && !billstatus.equals("O") && !billstatus.equals("P")){
                //投标保证金的状态，只有 0 未纳保，才显示纳保按钮
                boolean status0 = false;
                if (bidPayList != null && bidPayList.length != 0) {
                    for(int i = 0 ; i < bidPayList.length ; i++) {
                        String status = bidPayList[i].getString("status");
                        if ("0".equals(status)) {
                            status0 = true;
                            break;
                        }
                    }
                }
                if (status0) {
                    this.getView().setVisible(Boolean.TRUE, "bar_pay");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "bar_pay");
                }
            }else{
                //已过开标截止时间、缴款记录没有数据、项目已作废或开标单状态不允许
                this.getView().setVisible(Boolean.FALSE, "bar_pay");
            }
        }else{
            // Without an opening the same rule applies, minus the opening status.
            if(null != bidPayList && bidPayList.length != 0 && !BillStatusEnum.INVALID.getVal().equals(tempBidProject.getString("billstatus")) && !before) {
                //投标保证金的状态，只有 0 未纳保，才显示纳保按钮
                boolean status0 = false;
                if (bidPayList != null && bidPayList.length != 0) {
                    for(int i = 0 ; i < bidPayList.length ; i++) {
                        String status = bidPayList[i].getString("status");
                        if ("0".equals(status)) {
                            status0 = true;
                            break;
                        }
                    }
                }
                if (status0) {
                    this.getView().setVisible(Boolean.TRUE, "bar_pay");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "bar_pay");
                }
            }else{
                //已过开标截止时间、缴款记录没有数据或项目已作废
                this.getView().setVisible(Boolean.FALSE, "bar_pay");
            }
        }
        // UNTENDERED hides the pay bar whatever the checks above decided.
        if(MyTenderStatus.UNTENDERED.getValue().equals(myTenderStatus.getValue())){
            //未投标状态 直接隐藏缴纳记录标签页
            this.getView().setVisible(Boolean.FALSE, "bar_pay");
        }
    }

    /**
     * Every step button key; handlerBeforeClick clears each highlight by swapping "button_" for
     * "phap_".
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
        // Clarification and negotiation areas hide unless their own step was clicked.
        if (!"button_clarify_info".equals(buttonKey)) {
            getView().setVisible(Boolean.FALSE, "clairfytab");
        }
        if (!"button_negotiate_info".equals(buttonKey)) {
            getView().setVisible(Boolean.FALSE, new String[] { "negotiatebarpanel" });
            getView().setVisible(Boolean.FALSE, new String[] { "negotiatetab" });
            getView().setVisible(Boolean.FALSE, new String[] { "negotiate" });
        }
        // The section strip shows by default; bid info hides it, and single-section projects hide
        // content_tabap at the end.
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
                long orgId = (Long) dataEntity.getDynamicObject("org").getPkValue();
            	// Both branches rebuild the bid-file panel; without the QXX0188 permission the
            	// no-file panel is forced afterwards.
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

                // Set only when never written before; once consumed it stays "false", and the
                // setValue below then reaches propertyChanged unless the combo already holds all.
                String propertychangedFlag = this.getPageCache().get("sectioncombo_propertychanged_isenable");
                if (StringUtils.isEmpty(propertychangedFlag)) {
                    this.getPageCache().put("sectioncombo_propertychanged_isenable", "true");
                }
                this.getModel().setValue("sectioncombo", "all");
                // Loads the card directly with no section filter, whether or not propertyChanged
                // also ran.
                this.beforeBindData_clarifyBidding("all");

                final CardEntry cardEntry = (CardEntry) getControl("clarifyentrycard");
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
        DynamicObject bidProject = this.getModel().getDataEntity(true).getDynamicObject("bidproject");
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        if (!enablemultisection) {
       	 this.getView().setVisible(Boolean.FALSE, "content_tabap");
        }
    }
    /**
     * Fills the negotiation card with this supplier's A and B negotiation bills for the project.
     */
    private void setOnlineNegotiatecCard() {
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        final DynamicObjectCollection negotiateentrycard = dataEntity.getDynamicObjectCollection("negotiateentrycard");
        final DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        final DynamicObject supplier = dataEntity.getDynamicObject("supplier");
        final DynamicObject[] onlieBustalk = this.getOnlieBustalk(bidProject.getPkValue(), supplier.getPkValue(), new String[] { "A", "B" });
        AbstractFormDataModel parent = (AbstractFormDataModel) this.getModel();
        negotiateentrycard.clear();
        if (onlieBustalk.length > 0) {
            final Date date = new Date();
            for (int i = 0; i < onlieBustalk.length; ++i) {
                final DynamicObject card = negotiateentrycard.addNew();
                final String billstatus = onlieBustalk[i].getString("bustalktheme");
                card.set("negotiatetext", billstatus);
                final String status = onlieBustalk[i].getString("billstatus");
                final Date offerstoptime = onlieBustalk[i].getDate("offerstoptime");
                // Statuses other than A keep the first label; A gets the pending label, or the
                // third once offerstoptime has passed, e.g. a stop time an hour ago gives a
                // negative difference.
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
                // zxswtpkid holds the bill id that entryRowClick reads.
                card.set("zxswtpkid", onlieBustalk[i].getPkValue());
            }
            this.getView().updateView("negotiateentrycard");
            final CardEntry cardEntry = (CardEntry) this.getControl("negotiateentrycard");
            cardEntry.selectRows(0);
        }
    }
	
	/**
	 * Hides every content panel and the clarification bar, marks the clicked step with #5f7feb and
	 * records it as current_logo_key.
	 */
	public void handlerBeforeClick(String buttonKey) {
		 // 全部隐藏
        this.getView().setVisible(Boolean.FALSE, "content_bidinfo_baseinfo", "content_bidinfo_process", "content_apply_baseinfo",
                "content_apply_otherinfo", "content_invite_baseinfo", "content_invite_otherinfo", "content_bid_file", "content_bid_file_no",
                "content_bid_file_com", "content_bid_file_tech","content_tabap","content_bidding_info","content_result_info","online_question_info","content_pay_info","flexpanelapzbjd");
        this.getView().setVisible(Boolean.FALSE, new String[] { "qclarifybarpanel", "needclarifyinfopanel", "supclarifyinfopanel", "sectioncombo" });
        // 恢复被选中的样式
        for (String key : LOGO_ARR) {
            this.hidePlaceholder(key.replaceAll("button_", "phap_"));
        }
        // 设置当前点击项为激活样式
        final Map<String, Object> activeItem = new HashMap<>(16);
        activeItem.put("bc", "#5f7feb");
        this.getView().updateControlMetadata(buttonKey.replaceAll("button_", "phap_"), activeItem);
        // 将当前点击项放入缓存
        this.getPageCache().put("current_logo_key", buttonKey);
		
	}
	
	
	/**
	 * 投标单在线答疑功能
	 */
	public void openQuestionPage() {
		// Embeds the Q&A form inside online_question_info, passing the project id.
		FormShowParameter billShowParameter = new FormShowParameter();
		billShowParameter.setParentFormId(TenFormTypeConstants.getFormConstant("mytender", getClass()));
		// 设置弹出页面的展示效果为InContainer，在Panel中展示
		OpenStyle openStyle = new OpenStyle();
		openStyle.setShowType(ShowType.InContainer);
		openStyle.setTargetKey("online_question_info");
		billShowParameter.setOpenStyle(openStyle);
		// 设置弹出页面标识
		if("ten".equals(this.getAppId())){
			billShowParameter.setFormId(TenFormTypeConstants.getFormConstant("onlie_answer_question", getClass()));
		}else{
			billShowParameter.setFormId("resp_answer_question");
		}
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = (DynamicObject) dataEntity.get("bidproject");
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
		// Embeds the payment list read-only inside content_pay_info, passing the project id.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setParentFormId(TenFormTypeConstants.getFormConstant("mytender", getClass()));
		OpenStyle openStyle = new OpenStyle();
		openStyle.setShowType(ShowType.InContainer);
		openStyle.setTargetKey("content_pay_info");
		showParameter.setOpenStyle(openStyle);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setFormId(TenFormTypeConstants.getFormConstant("paylist", getClass()));
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject bidProject = (DynamicObject) dataEntity.get("bidproject");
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
		// Shows video and file attachments of the project's first clarification bill in status F.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject bidProject = (DynamicObject) dataEntity.get("bidproject");
		ORM orm = ORM.create();
		DynamicObjectCollection bidClarificaitonArr = orm.query(
		FormTypeConstants.getFormConstant("clarificaiton",getClass()),
		new QFilter[] {new QFilter("bidproject", "=", bidProject.getLong("id")),new QFilter("billstatus", "in", new String[] {"F"})});
		DynamicObject clarificaitonObject = null;
		if (bidClarificaitonArr != null && bidClarificaitonArr.size() > 0) { 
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
							// The stored url is URL-encoded, expanded to a full attachment url and
							// encrypted.
							attachmenMap.put("url",  AttachmentServiceHelper.getEncreptURL(UrlService.getAttachmentFullUrl(URLEncoder.encode(String.valueOf(fbasedataid.get("url"))))));
							attachmenMap.put("createdate", fbasedataid.get("createtime"));
							String description = fbasedataid.getString("description");
							attachmenMap.put("description", StringUtils.isEmpty(description) ? null : description);
							attachmentList.add(attachmenMap);
						}
					}
				}
			}
			// Panels are bound only when data exists, so an empty result leaves whatever they
			// already show.
			if (attachmentList !=null && attachmentList.size() > 0) {
				final AttachmentPanel viedoPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelzbjd");
				viedoPanel.bindData(attachmentList);
			}
			//文件
			List<Map<String, Object>> attachmentpanel = AttachmentServiceHelper.getAttachments(FormTypeConstants.getFormConstant("clarificaiton",getClass()), clarificaitonObject.getPkValue().toString(), "attachmentpanel");
			if (attachmentpanel !=null && attachmentpanel.size() > 0) {
				final AttachmentPanel cAttachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelzbjdf");
				cAttachmentPanel.bindData(attachmentpanel);
			}
		}
	}

	/**
	 * 只查询当前账号的
	 * @param isFromClick
	 */
	public void handlerBidFile(boolean isFromClick) {
		// isFromClick true downloads files or shows tips; false fills panels and the down_tip
		// label.
		String appId = null;
		String formId = null;
		DynamicObject bidProject = this.getModel().getDataEntity(true).getDynamicObject("bidproject");
		Set<Long> supplierIds = new HashSet<>();
		if("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list",this.getClass()))) {
			DynamicObject supplier = SupplierUtil.getRESMSupplier();
			supplierIds.add(Long.parseLong(supplier.getPkValue().toString()));
		}else{
			DynamicObject[] suppliers = SupplierUtil.getSupplierByUser();
			for(DynamicObject supplier : suppliers) {
				supplierIds.add(Long.parseLong(supplier.getPkValue().toString()));
			}
		}
		ORM orm = ORM.create();
		// The newest publish in P, J or X by createtime is used.
		DynamicObjectCollection dyns = orm.query(FormTypeConstants.getFormConstant("bidpublish",this.getClass()),"id,bidproject.id,sourcepublish,bidsection.id,bidsection.supplierentry.id,bidsection.supplierentry.supplier.id,bidsection.supplierentry.pubstrategy",
				new QFilter[]{new QFilter("bidproject", "=",bidProject.getLong("id")), new QFilter("billstatus", "in", new String[]{"P", "J", "X"})},"createtime desc");
		DynamicObject bidPublish = null;
		if(dyns.size()>0){
			bidPublish = dyns.get(0);
			String sourcePublish = "";
			DynamicObjectCollection bidSection = bidPublish.getDynamicObjectCollection("bidsection");
			for (DynamicObject bidSectionRow:bidSection) {
				DynamicObjectCollection supplierEntry = bidSectionRow.getDynamicObjectCollection("supplierentry");
				for (DynamicObject supplierEntryRow:supplierEntry) {
					DynamicObject curSupplier = supplierEntryRow.getDynamicObject("supplier");
					boolean flag = false;
					if (curSupplier != null) {
						flag = supplierIds.contains(Long.parseLong(curSupplier.getPkValue().toString()));
					}
					if (curSupplier != null & flag && (BidPubStrategyEnum.KEEP.getValue().equals(supplierEntryRow.getString("pubstrategy")))){
						sourcePublish = bidPublish.getString("sourcepublish");
						break;
					}
				}
			}
		}
		// Without a publish nothing can be downloaded.
		if(bidPublish==null){
			if(isFromClick){
				this.getView().showTipNotification(ResManager.loadKDString("没有发标，无法下载文件。","MyTenderEditPlugin_13", "scm-ten-formplugin", new Object[0]));
			}else{
				Label downTip = (Label)this.getControl("down_tip");
				downTip.setText(ResManager.loadKDString("没有发标，无法下载文件。","MyTenderEditPlugin_13", "scm-ten-formplugin", new Object[0]));
				this.setFilePanelShow(true,false,false,false);
			}
		}
		else {
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(FormTypeConstants.getFormConstant("bidpublish",this.getClass()), bidPublish.getPkValue().toString(), "attachmentpanel");
			List<Map<String, Object>> comAttachments = AttachmentServiceHelper.getAttachments(FormTypeConstants.getFormConstant("bidpublish",this.getClass()), bidPublish.getPkValue().toString(), "com_attachmentpanel");
			List<Map<String, Object>> techAttachments = AttachmentServiceHelper.getAttachments(FormTypeConstants.getFormConstant("bidpublish",this.getClass()), bidPublish.getPkValue().toString(), "tech_attachmentpanelap");
			boolean isseparatedoc = bidProject.getBoolean("isseparatedoc");
			// The publish form's prefix picks the ids appended to each url: bid_bidpublish gives
			// "&appId=ten&fId=ten_mytender", any other prefix resp and resp_mytender.
			appId = FormTypeConstants.getFormConstant("bidpublish",this.getClass()).split("_")[0];
			formId = "ten_mytender";
			if ("bid".equalsIgnoreCase(appId)) {
				appId = "ten";
				formId = "ten_mytender";
			}
			else {
				appId = "resp";
				formId = "resp_mytender";
			}
			//未缴费时点击只予以提示，不是点击事件时隐藏下载区域并显示提示
			Map<String,Object> hasPayedCheckMap = this.checkHasPayed(bidProject.getPkValue());
			boolean key = (boolean) hasPayedCheckMap.get("downLoadFlag");
			String str = (String) hasPayedCheckMap.get("downLoadcheckMsg");
			// Downloading is blocked when the flag is true or a message exists.
			if(key || !StringUtils.isEmpty(str)){
				if(isFromClick){
					this.getView().showTipNotification(str);
				}else{
					Label downTip = (Label)this.getControl("down_tip");
					downTip.setText(str);
					this.setFilePanelShow(true,false,false,false);
				}
			}else{
				this.getPageCache().put("hasPayed","hasPayed");
				if(isseparatedoc){
					if(isFromClick){
						// The commercial and technical loops below run in both cases; empty lists
						// download nothing.
						if(comAttachments.isEmpty() && techAttachments.isEmpty() && attachments.isEmpty()){
							this.getView().showTipNotification(ResManager.loadKDString("暂无可下载的标书文件。","MyTenderEditPlugin_11", "scm-ten-formplugin", new Object[0]));
						}else{
							for (int i = 0; i < attachments.size(); i++) {
								String url = ((Map) attachments.get(i)).get("url").toString() + "&appId=" + appId + "&fId=" + formId;
								this.getView().download(url);
							}
						}
						for (int i = 0; i < comAttachments.size(); i++) {
							String url = ((Map) comAttachments.get(i)).get("url").toString() + "&appId=" + appId + "&fId=" + formId;
							this.getView().download(url);
						}
						for (int i = 0; i < techAttachments.size(); i++) {
							String url = ((Map) techAttachments.get(i)).get("url").toString() + "&appId=" + appId + "&fId=" + formId;
							this.getView().download(url);
						}
					}else{
						// One kind present shows its own panel; both present show both.
						if ((!comAttachments.isEmpty()) && (techAttachments.isEmpty())) {
							AttachmentPanel cAttachmentPanel = (AttachmentPanel) this.getView().getControl("com_attachmentpanel");
							cAttachmentPanel.bindData(comAttachments);
							AttachmentPanel tAttachmentPanel = (AttachmentPanel) this.getView().getControl("tech_attachmentpanelap");
							tAttachmentPanel.bindData(techAttachments);
							this.setFilePanelShow(false,false,true,false);
						}else if((!techAttachments.isEmpty()) && (comAttachments.isEmpty())){
							AttachmentPanel cAttachmentPanel = (AttachmentPanel) this.getView().getControl("com_attachmentpanel");
							cAttachmentPanel.bindData(comAttachments);
							AttachmentPanel tAttachmentPanel = (AttachmentPanel) this.getView().getControl("tech_attachmentpanelap");
							tAttachmentPanel.bindData(techAttachments);
							this.setFilePanelShow(false,false,false,true);
						}else if((!comAttachments.isEmpty()) && (!techAttachments.isEmpty())){
							AttachmentPanel cAttachmentPanel = (AttachmentPanel) this.getView().getControl("com_attachmentpanel");
							cAttachmentPanel.bindData(comAttachments);
							AttachmentPanel tAttachmentPanel = (AttachmentPanel) this.getView().getControl("tech_attachmentpanelap");
							tAttachmentPanel.bindData(techAttachments);
							this.setFilePanelShow(false,false,true,true);
						}
						// General attachments are bound to the commercial panel, replacing its
						// data, and both separated panels show.
						if(!attachments.isEmpty()){
							AttachmentPanel cAttachmentPanel = (AttachmentPanel) this.getView().getControl("com_attachmentpanel");
							cAttachmentPanel.bindData(attachments);
							this.setFilePanelShow(false,false,true,true);
						}
						if(comAttachments.isEmpty() && techAttachments.isEmpty() && attachments.isEmpty()){
							Label downTip = (Label)this.getControl("down_tip");
							downTip.setText(ResManager.loadKDString("暂无可下载的标书文件。","MyTenderEditPlugin_11", "scm-ten-formplugin", new Object[0]));
							this.setFilePanelShow(true,false,false,false);
						}
					}
				}else{
					if(isFromClick){
						if(attachments.isEmpty()){
							this.getView().showTipNotification(ResManager.loadKDString("暂无可下载的标书文件。","MyTenderEditPlugin_11", "scm-ten-formplugin", new Object[0]));
						}
						for (int i = 0; i < attachments.size(); i++) {
							String url = ((Map) attachments.get(i)).get("url").toString() + "&appId=" + appId + "&fId=" + formId;
							this.getView().download(url);
						}
					}else{
						if(!attachments.isEmpty()){
							AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
							attachmentPanel.bindData(attachments);
							this.setFilePanelShow(false,true,false,false);
						}else{
							Label downTip = (Label)this.getControl("down_tip");
							downTip.setText(ResManager.loadKDString("暂无可下载的标书文件。","MyTenderEditPlugin_11", "scm-ten-formplugin", new Object[0]));
							this.setFilePanelShow(true,false,false,false);
						}
					}
				}
			}
		}
	}
	/**
	 * 检查标书费和投标保证金的缴纳情况，返回是否禁止下载及提示信息
	 */
	public Map<String,Object> checkHasPayed(Object bidProjectId) {
		// Decides whether bid files may be downloaded, judged from the supplier's fee and margin
		// records.
		Map<String,Object> payedCheckMap = new HashMap<String,Object>();
		List<Object> supplierIds = new ArrayList<>();
		if("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list",this.getClass()))) {
			supplierIds = SupplierUtil.getRESMSupplierByUserPkArray();
		}else{
			supplierIds = SupplierUtil.getSupplierPkArray();
		}
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// Tender status is re-read from storage rather than taken from the form.
		DynamicObject myTender = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
				TenFormTypeConstants.getFormConstant("mytender",this.getClass()),"bidproject,tenderstatus");
		String tenderStatus = myTender.getString("tenderstatus");
		if (MyTenderStatus.UNTENDERED.getValue().equals(tenderStatus)) {
			payedCheckMap.put("downLoadFlag", Boolean.TRUE);
			payedCheckMap.put("downLoadcheckMsg",ResManager.loadKDString("该投标单已做弃标，无法下载标书。",
					"MyTenderEditPlugin_25", "scm-ten-formplugin", new Object[0]));
			return payedCheckMap;
		}
		List<String> sectionNameList = CommonUtil.getUnderTenderSectionList(bidProjectId, supplierIds);
		DynamicObject[] tempBidPayArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("pay_list",this.getClass()),
				"id,status,realsum,type,modifytime,paytime,sectionname",
				new QFilter[] { new QFilter("bidproject.id", "=", Long.parseLong(bidProjectId.toString())),
						new QFilter("supplier.id", "in", supplierIds)});
		// Downloading starts out blocked.
		Boolean key = true;
		String str = "";
		if (tempBidPayArray != null && tempBidPayArray.length > 0) {
			List<DynamicObject> tempBidPayList = new ArrayList<>();
			for (DynamicObject tempBidPay : tempBidPayArray) {
				String type = tempBidPay.getString("type");

				if ("1".equals(type)) {
					String sectionName = tempBidPay.getString("sectionname");
					if (StringUtils.isEmpty(sectionName)) {
						sectionName = ResManager.loadKDString("标段一", "MyTenderEditPlugin_14", "scm-ten-formplugin",
								new Object[] {});
					}
					if (CollectionUtils.isEmpty(sectionNameList) || !sectionNameList.contains(sectionName)) {
						tempBidPayList.add(tempBidPay);
					}
				} else {
					tempBidPayList.add(tempBidPay);
				}
			}

			if (tempBidPayList != null && tempBidPayList.size() > 0) {
				DynamicObject[] bidPayList = new DynamicObject[tempBidPayList.size()];
				tempBidPayList.toArray(bidPayList);

				DynamicObject bidProject = this.getModel().getDataEntity(true).getDynamicObject("bidproject");
				List<DynamicObject> tenderFee = new ArrayList<>();
				List<DynamicObject> margins = new ArrayList<>();
				for (int i = 0; i < bidPayList.length; i++) {
					String type = bidPayList[i].getString("type");
					// Type "0" rows are tender fees and type "1" rows margins; other types are
					// ignored.
					if ("0".equals(type)) {
						tenderFee.add(bidPayList[i]);
					} else if ("1".equals(type)) {
						margins.add(bidPayList[i]);
					}
				}
				// Fee only: status 0 or 4, or status 1, block with a message; other statuses
				// allow.
				if (tenderFee.size() > 0 && margins.size() == 0) {
					DynamicObject type0 = tenderFee.get(0);
					if (null != type0 && ("0".equals(type0.getString("status")) || "4".equals(type0.getString("status")))) {
						str = ResManager.loadKDString("请先缴纳标书费。", "MyTenderEditPlugin_15", "scm-ten-formplugin",
								new Object[] {});
					} else if (null != type0 && "1".equals(type0.getString("status"))) {
						str = ResManager.loadKDString("采购方未确认标书费，请联系确认。",
								"MyTenderEditPlugin_16", "scm-ten-formplugin", new Object[] {});
					} else {
						key = false;
					}
				} else if (tenderFee.size() == 0 && margins.size() > 0) {
					// Margins only: blocking applies only when chargingstage counts for backbook.
					// Each margin overwrites key, so the last decides, while str keeps the last
					// message. Statuses 0 then 2 give key false with the message kept, and callers
					// still block.
					String chargeStatge = bidProject.getString("chargingstage");
					boolean chargeFlag = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
					key = false;
					str = "";
					if (chargeFlag) {
						for (DynamicObject margin : margins) {
							String status = margin.getString("status");
							if ("0".equals(status) || "4".equals(status)) {
								key = true;
								str = ResManager.loadKDString("请缴纳投标保证金。",
										"MyTenderEditPlugin_17", "scm-ten-formplugin", new Object[] {});
							}
							else if ("1".equals(status)){
								str = ResManager.loadKDString("采购方未确认投标保证金，请联系确认。",
									"MyTenderEditPlugin_18", "scm-ten-formplugin", new Object[] {});
								key = true;
							}
							else {
								key = false;
							}
						}
					}
				} else if (tenderFee.size() > 0 && margins.size() > 0) {
					// Both kinds: an unpaid fee blocks; an unconfirmed fee blocks with
					// margin-aware messages; a paid fee moves on to the margins.
					DynamicObject type0 = tenderFee.get(0);
					if (null != type0 && ("0".equals(type0.getString("status")) || "4".equals(type0.getString("status")))) {
						str = ResManager.loadKDString("请先缴纳标书费。",
								"MyTenderEditPlugin_15", "scm-ten-formplugin", new Object[] {});
					} else if (null != type0 && "1".equals(type0.getString("status"))) {
						str = ResManager.loadKDString("采购方未确认标书费，请联系确认。",
								"MyTenderEditPlugin_16", "scm-ten-formplugin", new Object[] {});
						String chargeStatge = bidProject.getString("chargingstage");
						boolean chargeFlag = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
						key = false;
						if (chargeFlag) {
							for (DynamicObject margin : margins) {
								String status = margin.getString("status");
								if ("0".equals(status) || "4".equals(status)) {
									str = ResManager.loadKDString("采购方未确认标书费和未缴纳投标保证金，请联系确认。",
											"MyTenderEditPlugin_19", "scm-ten-formplugin", new Object[] {});
									key = true;
								}
								else if ("1".equals(status)){
									str = ResManager.loadKDString("采购方未确认标书费和投标保证金，请联系确认。",
											"MyTenderEditPlugin_20", "scm-ten-formplugin", new Object[] {});
									key = true;
								}
								else {
									key = false;
								}
							}
						}
					} else {
						str = "";
						key = false;
						for (DynamicObject margin : margins) {
							String status = margin.getString("status");
							if ("0".equals(status) || "4".equals(status)) {
								String chargeStatge = bidProject.getString("chargingstage");
								key = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
								str = key ? ResManager.loadKDString("请缴纳投标保证金。",
										"MyTenderEditPlugin_17", "scm-ten-formplugin", new Object[] {}) : "";
							} else if ("2".equals(type0.getString("status")) && "1".equals(status)) {
								String chargeStatge = bidProject.getString("chargingstage");
								key = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
								str = key ? ResManager.loadKDString("采购方未确认投标保证金，请联系确认。",
										"MyTenderEditPlugin_18", "scm-ten-formplugin", new Object[] {}) : "";
							}
						}
					}
				} else if (tenderFee.isEmpty() && margins.isEmpty()) {
					key = false;
				}
			}
		} else {
			key = false;
		}

		payedCheckMap.put("downLoadFlag", key);
		payedCheckMap.put("downLoadcheckMsg", str);
		return payedCheckMap;

	}

	/**
	 * Arguments map in order to the no-file, combined, commercial and technical panels, e.g.
	 * (true,false,false,false) shows only down_tip.
	 */
	public void setFilePanelShow(boolean nofile,boolean file,boolean comfile,boolean techfile){
		this.getView().setVisible(nofile, new String[]{"content_bid_file_no"});
		this.getView().setVisible(file, new String[]{"content_bid_file"});
		this.getView().setVisible(comfile, new String[]{"content_bid_file_com"});
		this.getView().setVisible(techfile, new String[]{"content_bid_file_tech"});
	}

	/**
	 * Checks the withdrawal deadline and opening status before opening the online bid form.
	 */
	public void itemClickBtnTender() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
		Date deadLineDate = CommonUtil.getBackDeadLineDate(dataEntity.getString("backbidtype"), bidProject.getPkValue());
		if (deadLineDate != null) {
			Date currentDate = new Date();
			// Only a time strictly after the deadline blocks; the exact deadline is still allowed.
			int dateCompare = currentDate.compareTo(deadLineDate);
			if (dateCompare > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String endTime = sdf.format(deadLineDate.getTime());
				this.getView()
						.showTipNotification(String.format(
								ResManager.loadKDString("“投标时间%s”已经截止不能进行投标。", "MyTenderEditPlugin_21",
										"scm-ten-formplugin", new Object[0]),
								endTime));
				return;
			}
		}
		if (!CommonUtil.checkBidOpenStatus(bidProject, dataEntity)) {
			this.getView().showTipNotification(ResManager.loadKDString("存在进行中或已完成的开标业务，无法进行投标操作。",
					"MyTenderEditPlugin_47", "scm-ten-formplugin", new Object[0]));
			return;
		}

		toOnlineBidPage(dataEntity);
	}

	/**
	 * 投标单页面
	 * @param tenBidding 投标单，为空时新增
	 * @param myTender 我的投标数据对象
	 */
	public void toBiddingPage(DynamicObject tenBidding, DynamicObject myTender) {
		// Opens the bidding bill: status B is view-only, others editable, none creates a new one.
		BillShowParameter showParameter = new BillShowParameter();
		if (tenBidding != null) {
			Object billStatus = tenBidding.get("billstatus");
			showParameter.setPkId(tenBidding.getPkValue());
			if (billStatus.toString().equals("B")) {
				// 已提交，查看状态
				showParameter.setStatus(OperationStatus.VIEW);
			} else {
				showParameter.setStatus(OperationStatus.EDIT);
			}
		} else {
			showParameter.setStatus(OperationStatus.ADDNEW);
		}
		showParameter.setFormId(TenFormTypeConstants.getFormConstant("bidding", getClass()));
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("mytenderId", myTender.getPkValue().toString());
		CloseCallBack closeCallBack = new CloseCallBack(this, "biddingccb");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 在线投标页
	 * @param myTender 我的投标数据对象
	 */
	public void toOnlineBidPage(DynamicObject myTender) {
		Object onlineBidId = null;
		BillShowParameter showParameter = new BillShowParameter();
		// App id comes from the entity type, e.g. ten_mytender gives ten_online_bid.
		String appId = myTender.getString("entitytypeid").split("_")[0];
		String formId = appId + "_" + "online_bid";
		DynamicObject tenOnlineBidData = BusinessDataServiceHelper.loadSingle(formId, "id, billstatus",
				new QFilter[]{new QFilter("mytender", "=", myTender.getPkValue()),
						new QFilter("billstatus", "!=", "XX")});
		// Without a current online bid, the newest XX history is copied; with none the form opens
		// empty.
		if (tenOnlineBidData == null) {
			// 没有有效的在线投标单时，从最近一张历史单据复制生成
			DynamicObject[] tenOnlineBidHistoryArray = BusinessDataServiceHelper.load(formId, "id, billstatus",
					new QFilter[]{new QFilter("mytender", "=", myTender.getPkValue()),
							new QFilter("billstatus", "=", "XX")},
					"createtime desc");
			if (tenOnlineBidHistoryArray != null && tenOnlineBidHistoryArray.length > 0) {
				DynamicObject tenOnlineBidHistory = tenOnlineBidHistoryArray[0];
				onlineBidId = OnlineBidUtil.createOnlineBid(appId, tenOnlineBidHistory);
			}
		} else {
			onlineBidId = tenOnlineBidData.getPkValue();
		}
		if (onlineBidId != null) {
			showParameter.setPkId(onlineBidId);
			showParameter.setStatus(OperationStatus.EDIT);
		} else {
			showParameter.setStatus(OperationStatus.ADDNEW);
		}

		DynamicObject bidProject = myTender.getDynamicObject("bidproject");

		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("onlineBidId", onlineBidId);
		showParameter.setCustomParam("myTenderId", myTender.getPkValue()); //我的投标单据
		showParameter.setCustomParam("bidProjectId", bidProject.getPkValue()); //招标项目单据
		showParameter.setCustomParam("appId", appId);

		this.getView().showForm(showParameter);
	}

	/**
	 * 在线答疑
	 */
	public void itemClickBtnOnlineQuestion(BeforeDoOperationEventArgs args) {
		// Opens this tender's saved question bill, or a new one.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		BillShowParameter showParameter = new BillShowParameter();
		QFilter qFilter = new QFilter("mytender", "=", Long.valueOf(dataEntity.getLong("id")))
				.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getVal()));
		DynamicObject question = BusinessDataServiceHelper.loadSingle(
				TenFormTypeConstants.getFormConstant("question", getClass()), "billstatus", new QFilter[]{qFilter});
		DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
		DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
				FormTypeConstants.getFormConstant("project", getClass()), "answerquestiontime");
		DynamicObject myTender = BusinessDataServiceHelper.loadSingle(Long.valueOf(dataEntity.getLong("id")),
				TenFormTypeConstants.getFormConstant("mytender", getClass()));
		if (!CommonUtil.checkBidOpenStatus(bidProject, myTender)) {
			this.getView().showTipNotification(ResManager.loadKDString("答疑已完成，不允许操作。", "MyTenderEditPlugin_52",
					"scm-ten-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		Object answerQuestionTime = project.get("answerquestiontime");
		// 答疑时间
		if (answerQuestionTime != null) {
			try {
				Date currentDate = new Date();
				int dateCompare = currentDate.compareTo((Date) answerQuestionTime);
				if (dateCompare > 0) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String endTime = sdf.format(((Date) answerQuestionTime).getTime());
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("“答疑时间%s”已截止，不允许进行答疑。", "MyTenderEditPlugin_24",
									"scm-ten-formplugin", new Object[0]),
							endTime));
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (question != null) {
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setPkId(question.getPkValue());
		} else {
			showParameter.setStatus(OperationStatus.ADDNEW);

		}

		showParameter.setFormId(TenFormTypeConstants.getFormConstant("question", getClass()));
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("mytenderId", dataEntity.getPkValue().toString());
		CloseCallBack closeCallBack = new CloseCallBack(this, "questionccb");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);

	}

	@Override
	public void registerListener(EventObject e) {
		// Registers this plugin for tabs, card rows and downloads.
		super.registerListener(e);
		Tab tab = this.getView().getControl("tabap_bidsection");
		tab.addTabSelectListener(this);
		// 注册澄清函的行点击事件
		EntryGrid clarifyEntystrycard = (EntryGrid) this.getView().getControl("clarifyentrycard");
		clarifyEntystrycard.addRowClickListener(this);
		// 注册谈判信息的行点击事件
		EntryGrid negotiateEntryInofcard = (EntryGrid) this.getView().getControl("negotiateentrycard");
		negotiateEntryInofcard.addRowClickListener(this);
		// 注册查看谈判详情

		Control paclick = this.getView().getControl("negotiatetab");
		Tab negotiateTab = (Tab) paclick;
		negotiateTab.addTabSelectListener(this);
		// 注册澄清函里面的招标文件和书面答复的附件下载监听
		AttachmentPanel clarifyZbjdAttPanel = this.getView().getControl("attachmentpanelzbjd");
		clarifyZbjdAttPanel.addDownloadListener(this);
		AttachmentPanel clarifyAnswerAttPanel = this.getView().getControl("attachmentpanelap");
		clarifyAnswerAttPanel.addDownloadListener(this);

		// 澄清函流程
		Control cfFlow = this.getView().getControl("clairfytab");
		Tab clairfytab = (Tab) cfFlow;
		clairfytab.addTabSelectListener(this);

	}

	/**
	 * Routes row clicks on either card entry.
	 */
	public void entryRowClick(RowClickEvent evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();

		if ("clarifyentrycard".equals(key)) {
			CardEntry entry = (CardEntry) control;
			int[] rows = entry.getSelectRows();
			if (rows.length > 0) {
				// 获得选中行的索引值
				int rowIndex = rows[0];
				Object clporgspsid = this.getModel().getValue("cpkid", rowIndex);
				Object bidsectiontext = this.getModel().getValue("bidsectiontext", rowIndex);

				// A row without an id or section text is ignored.
				if (bidsectiontext == null || clporgspsid == null) {
					return;
				}
				getPageCache().put("currentclarifysectionname", bidsectiontext.toString());
				addClarifyDataOneById(clporgspsid);
			}
		}

		if ("negotiateentrycard".equals(key)) {
			CardEntry entry = (CardEntry) control;
			int[] rows = entry.getSelectRows();
			if (rows.length > 0) {
				// 获得选中行的索引值
				int rowIndex = rows[0];
				Object onlineBustalkId = this.getModel().getValue("zxswtpkid", rowIndex);
				if (onlineBustalkId == null) {
					return;
				}
				getPageCache().put("selectNegotiateId", onlineBustalkId.toString());

				getView().setVisible(true, new String[]{"negotiate"});
				setNegotiatetab(onlineBustalkId);

			}
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	/**
	 * Tab switches reload content for current_logo_key, or open letter and negotiation pages.
	 */
	public void tabSelected(TabSelectEvent evt) {
		IPageCache iPageCache = this.getView().getService(IPageCache.class);
		String logoID = iPageCache.get("current_logo_key");
		if (!logoID.equals("button_bid_info")) {
			if (logoID.equals("button_result")) {
				// The tab key gives the entry id, e.g. tabpageap_8801 gives 8801.
				beforeBindData_handlerResult(Long.parseLong(evt.getTabKey().replaceAll("tabpageap_", "")));
			} else if (logoID.equals("button_tender_info")) {
				beforeBindData_handlerBidding(Long.parseLong(evt.getTabKey().replaceAll("tabpageap_", "")));
			}
		}
		// Cached supplier, clarification and section feed the letter form.
		if ("lettertabpage".equals(evt.getTabKey())) {
			Object supplierId = this.getPageCache().get("clarifyCurrentSupplierID");
			Object multiQuestclarifyId = this.getPageCache().get("multiQuestclarifyId");
			String sectionName = this.getPageCache().get("currentclarifysectionname");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(getAppId() + "_query_letters");
			showParameter.setCustomParam("multiquestclarifyId", Long.valueOf(multiQuestclarifyId.toString()));
			showParameter.setCustomParam("currentSupplierId", Long.valueOf(supplierId.toString()));
			showParameter.setCustomParam("sectionName", sectionName);
			showParameter.setCustomParam("originPage", "tenderdetail");
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey(evt.getTabKey());
			showParameter.setStatus(OperationStatus.VIEW);
			this.getView().showForm(showParameter);
		}

		if ("negotiatetabpage".equals(evt.getTabKey())) {

			showOnlieBustalkInTabPage("negotiatetabpage");
		}
		// Opens the invite form only after a negotiation row has been chosen.
		if ("negotiateinvite".equals(evt.getTabKey())) {
			String onlineBustalkId = this.getPageCache().get("selectNegotiateId");
			if (onlineBustalkId != null) {
				Object supplierId = this.getModel().getDataEntity().getDynamicObject("supplier").getPkValue();
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId(getAppId() + "_negotiate_invite");
				showParameter.setCustomParam("onlieBustalkId", Long.valueOf(onlineBustalkId));
				showParameter.setCustomParam("supplierId", Long.valueOf(supplierId.toString()));
				showParameter.getOpenStyle().setShowType(ShowType.InContainer);
				showParameter.getOpenStyle().setTargetKey(evt.getTabKey());
				showParameter.setStatus(OperationStatus.VIEW);
				this.getView().showForm(showParameter);
			}
		}

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Clears the changed flag before closing.
		super.beforeClosed(e);
		// 关闭数据提示
		this.getModel().setDataChanged(false);

	}

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    super.beforeDoOperation(args);
    FormOperate operate = (FormOperate) args.getSource();
    String operateKey = operate.getOperateKey();
    DynamicObject myTenderBidProject = this.getModel().getDataEntity(true).getDynamicObject("bidproject");
    // 供应商
    long currentSupp = Long.parseLong(this.getModel().getDataEntity().
        getDynamicObject("supplier").getPkValue().toString());
    // 定标
    DynamicObject bidDecision = BusinessDataServiceHelper.loadSingle(
        FormTypeConstants.getFormConstant("decision", this.getClass()),
        "bidsection.issendwinnotice,bidsection.isconfirmbid,bidsection.sectionname,supplierentry,isrecommended , supplier,suppisconfirmbid",
        new QFilter[] {new QFilter("bidproject.id", "=", myTenderBidProject.getPkValue()),
            new QFilter("billstatus", "!=", "XX")});
    // Counts sections awaiting this supplier's confirmation; flags reset per section here.
    if (operateKey.equals("confirmbidinformation")) {
      int count = 0;
      List<String> sectionnames = new ArrayList<String>();
      DynamicObject tenInfo = this.getModel().getDataEntity();
      DynamicObjectCollection bidSections = bidDecision.getDynamicObjectCollection("bidsection");
      for (DynamicObject bidSection : bidSections) {
        boolean isWinBid = false;
        // 是否下达中标通知书
        boolean issendwinnotice = bidSection.getBoolean("issendwinnotice");
        // 供应商是否尚未确认中标
        boolean isSuppConfirmBid = false;
        DynamicObjectCollection supplierentry = bidSection.getDynamicObjectCollection("supplierentry");
        // 判断该供应商是否中标
        for (DynamicObject supplier : supplierentry) {
          if (supplier.getBoolean("isrecommended")) {
            long bidSupp = Long.parseLong(supplier.getDynamicObject("supplier").getPkValue().toString());
            if (bidSupp == currentSupp) {
              isWinBid = true;
              String isConfirm = supplier.getString("suppisconfirmbid");
              if (isConfirm == null || "".equals(isConfirm)) {
                isSuppConfirmBid = true;
              }
            }
          }
        }
        if (issendwinnotice && isWinBid && isSuppConfirmBid) {
          sectionnames.add(bidSection.getString("sectionname"));
          count++;
        }
      }
      DynamicObject supplier = tenInfo.getDynamicObject("supplier");
      Long supplierId = Long.valueOf(supplier.getPkValue().toString());
      String tenUnit = supplier.getString("name");
      // 联系人
      String userId = RequestContext.get().getUserId();
      // Contact data comes from the current user's business partner record.
      QFilter userFilter = new QFilter("user", QCP.equals, Long.parseLong(userId));
      DynamicObject suppUser = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser",
          "user, name ,phone", new QFilter[] {userFilter});
      String username = null;
      String phone = null;
      if (suppUser != null) {
        username = suppUser.getDynamicObject("user").getString("name");
        phone = suppUser.getDynamicObject("user").getString("phone");
      }
      String bidprojectId = tenInfo.getString("bidproject.billno");
      // Several sections open a chooser; its callback opens confirm_bid.
      if (count > 1) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(TenFormTypeConstants.getFormConstant("choose_section", this.getClass()));
        parameter.setCustomParam("sectionnames", sectionnames);
        OpenStyle openStyle = parameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.VIEW);
        CloseCallBack callBack = new CloseCallBack(this, "ten_choose_section");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
      } else if (count < 1) {
        // No qualifying section hides the button.
        this.getView().setVisible(false, "confirmbidinformation");
        return;
      } else {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(TenFormTypeConstants.getFormConstant("confirm_bid", this.getClass()));
        parameter.setCustomParam("linkman", username);
        parameter.setCustomParam("tenUnit", tenUnit);
        parameter.setCustomParam("linkPhone", phone);
        parameter.setCustomParam("sectionName",sectionnames.get(0));
        parameter.setCustomParam("bidprojectId", bidprojectId);
        parameter.setCustomParam("supplierId", supplierId);
        OpenStyle openStyle = parameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        CloseCallBack callBack = new CloseCallBack(this, "ten_confirm_bid");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
      }
    }
    if (operateKey.equals("btn_batch_download")) {

      // Batch download repeats checkHasPayed's rules, cancelling when blocked.
      DynamicObject myTender = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(),
          TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "tenderer,bidproject,tenderstatus");
      String tenderStatus = myTender.getString("tenderstatus");
      if (MyTenderStatus.UNTENDERED.getValue().equals(tenderStatus)) {
        this.getView().showTipNotification(
            ResManager.loadKDString("该投标单已做弃标，无法下载标书。", "MyTenderEditPlugin_25", "scm-ten-formplugin"));
        args.setCancel(true);
        return;
      }
      DynamicObject bidProject = (DynamicObject) myTender.get("bidproject");
      bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "chargingstage");
      List<Object> supplierIds = new ArrayList<Object>();
      // 缴费单为 rebm_pay_list 时按当前用户取 RESM 供应商
      if ("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list", this.getClass()))) {
        supplierIds = SupplierUtil.getRESMSupplierByUserPkArray();
      } else {
        supplierIds = SupplierUtil.getSupplierPkArray();
      }
      DynamicObject[] tempBidPayArray = BusinessDataServiceHelper.load(
          FormTypeConstants.getFormConstant("pay_list", this.getClass()),
          "id,status,realsum,type,modifytime,paytime,sectionname",
          new QFilter[] {new QFilter("bidproject.id", QCP.equals, bidProject.getLong("id")),
              new QFilter("supplier.id", QCP.in, supplierIds)});
      List<String> sectionNameList = CommonUtil.getUnderTenderSectionList(bidProject.getPkValue(), supplierIds);
      if (tempBidPayArray != null && tempBidPayArray.length > 0) {
        List<DynamicObject> tempBidPayList = new ArrayList<DynamicObject>();
        for (DynamicObject tempBidPay : tempBidPayArray) {
          String type = tempBidPay.getString("type");
          if ("1".equals(type)) {
            String sectionName = tempBidPay.getString("sectionname");
            if (StringUtils.isEmpty(sectionName)) {
              sectionName = ResManager.loadKDString("标段一", "MyTenderEditPlugin_14", "scm-ten-formplugin");
            }
            if (CollectionUtils.isEmpty(sectionNameList) || !sectionNameList.contains(sectionName)) {
              tempBidPayList.add(tempBidPay);
            }
          } else {
            tempBidPayList.add(tempBidPay);
          }
        }
        if (tempBidPayList != null && tempBidPayList.size() > 0) {
          DynamicObject[] bidPayList = new DynamicObject[tempBidPayList.size()];
          bidPayList = tempBidPayList.toArray(bidPayList);
          List<DynamicObject> tenderFee = new ArrayList<DynamicObject>();
          List<DynamicObject> margins = new ArrayList<DynamicObject>();
          for (int i = 0; i < bidPayList.length; i++) {
            String type = bidPayList[i].getString("type");
            if ("0".equals(type)) {
              tenderFee.add(bidPayList[i]);
            } else if ("1".equals(type)) {
              margins.add(bidPayList[i]);
            }
          }
          Boolean key = true;
          String str = "";
          if (tenderFee.size() > 0 && margins.size() == 0) {
            DynamicObject type0 = tenderFee.get(0);
            if (null != type0 && ("0".equals(type0.getString("status")) || "4".equals(type0.getString("status")))) {
              str = ResManager.loadKDString("请先缴纳标书费。", "MyTenderEditPlugin_15", "scm-ten-formplugin");
            } else if (null != type0 && "1".equals(type0.getString("status"))) {
              str = ResManager.loadKDString("采购方未确认标书费，请联系确认。", "MyTenderEditPlugin_16", "scm-ten-formplugin");
            } else {
              key = false;
            }

          } else if (tenderFee.size() == 0 && margins.size() > 0) {
            String chargeStatge = bidProject.getString("chargingstage");
            boolean chargeFlag = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
            key = false;
            str = "";
            if (chargeFlag) {
              for (DynamicObject margin : margins) {
                // Null margins are skipped.
                if (margin == null) {
                  continue;
                }
                String status = margin.getString("status");
                if ("0".equals(status) || "4".equals(status)) {
                  key = true;
                  str = ResManager.loadKDString("请缴纳投标保证金。", "MyTenderEditPlugin_17", "scm-ten-formplugin");
                } else if ("1".equals(status)) {
                  str = ResManager.loadKDString("采购方未确认投标保证金，请联系确认。", "MyTenderEditPlugin_18", "scm-ten-formplugin");
                  key = true;
                } else {
                  key = false;
                }
              }
            }
          } else if (tenderFee.size() > 0 && margins.size() > 0) {
            DynamicObject type0 = tenderFee.get(0);
            if (null != type0 && ("0".equals(type0.getString("status")) || "4".equals(type0.getString("status")))) {
              str = ResManager.loadKDString("请先缴纳标书费。", "MyTenderEditPlugin_15", "scm-ten-formplugin");
            } else if (null != type0 && "1".equals(type0.getString("status"))) {
              str = ResManager.loadKDString("采购方未确认标书费，请联系确认。", "MyTenderEditPlugin_16", "scm-ten-formplugin");

              String chargeStatge = bidProject.getString("chargingstage");
              boolean chargeFlag = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
              key = false;
              if (chargeFlag) {
                for (DynamicObject margin : margins) {
                  if ("0".equals(margin.getString("status")) || "4".equals(margin.getString("status"))) {
                    key = true;
                    str = ResManager.loadKDString("采购方未确认标书费和未缴纳投标保证金，请联系确认。", "MyTenderEditPlugin_19",
                        "scm-ten-formplugin");
                  } else if ("1".equals(margin.getString("status"))) {
                    str = ResManager.loadKDString("采购方未确认标书费和投标保证金，请联系确认。", "MyTenderEditPlugin_20",
                        "scm-ten-formplugin");
                    key = true;
                  } else {
                    key = false;
                  }
                }
              }
            } else {
              str = "";
              key = false;
              for (DynamicObject margin : margins) {
                if ("0".equals(margin.getString("status")) || "4".equals(margin.getString("status"))) {
                  String chargeStatge = bidProject.getString("chargingstage");
                  key = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
                  str = key ? ResManager.loadKDString("请缴纳投标保证金。", "MyTenderEditPlugin_17", "scm-ten-formplugin") : "";
                } else if ("2".equals(type0.getString("status")) && "1".equals(margin.getString("status"))) {
                  String chargeStatge = bidProject.getString("chargingstage");
                  key = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
                  str = key ? ResManager.loadKDString("采购方未确认投标保证金，请联系确认。", "MyTenderEditPlugin_18",
                      "scm-ten-formplugin") : "";
                }
              }
            }
          } else if (tenderFee.size() == 0 && margins.size() == 0) {
            key = false;
          }
          if (key || !StringUtils.isEmpty(str)) {

            this.getView().showTipNotification(str);
            args.setCancel(true);
            return;
          }
        }
      }

      // Passing checks downloads files via handlerBidFile(true).
      handlerBidFile(true);

    } else if (operateKey.equals("btn_tender")) {
      // Tendering rechecks status and, for backproject charging, payments.
      DynamicObject myTender = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(),
          TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "tenderer,bidproject,tenderstatus");
      String tenderStatus = myTender.getString("tenderstatus");
      if (MyTenderStatus.UNTENDERED.getValue().equals(tenderStatus)) {
        this.getView().showTipNotification(
            ResManager.loadKDString("该投标单已做弃标，无法下载标书。", "MyTenderEditPlugin_25", "scm-ten-formplugin"));
        args.setCancel(true);
        return;
      }
      DynamicObject bidProject = (DynamicObject) myTender.get("bidproject");
      // 项目收费阶段
      String chargeStatge = bidProject.getString("chargingstage");
      boolean chargeFlag = ChargeStagePdUtil.statgeIsCharge("backproject", chargeStatge);
      if (chargeFlag) {
        List<Object> supplierIds = new ArrayList<Object>();
        // 缴费单为 rebm_pay_list 时按当前用户取 RESM 供应商
        if ("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list", this.getClass()))) {
          supplierIds = SupplierUtil.getRESMSupplierByUserPkArray();
        } else {
          supplierIds = SupplierUtil.getSupplierPkArray();
        }
        List<String> sectionNameList = CommonUtil.getUnderTenderSectionList(bidProject.getPkValue(), supplierIds);
        DynamicObject[] tempBidPayArray = BusinessDataServiceHelper.load(
            FormTypeConstants.getFormConstant("pay_list", this.getClass()),
            "id,status,realsum,type,modifytime,paytime,sectionname",
            new QFilter[] {new QFilter("bidproject.id", QCP.equals, bidProject.getPkValue()),
                new QFilter("supplier.id", QCP.in, supplierIds)});
        if (tempBidPayArray != null && tempBidPayArray.length > 0) {
          List<DynamicObject> tempBidPayList = new ArrayList<DynamicObject>();
          for (DynamicObject tempBidPay : tempBidPayArray) {
            String type = tempBidPay.getString("type");
            if ("1".equals(type)) {
              String sectionName = tempBidPay.getString("sectionname");
              if (StringUtils.isEmpty(sectionName)) {
                sectionName = ResManager.loadKDString("标段一", "MyTenderEditPlugin_14", "scm-ten-formplugin");
              }
              if (CollectionUtils.isEmpty(sectionNameList) || !sectionNameList.contains(sectionName)) {
                tempBidPayList.add(tempBidPay);
              }
            } else {
              tempBidPayList.add(tempBidPay);
            }
          }
          if (tempBidPayList != null && tempBidPayList.size() > 0) {
            DynamicObject[] bidPayList = new DynamicObject[tempBidPayList.size()];
            bidPayList = tempBidPayList.toArray(bidPayList);
            // isCanCharge returns "true" or a message.
            String canCharge = ChargeStagePdUtil.isCanCharge(bidPayList);
            if (!StringUtils.equals("true", canCharge)) {
              args.setCancel(true);
              this.getView().showTipNotification(canCharge);
              return;
            }
          }
        }
      }
      itemClickBtnTender();
    } else if (operateKey.equals("btn_online_answer")) {
      itemClickBtnOnlineQuestion(args);
    } else if (operateKey.equals("refresh")) {
      // Refresh first updates statuses through the service.
      DynamicObject supplier = this.getModel().getDataEntity().getDynamicObject("supplier");
      String appId = this.getModel().getDataEntityType().getAppId();
      new MyTenderServiceImpl().refreshMyTenderBiddingStatus(supplier.getPkValue(), appId);
    } else if (operateKey.equals("unsubmit")) {
      // 判断该组织参数是否允许撤标
      DynamicObject myTender = this.getModel().getDataEntity(true);
      // Organization comes from the main org property, else org.
      MainEntityType mainEntryType = this.getModel().getDataEntityType();
      String mainOrg = mainEntryType.getMainOrg();
      long orgId = 0;
      if (mainOrg != null) {
        orgId = myTender.getDynamicObject(mainOrg).getLong("id");
      } else {
        orgId = myTender.getDynamicObject("org").getLong("id");
      }
      Boolean isallowrevoke = RevokeBidUtil.getSystemParameter(getFromAppId(), orgId, "revoke");
      if (!isallowrevoke) {
        this.getView().showTipNotification(ResManager.loadKDString("当前组织不允许撤标。", "MyTenderEditPlugin_51", "scm-ten-formplugin"));
        args.setCancel(true);
        return;
      }

      DynamicObject bidproject = (DynamicObject)myTender.get("bidproject");
      // Status is re-read from storage.
      DynamicObject myTenderNow = BusinessDataServiceHelper.loadSingle(myTender.getPkValue(),
          TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "tenderstatus, backbidtype");
      // 当前状态是否为已投标
      if (!myTenderNow.getString("tenderstatus").equals(MyTenderStatus.TENDERED.getValue())) {
        setCancelAndShowTip(
            ResManager.loadKDString("仅允许对当前状态为已投标的数据进行撤标操作。", "MyTenderEditPlugin_27", "scm-ten-formplugin"), args);
        return;
      }

      // 截标时间判断
      Date backDeadLineDate = CommonUtil.getBackDeadLineDate(myTenderNow.getString("backbidtype"), bidproject.getPkValue());
      // Past the deadline blocks withdrawal.
      if (backDeadLineDate != null) {
        long nowTime = new Date().getTime();
        long dateTime = backDeadLineDate.getTime();
        if (nowTime > dateTime) {
          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String str = dateFormat.format(backDeadLineDate.getTime());
          setCancelAndShowTip(String
                  .format(ResManager.loadKDString("已到“截标时间%s”，不允许撤标。",  "MyTenderEditPlugin_28", "scm-ten-formplugin"), str),
              args);
          return;
        }
      }

      // 开标状态判断
      if (!CommonUtil.checkBidOpenStatus(bidproject, myTenderNow)) {
        setCancelAndShowTip(
            ResManager.loadKDString("存在进行中或已完成的开标业务，无法进行撤标操作。", "MyTenderEditPlugin_48", "scm-ten-formplugin"), args);
        return;
      }

      Object pk = this.getModel().getDataEntity(true).getPkValue();// 投标单id
      // Needs a non-INVALIDXX online bid.
      DynamicObject onlineBid = BusinessDataServiceHelper.loadSingle(
          TenFormTypeConstants.getFormConstant("online_bid", this.getClass()),
          "id,bidpublishid,sectionentry,fromrebackflag",
          new QFilter[] {new QFilter("mytender", QCP.equals, pk),
              new QFilter("billstatus", QCP.not_equals, BillStatusEnum.INVALIDXX.getVal())});
      if (onlineBid == null) {
        this.getView().showTipNotification(ResManager.loadKDString("不存在在线投标单，不允许撤标。", "MyTenderEditPlugin_54", "scm-ten-formplugin" ));
        args.setCancel(true);
        return;
      }
      // Any section with fromrebackflag skips the republish checks.
      boolean fromReBackFlag = false;
      DynamicObjectCollection sectionEntryCol = onlineBid.getDynamicObjectCollection("sectionentry");
      for (DynamicObject sectionEntry : sectionEntryCol) {
        if (sectionEntry.getBoolean("fromrebackflag")) {
          fromReBackFlag = true;
          break;
        }
      }

      if (!fromReBackFlag) {// 重启自动发标的投标单撤标时不需要判断是否再次发标
        // 重新发标 重启了公告或者邀请函则不允许撤标
        String bidAppId = getBidAppId();
        DynamicObject[] bidPublishArray = BusinessDataServiceHelper.load(bidAppId + "_bidpublish",
            "id", new QFilter[] {new QFilter("bidproject", QCP.equals, bidproject.getPkValue()),
                new QFilter("billstatus", QCP.not_in, new String[] {"X"})});
        // More than one non-X publish blocks.
        if (bidPublishArray != null && bidPublishArray.length > 1) {
          this.getView().showTipNotification(ResManager.loadKDString("当前招标项将进行重新发标，暂不允许撤标。", "MyTenderEditPlugin_53",
              "scm-ten-formplugin"));
          args.setCancel(true);
          return;
        }
        DynamicObject[] supplierInvitationArray = BusinessDataServiceHelper.load(
            bidAppId + "_supplierinvitation", "id",
            new QFilter[] {new QFilter("bidproject", QCP.equals, bidproject.getPkValue()),
                new QFilter("billstatus", QCP.not_in, new String[] {"XX"})});
        if (supplierInvitationArray != null && supplierInvitationArray.length > 1) {
          this.getView().showTipNotification(ResManager.loadKDString("当前招标项将进行重新发标，暂不允许撤标。", "MyTenderEditPlugin_53",
              "scm-ten-formplugin"));
          args.setCancel(true);
          return;
        }
        // 再次发标后，不允许撤标
        Object tenderSupplierID = myTender.getDynamicObject("supplier").getPkValue();// 供应商
        Object bidpublishid = onlineBid.get("bidpublishid");// 招标公告id
        DynamicObject bidpublish = BusinessDataServiceHelper.loadSingle(bidpublishid,
            FormTypeConstants.getFormConstant("bidpublish", this.getClass()));
        if (BillStatusEnum.INVALID.getVal().equals(bidpublish.get("billstatus"))// 已作废
            || BillStatusEnum.ADJUSTING.getVal().equals(bidpublish.get("billstatus"))) {// 变更中 时不允许撤标
          this.getView()
              .showTipNotification(
                  ResManager.loadKDString("再次发标后，不允许撤标。", "MyTenderEditPlugin_34", "scm-ten-formplugin"));
          args.setCancel(true);
          return;
        }
        DynamicObjectCollection publishSectionColl = bidpublish.getDynamicObjectCollection("bidsection");
        // Withdrawal needs this supplier not marked UNNEEDBID in some section.
        boolean isRetender = false;// 是否再次发标
        for (int i = 0; i < publishSectionColl.size(); i++) {
          DynamicObject publishSection = publishSectionColl.get(i);
          DynamicObjectCollection supplierEntryColl = publishSection.getDynamicObjectCollection("supplierentry");
          for (DynamicObject supplierEntry : supplierEntryColl) {
            Long supplierID = supplierEntry.getDynamicObject("supplier").getLong("id");
            String tenderstrategy = supplierEntry.getString("tenderstrategy");
            if (tenderSupplierID.equals(supplierID) && !"UNNEEDBID".equals(tenderstrategy)) {// 当前供应商被选择投标
              isRetender = true;
            }
          }
        }
        // 校验再次发标的满足条件时不允许撤标
        if (!isRetender) {
          this.setCancelAndShowTip(
              ResManager.loadKDString("再次发标后，不允许撤标。", "MyTenderEditPlugin_34", "scm-ten-formplugin"), args);
          return;
        }
      }

      // 打开撤标确认框
      ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("unsubmitMessage", this);
      // The real revoke happens in confirmCallBack; the operation is always cancelled here.
      String confirmTip = ResManager.loadKDString("请确认是否撤标？", "MyTenderEditPlugin_36", "scm-ten-formplugin");
      this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
      args.setCancel(true);
    } else if (StringUtils.equals(operateKey, "btn_clarify")) {// 查看澄清记录
      // 判断待澄清业务
      DynamicObject myTender = this.getModel().getDataEntity(true);
      DynamicObject bidproject = myTender.getDynamicObject("bidproject");
      Object bidprojectId = bidproject.getPkValue();
      Object supplierId = myTender.getDynamicObject("supplier").getPkValue();
      // 获取最新待澄清业务
      DynamicObject clarifyQest = questionClarifyService.getUnclarifiedData(bidprojectId, supplierId);
      // Without a pending clarification nothing opens.
      if (clarifyQest == null) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("不存在有效的待澄清业务，不允许澄清。", "MyTenderEditPlugin_37", "scm-ten-formplugin"));
        return;
      }
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setCustomParam("supplierId", supplierId);
      showParameter.setCustomParam("bidprojectId", bidprojectId);
      showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      // Opens the app's questionclarify_show form.
      showParameter.setFormId(this.getModel().getDataEntityType().getAppId() + "_questionclarify_show");
      this.getView().showForm(showParameter);
    }else if (StringUtils.equals(operateKey, "negotiate")) {//从投标单中进入在线谈判
      
      DynamicObject myTender = this.getModel().getDataEntity();
      DynamicObject org = myTender.getDynamicObject("org");
      Long mainOrgId = (Long) org.getPkValue();
      // Permission is checked only for ten.
      String appId = this.getView().getFormShowParameter().getServiceAppId();
      if (StringUtils.equals("ten", appId)) {
          // 验证操作权限
          boolean hasPermission = PermissionUtils.checkPermission("SWTP007", mainOrgId, appId, "ten_mytender");
          if (!hasPermission) {
              this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "MyTenderEditPlugin_38", "scm-ten-formplugin"));
              args.setCancel(true);
              return;
          }
      }
      
      // A negotiation row must have been chosen.
      String selectNegotiateId = this.getPageCache().get("selectNegotiateId");
      if(StringUtils.isBlank(selectNegotiateId)) {
          return;
      }
      
      //获取所选谈判单据
      DynamicObject onlieBustalk = getOnlieBustalkById(selectNegotiateId);
      
      String billstatus = onlieBustalk.getString("billstatus");
      // Status A blocks once offerstoptime has passed.
      if (billstatus.equals("A")) {//根据单据状态判断是否报价截至
          // 获取当前交流单据的报价截止时间
          Date offerstoptime = onlieBustalk.getDate("offerstoptime");
          if((offerstoptime.getTime() - new Date().getTime()) < 0) {
              this.getView().showTipNotification(
                        ResManager.loadKDString("已过报价截止时间，不允许商务谈判。", "MyTenderEditPlugin_39", "scm-ten-formplugin"));
                  args.setCancel(true);
                  return;
          }
      }
      
      BillShowParameter showParameter = new BillShowParameter();
      showParameter.setPkId(Long.valueOf(selectNegotiateId));
      showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      showParameter.setCustomParam("negotiatetabpage","false");
      showParameter.setCustomParam("onlieBustalkId", Long.valueOf(selectNegotiateId));
      showParameter.setFormId(
              TenFormTypeConstants.getFormConstant("onlie_bustalk", this.getClass()));
      this.getView().showForm(showParameter);
    }

    // Pay needs status 0 rows; afterDoOperation opens the pay form.
    if ("pay".equals(operateKey)) {// 供应商缴费校验
      DynamicObject dataEntity = this.getModel().getDataEntity(true);
      DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
      Long currentSupplierID = dataEntity.getDynamicObject("supplier").getLong("id");
      DynamicObject[] bidPayList = BusinessDataServiceHelper.load(
          FormTypeConstants.getFormConstant("pay_list", this.getClass()),
          "id,status,sectionname,suresum,realsum,paytime,explain,reason",
          new QFilter[] {new QFilter("bidproject.id", QCP.equals, bidProject.getLong("id")),
              new QFilter("supplier.id", QCP.equals, currentSupplierID), new QFilter("status", QCP.equals, "0")});
      if (null == bidPayList || bidPayList.length == 0) {
        setCancelAndShowTip(ResManager.loadKDString("暂时没有未缴费的信息。", "MyTenderEditPlugin_40", "scm-ten-formplugin"), args);
        args.setCancel(true);
      }
    }

    // Untender needs PRETENDERED, an opening stage and an open deadline.
    if (StringUtils.equals(operateKey, "untender")) {// 投标单弃标操作
      DynamicObject myTender = this.getModel().getDataEntity();
      Object tenderStatus = myTender.get("tenderstatus");
      if (!MyTenderStatus.PRETENDERED.getValue().equals(tenderStatus)) {// 当前状态是否为待投标
        this.getView().showTipNotification(ResManager.loadKDString("仅支持待投标的数据进行弃标。", "MyTenderEditPlugin_55", "scm-ten-formplugin"));
        args.setCancel(true);
        return;
      }

      DynamicObject bidProject = myTender.getDynamicObject("bidproject");
      DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
          FormTypeConstants.getFormConstant("project", this.getClass()),
          "bidopentype,bidopendeadline,bidpublish,bidopen");
      Boolean bidPublish = project.getBoolean("bidpublish");
      Boolean bidOpen = project.getBoolean("bidopen");
      // 判断是否包含开标环节
      if (bidPublish && !bidOpen) {
        this.getView().showTipNotification(ResManager.loadKDString("该招标不含有开标环节，不支持弃标。", "MyTenderEditPlugin_42", "scm-ten-formplugin"));
        args.setCancel(true);
        return;
      }

      Boolean isDeadline = true;
      String backBidType = myTender.getString("backbidtype");
      Date backDeadLineDate = CommonUtil.getBackDeadLineDate(backBidType, bidProject.getPkValue());
      if (backDeadLineDate != null) {
        // 判断当前时间是否小于等于投标时间，小于等于数据才可以弃标
        Date date = new Date();
        int compareTo = date.compareTo(backDeadLineDate);
        if (compareTo > 0) {// 当前时间大于投标时间，弃标时间已经截至
          isDeadline = false;
        }
        if (!isDeadline) {
          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String str = dateFormat.format(backDeadLineDate.getTime());
          this.getView().showTipNotification(
              String.format(ResManager.loadKDString("投标时间“%s”已经截止不能进行弃标。", "MyTenderEditPlugin_56", "scm-ten-formplugin"), str));
          args.setCancel(true);
          return;
        }
      }

      Object supplierId = myTender.getDynamicObject("supplier").getPkValue();
      // 弹出弃标所需信息填报界面
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setCustomParam("supplierId", supplierId);
      showParameter.setCustomParam("bidProjectId", bidProject.getPkValue());
      showParameter.setCustomParam("myTenderId", myTender.getPkValue());
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      // Opens the app's untender_confirm dialog.
      showParameter.setFormId(this.getAppId() + "_untender_confirm");
      this.getView().showForm(showParameter);
    }
  }

    public String getBidAppId() { // 根据服务Id，获取服务标识（resp:rebm，其他:bid）
        String bidAppId = "bid";
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // resp maps to rebm, otherwise bid.
        if ("resp".equals(formShowParameter.getServiceAppId())) {
            bidAppId = "rebm";
        }
        return bidAppId;
    }

    /**
     * 取消操作并提示
     */
    public void setCancelAndShowTip(String showTip, BeforeDoOperationEventArgs args) {
        getView().showTipNotification(showTip);
        args.setCancel(true);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Pay opens resp_pay or ten_pay modally.
        if ("pay".equals(operateKey)) { // 弹出缴费界面
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if ("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list", this.getClass()))) {
                showParameter.setFormId("resp_pay");
            } else {
                showParameter.setFormId("ten_pay");
            }
            DynamicObject dataEntity = this.getModel().getDataEntity(true); // 获取表头对象
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject"); // 获取项目基础资料
            showParameter.setCustomParam("bidProjectID", bidProject.getLong("id")); // 向账单页面传递项目id
            CloseCallBack callBack = new CloseCallBack(this, "bid_pay_file"); // 关闭后回到当前表单处理
            showParameter.setCloseCallBack(callBack);
            // 显示缴费账单表单
            getView().showForm(showParameter);
        } else if ("viewhistory".equals(operateKey)) { // 投标历史
            Object bidProjectId = ((DynamicObject) this.getModel().getValue("bidproject")).getPkValue(); // 得到项目标识
            Object supplier = ((DynamicObject) this.getModel().getValue("supplier")).getPkValue();  // 得到供应商标识
            // 判断该记录是否有历史投标业务数据
            if (BidHistoryUtil.haveTenderHistory("ten", bidProjectId, supplier)) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // Package segment three, e.g. kd.scm.ten... gives ten.
                String appId = this.getClass().getPackage().getName().split("\\.")[2]; // rebm 或 ten
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCustomParam("bidProjectId", bidProjectId); // 得到项目标识
                listShowParameter.setCustomParam("viewhistory", "viewhistory"); // 参数：显示历史
                listShowParameter.setCustomParam("myTenderId", dataEntity.getPkValue()); // 当前表头(ten_mytender或rebm_mytender)的 id
                listShowParameter.setCustomParam("supplier", supplier); // 得到供应商标识
                listShowParameter.setMultiSelect(false); // 单选
                listShowParameter.setHasRight(true);
                listShowParameter.setCaption(ResManager.loadKDString("投标历史列表", "MyTenderEditPlugin_57", "scm-ten-formplugin", new Object[0]));
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 在标签显示
                listShowParameter.setBillFormId(appId + "_online_bid"); // 投标单（ten_online_bid或rebm_online_bid）
                CloseCallBack callBack = new CloseCallBack(this, "viewhistory"); // 关闭回调
                listShowParameter.setCloseCallBack(callBack);
                getView().showForm(listShowParameter); // 显示投标历史列表
            } else {
                getView().showTipNotification(ResManager.loadKDString("您当前选择的记录未发生历史投标业务。", "MyTenderEditPlugin_44", "scm-ten-formplugin", new Object[0]));
            }
        } else if ("btn_batch_download".equals(operateKey)) { // 若是下载所有的标书文件，刷新并调用“标书文件”控件点击事件
            // Rebuilds the file panel through click.
            this.getView().updateView(); // 刷新页面控件
            Button button = new Button(); // 创建新的按钮控件，用来返回点击的值
            button.setKey("button_bid_file"); // 标书文件控件Key值
            EventObject e = new EventObject(button);  // 创建新的点击事件，将新控件传递进去
            this.click(e); // 触发标书文件点击处理
        }
    }

    /**
     * 弹框关闭回调
     * @param closedCallBackEvent 事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId(); // 获取关闭回调标识
        if ("bid_pay_file".equals(actionId) && closedCallBackEvent.getReturnData() != null) { // 缴费界面有返回数据时
            this.getView().showSuccessNotification(ResManager.loadKDString("缴费成功。", "MyTenderEditPlugin_45", "scm-ten-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh"); // 刷新
        }

        // 读取缓存的点击控件Key值
        String cache_clickItemKey = this.getPageCache().get(CACHE_CLICKITEMKEY);
        if (cache_clickItemKey != null && "button_bid_file".equals(cache_clickItemKey)) {
            ((Button) this.getView().getControl("button_bid_file")).click(); // 点击标书文件按钮控件
        }

        String userId = RequestContext.get().getUserId(); // 获取当前人员id
        // 人员Id过滤条件
        QFilter userFilter = new QFilter("user", "=", Long.parseLong(userId));
        DynamicObject suppUser = BusinessDataServiceHelper.loadSingle( // 加载供应商人员
                                "bos_bizpartneruser",
                                "user , name , phone",
                                new QFilter[]{userFilter});

        String username = ""; // 联系人姓名
        String phone = "";  // 联系人电话
        // 姓名、电话赋值
        if (suppUser != null) {
            username = suppUser.getDynamicObject("user").getString("name");
            phone = suppUser.getDynamicObject("user").getString("phone");
        }

        DynamicObject tenInfo = this.getModel().getDataEntity();

        tenInfo.getString("bidproject.name");
        String bidprojectId = tenInfo.getString("bidproject.billno");
        DynamicObject supplier = tenInfo.getDynamicObject("supplier");

        Long supplierId =  Long.valueOf(supplier.getPkValue().toString());
        String tenUnit = supplier.getString("name"); // 投标单位值

        // The chosen section opens confirm_bid.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "ten_choose_section")) { // 选择标段界面的关闭回调
            Object returnData = closedCallBackEvent.getReturnData(); // 选择标段界面返回的数据
            if (returnData == null) { // 返回数据为空时，停止操作
                return;
            }
            String sectionName = returnData.toString(); // 选择的标段名称
            // 确认页面
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(TenFormTypeConstants.getFormConstant("confirm_bid", this.getClass()));
            parameter.setCustomParam("linkman", username); // 联系人
            parameter.setCustomParam("tenUnit", tenUnit); // 投标单位
            parameter.setCustomParam("linkPhone", phone); // 联系人电话
            parameter.setCustomParam("bidprojectId", bidprojectId); // 项目编码
            parameter.setCustomParam("sectionName", sectionName); // 标段名称
            parameter.setCustomParam("supplierId", supplierId); // 供应商ID
            OpenStyle openStyle = parameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            parameter.setStatus(OperationStatus.EDIT);
            CloseCallBack callBack = new CloseCallBack(this, "ten_confirm_bid"); // 回调标识值 “ten_confirm_bid”
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Yes revokes the online bid, refreshes and greys tender info.
        if ("unsubmitMessage".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            DynamicObject myTender = getModel().getDataEntity(true); // 获取当前投标单对象
            DynamicObject onlineBidTemp = BusinessDataServiceHelper.loadSingle(
                    TenFormTypeConstants.getFormConstant("online_bid", this.getClass()),
                    "id",
                    new QFilter[]{new QFilter("mytender", "=", myTender.getPkValue()),
                            // 排除无效状态的在线投标单
                            new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())}); // 得到投标单对象

            if (onlineBidTemp != null) {
                DynamicObject onlineBidEntity = BusinessDataServiceHelper.loadSingle(
                        onlineBidTemp.getPkValue(), TenFormTypeConstants.getFormConstant("online_bid", this.getClass())); // 获取投标单对象数据包
                BidRevokeUtil.revokeBid(onlineBidEntity); // 投标撤销
                this.getView().showSuccessNotification(ResManager.loadKDString("撤标成功。", "MyTenderEditPlugin_46", "scm-ten-formplugin", new Object[0])); // 撤标成功
                this.getView().invokeOperation("refresh"); // 刷新页面
                this.getView().setEnable(Boolean.FALSE, new String[]{"button_tender_info"});
            }
        }
    }

    /**
     * 发送消息
     */
    public void sendMessage(DynamicObject bidproject, DynamicObject supplier, DynamicObject bidopen, Object id) {
        Object openId = bidopen.get("id");
        bidproject.getString("name");

        HashMap<String, Object> msgParam = new HashMap<String, Object>();
        msgParam.put("pkId", openId);
        msgParam.put("id", id);
        msgParam.put("title", null);
        msgParam.put("content", null);

        if ("ten".equals(this.getAppId())) {
            msgParam.put("appId", "bid");
            msgParam.put("formId", "bid_bidopen");
            msgParam.put("msgentity", "ten_mytender");
            msgParam.put("tplScene", "ten_mytender_withdraw");
        }
        else {
            msgParam.put("appId", "rebm");
            msgParam.put("formId", "rebm_bidopen");
            msgParam.put("msgentity", "resp_mytender");
            msgParam.put("tplScene", "resp_mytender_withdraw");
        }


        msgParam.put("urlParams", Arrays.asList("formId", "pkId")); // 链接参数
        msgParam.put("operation", "unsubmit");
        List<Long> receiveUserIds = new ArrayList<>();

        HashSet<DynamicObject> memberSet = new HashSet<>(); // 消息接收人

        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(),
                                        FormTypeConstants.getFormConstant("project", this.getClass())); // 获取项目数据包
        DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity"); // 获取项目成员分录
        for (DynamicObject member : memberColl) { // 循环遍历成员分录
            // Receivers are members with codes 06, 11 or 12, or directors.
            String[] values = member.getString("respbusiness").split(","); // 获取成员负责业务
            if (values != null && values.length > 0) { // 负责业务为06、11、12的成员
                for (int i = 0; i < values.length; i++) {
                    if ("06".equals(values[i]) || "11".equals(values[i]) || "12".equals(values[i])) {
                        memberSet.add(member.getDynamicObject("user"));
                    }
                }
            }
            if (member.getBoolean("isdirector")) { // 负责人
                memberSet.add(member.getDynamicObject("user"));
            }
        }
        if (!memberSet.isEmpty()) {
            for (DynamicObject set : memberSet) {
                receiveUserIds.add(set.getLong("id"));
            }
        }

        // 发送消息
        String notifyType;
        // Picks the withdraw notify type per app.
        if ("bid".equals(this.getAppId())) {
            notifyType = MessageChannelUtil.getNotifyType("ten_bidding_withdraw", "ten_bidding");
        }
        else {
            notifyType = MessageChannelUtil.getNotifyType("resp_bidding_withdraw", "resp_online_bid");
        }
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
    }

    /**
     * 按标段状态控制投标信息的显示
     * @param myTenderEntryID
     */
    public void beforeBindData_handlerBidding(Long myTenderEntryID) {
        // Fills bidding fields for a section; null means first entry.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");
        //我的投标分录id
        String myTenderEntryId = "";
        //标段名称
        String sectionName = "";
        //标段状态
        String sectionStatus = "";
        Map<String, String> nameAndStatus = new HashMap<>();
        if (myTenderEntryID != null) {
            myTenderEntryId = myTenderEntryID.toString();
            for (int i = 0; i < entryColl.size(); i++) {
                String pk = entryColl.get(i).getPkValue().toString();
                if (pk.equals(myTenderEntryId)) {
                    sectionName = entryColl.get(i).getString("sectionname");
                    sectionStatus = entryColl.get(i).getString("sectionstatus");
                    nameAndStatus.put("sectionName", sectionName);
                    nameAndStatus.put("sectionStatus", sectionStatus);
                    EntryGrid grid = this.getView().getControl("entry");
                    if (grid != null) {
                        grid.selectRows(i);
                    }
                }
            }
        } else {
            sectionName = entryColl.get(0).getString("sectionname");
            sectionStatus = entryColl.get(0).getString("sectionstatus");
            nameAndStatus.put("sectionName", sectionName);
            nameAndStatus.put("sectionStatus", sectionStatus);
        }
        //根据我的投标id查询标书
        DynamicObject[] onlineBidArray = BusinessDataServiceHelper.load(TenFormTypeConstants.getFormConstant("online_bid", this.getClass()), "id", new QFilter[]{new QFilter("mytender", "=", dataEntity.getPkValue())}, "createtime desc", 1);
        if (onlineBidArray != null && onlineBidArray.length > 0) {
            DynamicObject onlineBidData = onlineBidArray[0];
            //标书邀请函附件
            List<Map<String, Object>> inviteAttachments = AttachmentServiceHelper.getAttachments(TenFormTypeConstants.getFormConstant("online_bid", this.getClass()), onlineBidData.getPkValue(), "inviteattachment");

            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
            //开标类别
            String docType = bidProject.getString("doctype");
            //标段明细的查询字段
            String onlineBidDetailSelectProperties = "sectionname,sectionstatus,projectmanage,tenderprice,pricevat,tax,notaxtenderprice,rate,illustration, workday,techfilenum,busfilenum,invitefilenum,otherfilenum,supplierdetail,supplierdetail.purentrycontent, supplierdetail.purentryproject," + "supplierdetail.materialid,supplierdetail.baseunit,supplierdetail.materialdes,supplierdetail.qty, supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,supplierdetail.bd_taxrate,supplierdetail.taxrate, supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.costrate";

            String appId = getAppId();

            // 如果是资源投标, 这增加"资源项目"信息
            if ("resp".equals(appId)) {
                onlineBidDetailSelectProperties += ",resourceitem";
            }

            // 根据标书编号查询标段信息
            DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(TenFormTypeConstants.getFormConstant("online_bid_detail", this.getClass()), onlineBidDetailSelectProperties, new QFilter[]{new QFilter("onlinebidid", "=", onlineBidData.getPkValue())});
            for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
                String currentSectionName = onlineBidDetail.getString("sectionname");
                //只有本标段才控制操作
                if (currentSectionName.equals(nameAndStatus.get("sectionName"))) {
                    if (nameAndStatus.get("sectionStatus").equals("UNINVITED")) {
                        this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap2", "flexpanelap4", "flexpanelap7", "flexpanelap6", "flexpanelap5", "untenderflex"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"uninvitedflex"});
                        //添加缺省页面
                        Lang lang = RequestContext.get().getLang();
                        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                            this.getView().setVisible(Boolean.TRUE, new String[]{"nodataimage1"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"nodataimageus"});
                        } else {
                            this.getView().setVisible(Boolean.FALSE, new String[]{"nodataimage1"});
                            this.getView().setVisible(Boolean.TRUE, new String[]{"nodataimageus"});
                        }
                    } else if (nameAndStatus.get("sectionStatus").equals("UNTENDERED")) {
                        this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap2", "flexpanelap4", "flexpanelap7", "flexpanelap6", "flexpanelap5", "uninvitedflex"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"untenderflex"});
                    } else {
                        // Rates become percentages, e.g. 0.1 gives 10.
                        this.getModel().setValue("rate", onlineBidDetail.getBigDecimal("rate").multiply(new BigDecimal("100")));
                        this.getModel().setValue("tenderprice", onlineBidDetail.get("tenderprice"));
                        this.getModel().setValue("pricevat", onlineBidDetail.getBigDecimal("pricevat").multiply(new BigDecimal("100")));
                        this.getModel().setValue("manager", onlineBidDetail.get("projectmanage"));
                        this.getModel().setValue("workday", onlineBidDetail.get("workday"));
                        this.getModel().setValue("illustration", onlineBidDetail.get("illustration"));
                        this.getModel().setValue("tax", onlineBidDetail.get("tax"));
                        this.getModel().setValue("notaxtenderprice", onlineBidDetail.get("notaxtenderprice"));

                        //物料和资源的单位需要进行隐藏
                        String bidType = bidProject.getString("bidtype");
                        if (!BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                            this.getView().setVisible(Boolean.FALSE, new String[]{"rate"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"manager"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"workday"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"purentrycontent"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"costrate"});
                            this.getView().setVisible(Boolean.TRUE, new String[]{"baseunit"});
                            if ("resp".equals(getAppId())) {
                                if (BidTypeEnum.MATERIAL.getValue().equals(bidType)) {
                                    this.getView().setVisible(Boolean.FALSE, new String[]{"resourceunit"});
                                    this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem", "resitemname", "resourcemodel"});
                                } else {
                                    this.getView().setVisible(Boolean.FALSE, new String[]{"unit"});
                                    this.getView().setVisible(Boolean.FALSE, new String[]{"materialid", "materialname", "model"});
                                }
                            }
                        } else {
                            boolean isRateBidding = bidProject.getBoolean("isratebidding");
                            //本页面不显示物料信息
                            this.getView().setVisible(Boolean.FALSE, new String[]{"materialid"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"materialname"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"model"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"unit"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"baseunit"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"materialdes"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"qty"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxprice"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"bd_taxrate"});
                            // 资源投标的时候，不显示资源项目
                            if ("resp".equals(getAppId())) {
                                this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem", "resitemname", "resourcemodel", "resourceunit"});
                            }
                            if (!isRateBidding) {
                                this.getView().setVisible(Boolean.FALSE, new String[]{"rate"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"costrate"});
                            } else {
                                this.getView().setVisible(Boolean.FALSE, new String[]{"tenderprice"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"pricevat"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"totaltax\t"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"notaxtenderprice"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"taxrate"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxamount"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"tax"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"taxamount"});
                                this.getView().setVisible(Boolean.FALSE, new String[]{"excepttaxamount"});
                            }
                        }
                        //标书各个维度的附件
                        List<Map<String, Object>> techAttachments = AttachmentServiceHelper.getAttachments(TenFormTypeConstants.getFormConstant("online_bid_detail", this.getClass()), onlineBidDetail.getPkValue(), "techattachment");
                        List<Map<String, Object>> commAttachments = AttachmentServiceHelper.getAttachments(TenFormTypeConstants.getFormConstant("online_bid_detail", this.getClass()), onlineBidDetail.getPkValue().toString(), "busattachment");
                        List<Map<String, Object>> otherAttachments = AttachmentServiceHelper.getAttachments(TenFormTypeConstants.getFormConstant("online_bid_detail", this.getClass()), onlineBidDetail.getPkValue(), "otherattachment");

                        AttachmentPanel techAttachmentPanel = this.getView().getControl("techattachment");
                        techAttachmentPanel.bindData(techAttachments);
                        AttachmentPanel commAttachmentPanel = this.getView().getControl("commercattachment");
                        commAttachmentPanel.bindData(commAttachments);
                        AttachmentPanel inviteAttachmentPanel = this.getView().getControl("inviteattachment");
                        inviteAttachmentPanel.bindData(inviteAttachments);
                        AttachmentPanel otherAttachmentPanel = this.getView().getControl("otherattachment");
                        otherAttachmentPanel.bindData(otherAttachments);

                        // BUSSINESS doctype hides flexpanelap4.
                        if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
                            this.getView().setVisible(Boolean.TRUE, new String[]{"fieldsetpanelap2", "flexpanelap7", "flexpanelap6", "flexpanelap5"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap4"});
                        } else {
                            this.getView().setVisible(Boolean.TRUE, new String[]{"fieldsetpanelap2", "flexpanelap4", "flexpanelap7", "flexpanelap6", "flexpanelap5"});
                        }
                        this.getView().setVisible(Boolean.FALSE, new String[]{"uninvitedflex", "untenderflex"});
                    }
                }
            }
        }
        // Status is reapplied even without an online bid.
        if (MyTenderStatus.UNINVITED.getValue().equals(sectionStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap51", "fieldsetpanelap2", "flexpanelap4", "flexpanelap7", "flexpanelap6", "flexpanelap5", "untenderflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"uninvitedflex"});
            //添加缺省页面
            Lang lang = RequestContext.get().getLang();
            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"nodataimage1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"nodataimageus"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"nodataimage1"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"nodataimageus"});
            }
        } else if (MyTenderStatus.UNTENDERED.getValue().equals(sectionStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap51", "fieldsetpanelap2", "flexpanelap4", "flexpanelap7", "flexpanelap6", "flexpanelap5", "uninvitedflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"untenderflex"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap51"});
        }
    }

    /**
     * 根据招标方式，隐藏字段
     * @param bidProject
     */
    public void beforeBindData_hideRate(DynamicObject bidProject) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "isratebidding");
        Boolean isratebidding = project.getBoolean("isratebidding");
        // Rate bidding hides prices, otherwise rate.
        if (isratebidding) {
            getView().setVisible(Boolean.FALSE, new String[]{"tenderprice", "pricevat"});
        }else {
            getView().setVisible(Boolean.FALSE, new String[]{"rate"});
        }
    }

    /**
     * 激活第一个标段的页签
     */
    public void onClick_setFirstTab() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");

        Tab tab = this.getView().getControl("tabap_bidsection");
        // Activates the first entry's tab.
        tab.activeTab("tabpageap_" + entryColl.get(0).getPkValue());
    }

    public String getFromAppId() {
        String appid = getModel().getDataEntityType().getAppId();
        // ten→bid, resp→rebm, else empty.
        if (StringUtils.equals("ten", appid)) {
            return "bid";
        } else if (StringUtils.equals("resp", appid)) {
            return "rebm";
        } else {
            return "";
        }
    }

    /**
     * @param myTenderEntry
     * @return
     */
    public boolean checkIsRegistration(DynamicObject myTenderEntry) {
        // True when a matching section row marks this supplier isnew.
        boolean isRegistration = false;
        String sectionName = myTenderEntry.getString("sectionname");

        DynamicObject myTender = getModel().getDataEntity(true);
        DynamicObject supplier = myTender.getDynamicObject("supplier");
        DynamicObject bidProject = myTender.getDynamicObject("bidproject");
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id,entitytypeid", new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("billstatus", "!=", "XX")});
        if (tempObj != null) {
            String entityTypePre = tempObj.getString("entitytypeid").split("_")[0];
            DynamicObject bidPublish = null;
            // The entity prefix picks rebm or bid.
            if ("rebm".equals(entityTypePre)) {
                bidPublish = BusinessDataServiceHelper.loadSingle("rebm_bidpublish", "billstatus,bidsection.sectionname,supplierentry.supplier,supplierentry.isnew", new QFilter[]{new QFilter("id", "=", tempObj.getPkValue())});

            } else {
                bidPublish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "billstatus,bidsection.sectionname,supplierentry.supplier,supplierentry.isnew", new QFilter[]{new QFilter("id", "=", tempObj.getPkValue())});
            }
            if (bidPublish != null) {
                DynamicObjectCollection bidsectionColl = bidPublish.getDynamicObjectCollection("bidsection");
                for (int i = 0; i < bidsectionColl.size(); i++) {
                    String sectioName1 = bidsectionColl.get(i).getString("sectionname");
                    if (sectioName1.equals(sectionName)) {
                        DynamicObjectCollection supplierEntryColl = bidsectionColl.get(i).getDynamicObjectCollection("supplierentry");
                        for (int j = 0; j < supplierEntryColl.size(); j++) {
                            DynamicObject supplierEntry = supplierEntryColl.get(j);
                            String supplierId = supplierEntry.getDynamicObject("supplier").getPkValue().toString();
                            boolean isNew = supplierEntry.getBoolean("isnew");
                            if (isNew && supplier.getPkValue().toString().equals(supplierId)) {
                                isRegistration = true;
                            }
                        }
                    }
                }
            }
        }
        return isRegistration;
    }

    /**
     * @param myTenderEntry
     * @return
     */
    public boolean checkIsAcceptInvitation(DynamicObject myTenderEntry) {
        // True when this supplier ACCEPTED in the section.
        boolean isAcceptInvitation = false;
        String sectionName = myTenderEntry.getString("sectionname");

        DynamicObject myTender = getModel().getDataEntity(true);
        DynamicObject supplier = myTender.getDynamicObject("supplier");
        DynamicObject bidProject = myTender.getDynamicObject("bidproject");
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id,entitytypeid", new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue())});
        if (tempObj != null) {
            String entityTypePre = tempObj.getString("entitytypeid").split("_")[0];
            DynamicObject supplierInvitation = null;
            if ("rebm".equals(entityTypePre)) {
                supplierInvitation = BusinessDataServiceHelper.loadSingle("rebm_supplierinvitation", "bidsection.sectionname,supplierentry.supplier,supplierentry.invitationstatus", new QFilter[]{new QFilter("id", "=", tempObj.getPkValue())});

            } else {
                supplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "bidsection.sectionname,supplierentry.supplier,supplierentry.invitationstatus", new QFilter[]{new QFilter("id", "=", tempObj.getPkValue())});
            }

            if (supplierInvitation != null) {
                DynamicObjectCollection bidsectionColl = supplierInvitation.getDynamicObjectCollection("bidsection");
                for (int i = 0; i < bidsectionColl.size(); i++) {
                    String sectioName1 = bidsectionColl.get(i).getString("sectionname");
                    if (sectioName1.equals(sectionName)) {
                        DynamicObjectCollection supplierEntryColl = bidsectionColl.get(i).getDynamicObjectCollection("supplierentry");
                        for (int j = 0; j < supplierEntryColl.size(); j++) {
                            DynamicObject supplierEntry = supplierEntryColl.get(j);
                            String supplierId = supplierEntry.getDynamicObject("supplier").getPkValue().toString();
                            String invitationStatus = supplierEntry.getString("invitationstatus");
                            if (supplier.getPkValue().toString().equals(supplierId) && invitationStatus.equals("ACCEPTED")) {
                                isAcceptInvitation = true;
                                break;
                            }
                        }
                    }
                }

            }
        }
        return isAcceptInvitation;
    }

    public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
        String key = ((AttachmentPanel) evt.getSource()).getKey();
        DynamicObject dataEntity = getModel().getDataEntity(true);

        // Marks opening downloads, or flags clarification views by supplier name and saves.
        if ("attachmentpanelap".equals(key)) {
            DownDocumentFileUtil.updateBidOpenSupplierEntry(dataEntity);
        } else {
            // 将当前供应商在澄清单中标记为已下载
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            ORM orm = ORM.create();

            DynamicObjectCollection bidClarificaitonArr = orm.query(FormTypeConstants.getFormConstant("clarificaiton", this.getClass()), new QFilter[]{new QFilter("bidproject", "=", Long.valueOf(bidProject.getLong("id")))});
            DynamicObject clarificaitonObject = null;
            if (bidClarificaitonArr != null && bidClarificaitonArr.size() > 0) {
                clarificaitonObject = bidClarificaitonArr.get(0);
            }
            if (clarificaitonObject != null) {
                DynamicObjectCollection entryview = clarificaitonObject.getDynamicObjectCollection("entryview");
                if (entryview != null && entryview.size() > 0) {

                    String appId = this.getView().getFormShowParameter().getServiceAppId();
                    DynamicObject supplier = null;
                    if ("resp".equals(appId)) {
                        supplier = SupplierUtil.getRESMSupplier();
                    } else if ("ten".equals(appId)) {
                        supplier = SupplierUtil.getSupplier();
                    }

                    if (supplier == null) {
                        return;
                    }

                    String name = supplier.getString("name");
                    DynamicObject viewSupplier;
                    for (DynamicObject view : entryview) {
                        viewSupplier = view.getDynamicObject("supplier");
                        if (name.equals(viewSupplier.getString("name"))) {
                            view.set("isdownload", "1");
                        }

                    }
                }
                SaveServiceHelper.update(new DynamicObject[]{clarificaitonObject});
            }
        }

    }
}
