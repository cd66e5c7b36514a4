package kd.scm.ten.formplugin.edit;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.common.util.CommonUtil;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;
import kd.scm.ten.formplugin.util.OnlineBidUtil;

public class MyTenderEditPlugin extends TenBaseFormPlugin implements TabSelectListener, RowClickEventListener,
		AttachmentDownloadListener {

	public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public void itemClickBtnTender() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
		// The deadline depends on both backbidtype and the project. A null deadline skips the time
		// check, leaving only the open-status check.
		Date deadLineDate = CommonUtil.getBackDeadLineDate(dataEntity.getString("backbidtype"), bidProject.getPkValue());
		if (deadLineDate != null) {
			Date currentDate = new Date();
			int dateCompare = currentDate.compareTo(deadLineDate);
			// Bidding is refused only when now is strictly after the deadline. At exactly the
			// deadline it is still allowed.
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
		// This runs only after the deadline check passes. Either check returns before the online
		// bid page is opened.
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
		BillShowParameter showParameter = new BillShowParameter();
		if (tenBidding != null) {
			Object billStatus = tenBidding.get("billstatus");
			showParameter.setPkId(tenBidding.getPkValue());
			// Status B opens the bill read-only, any other status opens it for editing, and a null
			// tenBidding opens a new bill.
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
		// myTender must not be null. Its id is passed as a string under "mytenderId", while
		// toOnlineBidPage passes the raw id under "myTenderId".
		showParameter.setCustomParam("mytenderId", myTender.getPkValue().toString());
		// "biddingccb" is the action id reported back to this plugin when the bidding form closes.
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
		// appId is the part of entitytypeid before its first underscore, so an entity id of
		// "ten_mytender" gives appId "ten" and formId "ten_online_bid". Without an underscore the
		// whole id becomes the prefix.
		String appId = myTender.getString("entitytypeid").split("_")[0];
		String formId = appId + "_" + "online_bid";
		// Only a bill with billstatus other than XX counts as the current online bid. Bills with
		// status XX are read below, only as history to copy from.
		DynamicObject tenOnlineBidData = BusinessDataServiceHelper.loadSingle(formId, "id, billstatus",
				new QFilter[]{new QFilter("mytender", "=", myTender.getPkValue()),
						new QFilter("billstatus", "!=", "XX")});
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
		// If there is no current bill and no history, the page opens in ADDNEW and the onlineBidId
		// custom parameter is null.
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
		DynamicObject dataEntity = this.getModel().getDataEntity();
		BillShowParameter showParameter = new BillShowParameter();
		// Only a question still in the saved state is reopened for editing. Otherwise a new
		// question bill is created.
		QFilter qFilter = new QFilter("mytender", "=", Long.valueOf(dataEntity.getLong("id")))
				.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getVal()));
		DynamicObject question = BusinessDataServiceHelper.loadSingle(
				TenFormTypeConstants.getFormConstant("question", getClass()), "billstatus", new QFilter[]{qFilter});
		DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
		DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
				FormTypeConstants.getFormConstant("project", getClass()), "answerquestiontime");
		DynamicObject myTender = BusinessDataServiceHelper.loadSingle(Long.valueOf(dataEntity.getLong("id")),
				TenFormTypeConstants.getFormConstant("mytender", getClass()));
		// This check runs before the answer-time limit. Unlike that limit, it also cancels the
		// operation through args.
		if (!CommonUtil.checkBidOpenStatus(bidProject, myTender)) {
			this.getView().showTipNotification(ResManager.loadKDString("答疑已完成，不允许操作。", "MyTenderEditPlugin_52",
					"scm-ten-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		Object answerQuestionTime = project.get("answerquestiontime");
		// 答疑时间
		if (answerQuestionTime != null) {
			// Any exception here, such as answerquestiontime not being a Date, is only printed.
			// The question form then still opens.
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

	public void entryRowClick(RowClickEvent evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();

		if ("clarifyentrycard".equals(key)) {
			CardEntry entry = (CardEntry) control;
			// Only the first selected row is used.
			int[] rows = entry.getSelectRows();
			if (rows.length > 0) {
				// 获得选中行的索引值
				int rowIndex = rows[0];
				Object clporgspsid = (Object) this.getModel().getValue("cpkid", rowIndex);
				Object bidsectiontext = (Object) this.getModel().getValue("bidsectiontext", rowIndex);

				if (bidsectiontext == null || clporgspsid == null) {
					return;
				}
				// The section name is cached so that selecting lettertabpage can pass it on as
				// sectionName.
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
				Object onlineBustalkId = (Object) this.getModel().getValue("zxswtpkid", rowIndex);
				if (onlineBustalkId == null) {
					return;
				}
				// The cached id is read when the negotiateinvite tab is selected. Until a row is
				// clicked, that tab opens nothing.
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

	public void tabSelected(TabSelectEvent evt) {
		IPageCache iPageCache = (IPageCache) this.getView().getService(IPageCache.class);
		String logoID = iPageCache.get("current_logo_key");
		// current_logo_key must be present in the page cache. Under the result and tender-info
		// views, tab keys are "tabpageap_" plus a numeric id, so "tabpageap_1001" yields 1001.
		if (!logoID.equals("button_bid_info")) {
			if (logoID.equals("button_result")) {
				beforeBindData_handlerResult(Long.parseLong(evt.getTabKey().replaceAll("tabpageap_", "")));
			} else if (logoID.equals("button_tender_info")) {
				beforeBindData_handlerBidding(Long.parseLong(evt.getTabKey().replaceAll("tabpageap_", "")));
			}
		}
		if ("lettertabpage".equals(evt.getTabKey())) {
			// Both ids must already be cached as numeric strings, otherwise toString or
			// Long.valueOf fails. The form opens inside the selected tab itself.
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
		if ("negotiateinvite".equals(evt.getTabKey())) {
			String onlineBustalkId = this.getPageCache().get("selectNegotiateId");
			if (onlineBustalkId != null) {
				// The supplier comes from the tender's own supplier field, not from the clicked
				// row.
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
		super.beforeClosed(e);
		// 关闭数据提示
		this.getModel().setDataChanged(false);

	}

}
