/*
 * Fills and saves a supplier's payment card for one bid project, given the bidProjectID custom
 * parameter. On open it loads the supplier's unpaid pay list records (status "0") for the project,
 * drops deposit records for sections in the section list from CommonUtil, and writes each
 * remaining record into two card entries at the same index: entryentity is the selectable summary
 * and entryentity1 holds the editable payment details. The rows selected in entryentity decide
 * which entryentity1 cards are shown, which rows are checked before save and which rows are
 * written after save. The upload buttons open a modal certificate form, and its close callback
 * writes the attachment count into certificate. After a successful save each selected record and
 * its matching bid_pay supplier entries are marked paid and project members are notified. After
 * any operation, certificate files of unselected rows are deleted.
 */
package kd.scm.ten.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidPayFileService;
import kd.scm.bid.business.bill.IBidPayService;
import kd.scm.bid.business.bill.serviceImpl.BidPayFileServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPayServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.ten.common.util.CommonUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * Listens to cell clicks on entryentity so that selecting a summary row shows or hides the card1
 * child of the entryentity1 row with the same index.
 */
public class TenPayEdit extends AbstractFormPlugin implements CellClickListener {
	private IBidPayService bidPayService = new BidPayServiceImpl();
	private IBidPayFileService bidPayFileService = new BidPayFileServiceImpl();
	/**
	 * Key under which the parent list page caches the key of the item last clicked there.
	 */
	private String CACHE_CLICKITEMKEY = "cache_clickitemkey";
	/**
	 * Control key of the parent's bid file button, and also the cached value that triggers a click
	 * on that button.
	 */
	public static final String BUTTON_BID_FILE = "button_bid_file";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 获取立项id
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Without this parameter the method returns at once, so no rows are filled and the
		// parent's bid file button is not clicked.
		Object bidProjectID = formShowParameter.getCustomParam("bidProjectID");
		if (null == bidProjectID) {
			return;
		}
		// The project is loaded through the project form constant, and only its currency is copied
		// to the header.
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectID,
				FormTypeConstants.getFormConstant("project", this.getClass()));
		this.getModel().setValue("currency", bidProject.get("currency"));

		// 赋值第一个分录
		// 根据项目id查询 供应商
		List<Object> supplierIds = new ArrayList<>();
		// When the pay list form constant resolves to rebm_pay_list, the supplier ids come from
		// getRESMSupplierByUserPkArray, otherwise from getSupplierPkArray. sendMessage applies the
		// same rule when it picks the supplier.
		if ("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list", this.getClass()))) {
			supplierIds = SupplierUtil.getRESMSupplierByUserPkArray();
		} else {
			supplierIds = SupplierUtil.getSupplierPkArray();
		}
		DynamicObject myTender = BusinessDataServiceHelper.loadSingle("ten_mytender", "tenderstatus",
				new QFilter[] { new QFilter("supplier", "in", supplierIds), new QFilter("bidproject", "=", bidProjectID) });
		// loadSingle can return null when the supplier has no tender record for this project, and
		// the status is then taken as null. Any tender status other than UNTENDERED goes on to
		// build the rows.
		String tenderStatus = myTender == null ? null : myTender.getString("tenderstatus");
		// An UNTENDERED status also skips clickParentViewBidFile, because the method returns
		// before it.
		if (MyTenderStatus.UNTENDERED.getValue().equals(tenderStatus)) {
			return;
		}

		// 获取招标内容分标列表
		List<String> underTenderSectionList = CommonUtil.getUnderTenderSectionList(bidProjectID,
				supplierIds);
		// 查询缴费信息
		DynamicObject[] tempBidPayArray = BusinessDataServiceHelper.load(
				FormTypeConstants.getFormConstant("pay_list", this.getClass()),
				"id,status,sectionname,suresum,realsum,paytime,explain,reason,type",
				new QFilter[] { new QFilter("bidproject.id", "=", bidProjectID),
						new QFilter("supplier.id", "in", supplierIds), new QFilter("status", "=", "0") });

		if (tempBidPayArray != null && tempBidPayArray.length > 0) {
			// 过滤投标保证金的缴费记录
			List<DynamicObject> tempBidPayList = new ArrayList<>();
			for (DynamicObject tempBidPay : tempBidPayArray) {
				String type = tempBidPay.getString("type");
				// Type "1" is a deposit record. It is skipped when its section is in the list. An
				// empty section name is first replaced by the localized first-section label, so an
				// unnamed deposit is skipped when that label is in the list. Type "0" fee records
				// are always kept.
				if ("1".equals(type)) {
					String sectionName = tempBidPay.getString("sectionname");
					if (StringUtils.isEmpty(sectionName)) {
						sectionName = ResManager.loadKDString("标段一", "TenPayEdit_19", "scm-ten-formplugin");
					}
					if (!CollectionUtils.isEmpty(underTenderSectionList)
							&& underTenderSectionList.contains(sectionName)) {
						continue;
					}
				}
				tempBidPayList.add(tempBidPay);
			}

			if (tempBidPayList != null && tempBidPayList.size() > 0) {
				DynamicObject[] bidPayList = new DynamicObject[tempBidPayList.size()];
				tempBidPayList.toArray(bidPayList);

				// Both entries are filled inside one beginInit/endInit pair, so endInit is reached
				// only after the second loop.
				AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
				model.beginInit();
				for (int i = 0; i < bidPayList.length; i++) {
					DynamicObject temp = bidPayList[i];
					String sectionName = temp.getString("sectionname");
					// Row 0 already exists in the entry, so a new row is created only for the
					// second and later records. Record i always lands in row i.
					if (i != 0) {
						model.createNewEntryRow("entryentity");
					}

					// Type "0" gets the document fee label. Any other type gets the deposit label,
					// with the section name in angle brackets when it has one, e.g. section "A"
					// gives the deposit label followed by <A>.
					if ("0".equals(temp.getString("type"))) {
						// 标书费
						model.setValue("sectionname", ResManager.loadKDString("标书费", "TenPayEdit_0", "scm-ten-formplugin"), i);
					} else {
						if (null != sectionName && !"".equals(sectionName)) {
							String str = String.format(ResManager.loadKDString("投标保证金<%s>", "TenPayEdit_1", "scm-ten-formplugin"),
									sectionName);
							model.setValue("sectionname", str, i);
						} else {
							model.setValue("sectionname", ResManager.loadKDString("投标保证金", "TenPayEdit_2", "scm-ten-formplugin"), i);
						}
					}
					// suresum is the required amount shown in the summary row.
					model.setValue("suresum", temp.get("suresum"), i);
					model.setValue("type", temp.get("type"), i);
				}
				this.getView().updateView("entryentity");

				// Fills entryentity1 in the same order as entryentity. The save checks and the
				// save itself read entryentity1 through the row indexes selected in entryentity,
				// so the two entries must stay aligned.
				for (int i = 0; i < bidPayList.length; i++) {
					DynamicObject temp = bidPayList[i];
					String sectionName = temp.getString("sectionname");
					if (i != 0) {
						model.createNewEntryRow("entryentity1");
					}

					if ("0".equals(temp.getString("type"))) {
						// 标书费
						model.setValue("sectionname1", ResManager.loadKDString("标书费", "TenPayEdit_0", "scm-ten-formplugin"), i);
					} else {
						model.setValue("sectionname1", ResManager.loadKDString("投标保证金", "TenPayEdit_2", "scm-ten-formplugin"), i);
						if (null != sectionName && !"".equals(sectionName)) {
							// In this entry the section name goes into its own field,
							// sectionname2, instead of being joined to the label.
							model.setValue("sectionname2", "<" + sectionName + ">", i);
						}
					}
					// realsum starts as the required amount and can then be edited. The row id
					// keeps the pay list id, which click, save and file deletion use.
					model.setValue("realsum", temp.get("suresum"), i);
					model.setValue("id", temp.get("id"), i);
					model.setValue("type1", temp.get("type"), i);
				}
				model.endInit();
			}
		}
		this.getView().updateView("entryentity1");

		// 获取工作列表-缴费列表跳转卡片之前选择的
		clickParentViewBidFile();
	}

	/**
	 * 获取工作列表-缴费列表跳转卡片之前选择的，打开选择附件页面
	 */
	protected void clickParentViewBidFile() {
		// Runs only when the parent is a *_mytender page whose cache holds BUTTON_BID_FILE under
		// CACHE_CLICKITEMKEY. In that case the parent's bid file button is clicked, so a bid file
		// click made on the list goes on after this card opens.
		IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			return;
		}
		// 父页面为缴费单（我的标段列表）
		String entityId = parentView.getEntityId();
		if (entityId == null || !entityId.endsWith("_mytender")) {
			return;
		}
		// 获取父页面缓存数据
		String cache_clickItemKey = parentView.getPageCache().get(this.CACHE_CLICKITEMKEY);
		// 父页面点击标书，打开页面
		if (cache_clickItemKey == null || !BUTTON_BID_FILE.equals(cache_clickItemKey)) {
			return;
		}
		// If the parent has no such control, nothing is opened.
		Control buttonBidFile = parentView.getControl(BUTTON_BID_FILE);
		if (buttonBidFile != null) {
			((Button) buttonBidFile).click();
			//调用抬头点击事件后，会造成打开[打开招标文件]界面 blurReset事件无法执行，手动执行
			this.getView().sendFormAction(parentView);
		}
	}

	@Override
	public void afterBindData(EventObject e) {

		// rows holds 0..n-1, one index for every entryentity row.
		FormView formView = (FormView) e.getSource();
		CardEntry cardEntry = (CardEntry) formView.getControl("entryentity");

		CardEntry cardEntry1 = (CardEntry) formView.getControl("entryentity1");
		DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		boolean type0 = false;
		int[] rows = new int[entrys.size()];
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			if( "0".equals(entry.getString("type"))) {
				type0=true;
			}
			rows[i] = i;
		}
		// If any row has type "0", only row 0 is selected, whichever row holds the fee, and card1
		// is hidden only in entryentity1 row 0. Otherwise all rows are selected and card1 is
		// hidden in every entryentity1 row.
		if(type0) {
			cardEntry.selectRows(rows[0]);
			cardEntry1.setChildVisible(false, 0,
					new String[] { "card1" });
		}else {
			cardEntry.selectRows(rows,0); 
			for (int i = 0; i < entrys.size(); i++) {
				cardEntry1.setChildVisible(false, i,
						new String[] { "card1" });
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The three upload buttons all go to click(), which acts on the current entryentity1 row
		// whichever button was pressed.
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		entryGrid.addCellClickListener(this);
		addClickListeners(new String[] { "btn_upload", "btn_upload1", "btn_upload2" });
	}

	@Override
	public void cellClick(CellClickEvent event) {
		// Every row index first maps to false, and the selected indexes are then set to true. For
		// example, with three rows and selection [1], card1 is shown in entryentity1 row 1 and
		// hidden in rows 0 and 2.
		CardEntry cardEntry = (CardEntry) event.getSource();
		int[] rows = cardEntry.getSelectRows();
		DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		Map<Integer, Boolean> isShow = new HashMap<>(entrys.size());
		for (int i = 0; i < entrys.size(); i++) {
			isShow.put(i, Boolean.FALSE);
		}
		for (int i = 0; i < rows.length; i++) {
			isShow.put(rows[i], Boolean.TRUE);
		}

		CardEntry cardEntry1 = (CardEntry) this.getView().getControl("entryentity1");
		Iterator<Map.Entry<Integer, Boolean>> entries = isShow.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<Integer, Boolean> entry = entries.next();
			int key = entry.getKey();
			boolean value = entry.getValue();
			cardEntry1.setChildVisible(value, key, new String[] { "card1" });
		}
	}

	/**
	 * Opens the pay file form for the current entryentity1 row. An existing file record for the
	 * row's pay list id opens in EDIT with its pkId, otherwise the form opens in ADDNEW.
	 */
	public void click(EventObject event) {
		Map<String, Object> map = new HashMap<>();
		// formId
		String formId = FormTypeConstants.getFormConstant("pay_file", this.getClass());
		map.put("formId", formId);
		int index = this.getModel().getEntryCurrentRowIndex("entryentity1");
		DynamicObject pay = this.getModel().getDataEntity(true);
		DynamicObject entry = pay.getDynamicObjectCollection("entryentity1").get(index);
		Long paylistid = entry.getLong("id");
		// 详情查看pk
		OperationStatus status = OperationStatus.ADDNEW;
		// 查询bid_pay_file（只取第一条）
		DynamicObject file = bidPayFileService.getOneFileRecordByPaylistid(paylistid, "id");
		if (null != file) {
			String pkId = file.getString("id");
			map.put("pkId", pkId);
			status = OperationStatus.EDIT;
			// The page cache key bid_pay_file holds the pk of the opened file record, or an empty
			// string when there is none.
			this.getPageCache().put("bid_pay_file", pkId);
		} else {
			this.getPageCache().put("bid_pay_file", "");
		}

		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
		// clickFieldName and clickRow are passed to the pay file form, and closedCallBack expects
		// them back in its return data.
		showParameter.setCustomParam("clickFieldName", "certificate");
		showParameter.setCustomParam("clickRow", index);
		showParameter.setCustomParam("paylistid", paylistid);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(status);
		CloseCallBack callBack = new CloseCallBack(this, "bid_pay_file");
		showParameter.setCloseCallBack(callBack);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// The returned map must carry clickFieldName, clickRow and size. The size goes into that
		// field of the clicked row, normally certificate, which the save check requires to be
		// non-zero when an amount is paid.
		if ("bid_pay_file".equals(actionId) && (closedCallBackEvent.getReturnData() != null)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
			String clickFieldName = (String) map.get("clickFieldName");
			Integer clickRow = (Integer) map.get("clickRow");
			Integer size = (Integer) map.get("size");
			this.getModel().setValue(clickFieldName, size, clickRow.intValue());
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// 得到操作标识
		String operateKey = operate.getOperateKey();
		// Only the save operation is checked. The checks run in order and the first failing one
		// cancels the save and shows a tip.
		if (operateKey.equals("save")) {

			CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
			int[] rows = cardEntry.getSelectRows();
			// Saving with no selected summary row is refused.
			if (rows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择缴费的项目，在进行提交。", "TenPayEdit_3", "scm-ten-formplugin"));
				args.setCancel(true);
				return;
			}

			// 判断是否有开标信息，有的话开标时间是否截止，开标单据是否开标。
			// 通过单据pk
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// The bidProjectID parameter must be present here, because toString is called on it
			// before parsing.
			Object bidProjectID = (Long) formShowParameter.getCustomParam("bidProjectID");
			bidProjectID = Long.parseLong(bidProjectID.toString());
			QFilter qFilter1 = new QFilter("id", "=", bidProjectID);
			// 查询招标立项的开标信息，开标截止时间
			DynamicObject bidProject = QueryServiceHelper.queryOne("bid_project",
					"id, billstatus, bidopentype, bidopendeadline, bidopentime, techopenbidtime", new QFilter[] { qFilter1 });
			
			DynamicObject bidOpen = null;
			if (bidProject != null) {
				// 根据开标方式，查询开标单
				String bidOpenType = bidProject.getString("bidopentype");
				// The open type decides which bid open record is checked: the technical record for
				// technical-first, the business record for business-first, and otherwise any
				// bid_bidopen record of the project.
				if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)) {
					//先技术标后商务标，只需要判断技术标
					QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectID);
					qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
					bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id, billstatus", new QFilter[] { qFilter });
				} else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)) {
					//先商务标后技术标，只需要判断商务标
					QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectID);
					qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
					bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id, billstatus", new QFilter[] { qFilter });
				} else {
					QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectID);
					bidOpen = QueryServiceHelper.queryOne("bid_bidopen", "id, billstatus", new QFilter[] { qFilter });
				}
			}
			
			Date bidopendeadline = null;
			if (bidProject != null) {
				// 按开标方式取开标截止日期
				bidopendeadline = CommonUtil.getOpenDeadLineDateFiled(bidProject);
			}
			// When there is a deadline, the save is refused once it has passed. The bid open
			// status is checked only when the project has no deadline.
			if (null != bidopendeadline) {
				// 是否过截止时间
				Date newDate = new Date();
				boolean before = bidopendeadline.before(newDate);
				if (before) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("你选择的数据开标时间已截止，不允许缴费。", "TenPayEdit_4", "scm-ten-formplugin"));
					args.setCancel(true);
					return;
				}
			} else if (null != bidOpen) {
				// 是否已开标
				String billstatus = bidOpen.getString("billstatus");
				// Status "O" is refused as already opened and "P" as being opened. Any other
				// status passes.
				if (billstatus.equals("O")) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("你选择的数据已开标，不允许缴费。", "TenPayEdit_5", "scm-ten-formplugin"));
					args.setCancel(true);
					return;
				} else if (billstatus.equals("P")) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("你选择的数据正在开标中，不允许缴费。", "TenPayEdit_6", "scm-ten-formplugin"));
					args.setCancel(true);
					return;
				}
			}
			// 该项目是否已作废
			if(null != bidProject && BillStatusEnum.INVALID.getVal().equals(bidProject.getString("billstatus"))) {
				this.getView().showTipNotification(ResManager.loadKDString("你选择的记录立项已作废，不允许再进行操作。", "TenPayEdit_7", "scm-ten-formplugin"));
				args.setCancel(true);
				return;
			}
			
			DynamicObject pay = this.getModel().getDataEntity(true);
			DynamicObjectCollection entrys1 = pay.getDynamicObjectCollection("entryentity1");

			// Each selected index reads entryentity1 at the same index. A null realsum is refused.
			// A zero realsum needs an explanation. Any other amount needs a pay date and a
			// non-zero certificate count. For example, 0 with "waived" passes with no date, but
			// 100 with certificate 0 is refused.
			for (int i = 0; i < rows.length; i++) {
				DynamicObject temp = entrys1.get(rows[i]);
				BigDecimal realsum = temp.getBigDecimal("realsum");
				if (null == realsum) {
					this.getView().showTipNotification(ResManager.loadKDString("“实付金额”为必填项。", "TenPayEdit_8", "scm-ten-formplugin"));
					args.setCancel(true);
					return;
				}
				if (realsum.compareTo(BigDecimal.ZERO) == 0) {
					String explain = temp.getString("explain");
					if (null == explain || "".equals(explain)) {
						this.getView().showTipNotification(ResManager.loadKDString("“实付金额”为0，“缴费说明”不允许为空。", "TenPayEdit_9", "scm-ten-formplugin"));
						args.setCancel(true);
						return;
					}
				} else {
					// 缴费日期
					if (temp.get("paytime") == null) {
						this.getView().showTipNotification(ResManager.loadKDString("“实付金额”不为0，“缴费日期”不允许为空。", "TenPayEdit_10", "scm-ten-formplugin"));
						args.setCancel(true);
						return;
					}
					// 缴费凭证
					int certificate = temp.getInt("certificate");
					if (certificate == 0) {
						this.getView().showTipNotification(ResManager.loadKDString("“实付金额”不为0，“付费凭证”不允许为空。", "TenPayEdit_11", "scm-ten-formplugin"));
						args.setCancel(true);
						return;
					}
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		DynamicObject pay = this.getModel().getDataEntity(true);
		String operateKey = args.getOperateKey();
		// 缴费
		if (operateKey.equals("save")) {
			// A failed save only writes the failure log, but the file cleanup below still runs.
			if (args.getOperationResult().isSuccess()) {
				CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
				int[] rows = cardEntry.getSelectRows();
				MainEntityType payListMainType = EntityMetadataCache
						.getDataEntityType(FormTypeConstants.getFormConstant("pay_list", this.getClass()));
				DynamicObjectCollection entrys1 = pay.getDynamicObjectCollection("entryentity1");
				// 根据paylistid循环更新
				for (int i = 0; i < rows.length; i++) {
					DynamicObject temp = entrys1.get(rows[i]);
					Long id = temp.getLong("id");
					// 供应商报名信息
					DynamicObject payList = bidPayService.getPayListById(id);
					payList.set("realsum", temp.get("realsum"));
					payList.set("paytime", temp.get("paytime"));
					payList.set("explain", temp.get("explain"));
					payList.set("certificate", temp.get("certificate"));
					// 已缴费
					payList.set("status", "1");
					BusinessDataServiceHelper.save(payListMainType, new DynamicObject[] { payList });

					// 招标立项缴费信息
					QFilter qFilter = new QFilter("bidsection.supplierentry.paylistid", "=", id);
					DynamicObject payEdit = QueryServiceHelper.queryOne("bid_pay", "id", new QFilter[] { qFilter });
					if (null != payEdit) {
						MainEntityType payMainType = EntityMetadataCache.getDataEntityType("bid_pay");
						payEdit = BusinessDataServiceHelper.loadSingle(payEdit.get("id"), "bid_pay");
						DynamicObjectCollection bidSections = payEdit.getDynamicObjectCollection("bidsection");
						for (int k = 0; k < bidSections.size(); k++) {
							DynamicObjectCollection supllierEntrys = bidSections.get(k)
									.getDynamicObjectCollection("supplierentry");
							for (int j = 0; j < supllierEntrys.size(); j++) {
								DynamicObject entry = supllierEntrys.get(j);
								long paylistid = entry.getLong("paylistid");
								if (paylistid == id) {
									entry.set("realsum", temp.get("realsum"));
									entry.set("paytime", temp.get("paytime"));
									entry.set("explain", temp.get("explain"));
									entry.set("certificate", temp.get("certificate"));
									// 已缴费
									entry.set("status", "1");
								}
							}
						}
						BusinessDataServiceHelper.save(payMainType, new DynamicObject[] { payEdit });
					}
					
					//发送消息
					sendMessage(operateKey, id, payList);
				}

				// 记录日志
				LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("缴费", "TenPayEdit_12", "scm-ten-formplugin"),
						ResManager.loadKDString("缴费成功", "TenPayEdit_13", "scm-ten-formplugin"));

				// return 刷新参数
				Map<String, Object> map = new HashMap<>();
				map.put("success", "success");
				// The success flag returned to the parent page lets it refresh.
				this.getView().returnDataToParent(map);
			} else {
				LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("缴费", "TenPayEdit_12", "scm-ten-formplugin"),
						ResManager.loadKDString("缴费失败", "TenPayEdit_14", "scm-ten-formplugin"));
			}
		}
		// Runs after every operation, not only save. Rows outside the current selection lose their
		// certificate file. On close the selection counts as empty, so every row's file is
		// removed.
		CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
		int[] rows = cardEntry.getSelectRows();
		if (operateKey.equals("close")) {
			rows = new int[0];
		}
		// 删除未选中的文件
		DynamicObjectCollection entrys1 = pay.getDynamicObjectCollection("entryentity1");
		// For example, with three rows and selection [0, 2], only the file of row 1 is deleted.
		for (int i = 0; i < entrys1.size(); i++) {
			boolean isChoose = false;
			for (int j = 0; j < rows.length; j++) {
				if (i == rows[j]) {
					isChoose = true;
					break;
				}
			}
			if (!isChoose) {
				DynamicObject temp = entrys1.get(i);
				Long id = temp.getLong("id");
				// 缴费凭证单据
				DynamicObject file = bidPayFileService.getOneFileRecordByPaylistid(id, "id");
				if (null != file) {
					String pkId = file.getString("id");
					// 删除附件，及单据
					try (TXHandle h = TX.requiresNew()) {
						try {
							BidFileHelper.removeAllFile("bid_pay_file", pkId, "attachmentpanelap");
						} catch (Throwable ex) {
							h.markRollback();
							throw ex;
						}
					}
					MainEntityType t = EntityMetadataCache.getDataEntityType("bid_pay_file");
					BusinessDataServiceHelper.delete(t, new Object[] { pkId });
				}
			}
		}
	}

	/**
	 * Required by CellClickListener. Double clicks do nothing.
	 */
	@Override
	public void cellDoubleClick(CellClickEvent event) {
	}

	private void sendMessage(String operateKey, Long id, DynamicObject payList) {
		String title = "";
		String content = "";
		HashMap<String, Object> msgParam = new HashMap<>();

		DynamicObject supplier = null;
		// The supplier is picked with the same rule as in beforeBindData, and its name goes into
		// the message content.
		if ("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list", this.getClass()))) {
			supplier = SupplierUtil.getRESMSupplier();
		} else {
			supplier = SupplierUtil.getSupplier();
		}

		// 提交立项标书费通知采购、负责人缴费成功，并查看缴费凭证
		if ("0".equals(payList.getString("type"))) {
			title = String.format(ResManager.loadKDString("您好，您有一条<%s>供应商缴费消息，请及时处理。 ", "TenPayEdit_15", "scm-ten-formplugin"),
					payList.getDynamicObject("bidproject").getString("name"));
			content = String.format(
					ResManager.loadKDString("您好，供应商%1$s已提交<%2$s>标书费的缴费凭证，请及时处理。  ", "TenPayEdit_16", "scm-ten-formplugin"),
					supplier.getString("name"),
					payList.getDynamicObject("bidproject").getString("name"));
			DynamicObject bidProject = payList.getDynamicObject("bidproject");
			DynamicObject bidproject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
					FormTypeConstants.getFormConstant("project", this.getClass()));
			// 根据项目id，查询缴费信息id
			QFilter qFilter1 = new QFilter("bidproject.id", "=", bidProject.getPkValue());
			QFilter qFilter2 = new QFilter("type", "=", payList.getString("type"));
			DynamicObject pay = QueryServiceHelper.queryOne("bid_pay", "id", new QFilter[] { qFilter1, qFilter2 });
			if (pay != null) {
				pay = BusinessDataServiceHelper.loadSingle(pay.get("id"), "bid_pay");
				msgParam.put("pkId", pay.getPkValue());
			}
			msgParam.put("id", id);
			msgParam.put("title", null);
			msgParam.put("content", null);
			msgParam.put("operation", operateKey);
			msgParam.put("urlParams", Arrays.asList("formId", "pkId"));

			// 项目负责人或采购人员
			DynamicObjectCollection memberColl = bidproject.getDynamicObjectCollection("memberentity");
			HashSet<DynamicObject> memberSet = new HashSet<>();
			List<Long> receiveUserIds = new ArrayList<>();
			// 是项目采购人员
			for (DynamicObject member : memberColl) {
				String[] values = member.getString("respbusiness").split(",");
				if (values != null && values.length > 0) {
					for (int m = 0; m < values.length; m++) {
						if ("16".equals(values[m])) {
							memberSet.add(member.getDynamicObject("user"));
						}
					}
				}
				if (member.getBoolean("isdirector")) {
					memberSet.add(member.getDynamicObject("user"));
				}
			}
			if (!memberSet.isEmpty()) {
				for (DynamicObject set : memberSet) {
					receiveUserIds.add(set.getLong("id"));
				}
			}

			// 跳入招标-缴费清单页面；
			if ("ten".equals(this.getModel().getDataEntityType().getAppId())) {
				msgParam.put("tplScene", "tenpaydocfee");
				// A message link record is created and saved first, and its new id becomes the
				// pkId the message opens.
				Long bid = makeMessagePayInfo(bidproject, id, "bid");
				msgParam.put("formId", "bid_playrecord_playlist");
				msgParam.put("pkId", bid);
				msgParam.put("appId", "bid");
				msgParam.put("msgentity", "bid_pay_list");
				String bidType = MessageChannelUtil.getNotifyType("tenpaydocfee", "bid_pay_list");
				MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, bidType);
			} else {
				// 跳入寻源招投标-缴费清单页面；
				msgParam.put("tplScene", "resppaydocfee");
				Long bid = makeMessagePayInfo(bidproject, id, "rebm");
				msgParam.put("formId", "rebm_playrecord_playlist");
				msgParam.put("pkId", bid);
				msgParam.put("appId", "rebm");
				msgParam.put("msgentity", "rebm_pay_list");
				String bidType = MessageChannelUtil.getNotifyType("resppaydocfee", "rebm_pay_list");
				MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, bidType);
			}
		}

		if ("1".equals(payList.getString("type"))) {
			title = String.format(ResManager.loadKDString("您好，您有一条<%s>供应商缴费消息，请及时处理。  ", "TenPayEdit_17", "scm-ten-formplugin"),
					payList.getDynamicObject("bidproject").getString("name"));
			content = String.format(ResManager.loadKDString("您好，供应商%1$s已提交<%2$s>%3$s投标保证金缴费凭证，请及时处理。", "TenPayEdit_18", "scm-ten-formplugin"),
					supplier.getString("name"), payList.getDynamicObject("bidproject").getString("name"),
					payList.getString("sectionname"));
			// 根据项目id，查询缴费信息id
			DynamicObject bidProject = payList.getDynamicObject("bidproject");
			DynamicObject bidproject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
					FormTypeConstants.getFormConstant("project", this.getClass()));
			QFilter qFilter1 = new QFilter("bidproject.id", "=", bidProject.getPkValue());
			QFilter qFilter2 = new QFilter("type", "=", payList.getString("type"));
			DynamicObject pay = QueryServiceHelper.queryOne("bid_pay", "id", new QFilter[] { qFilter1, qFilter2 });
			if (null != pay) {
				pay = BusinessDataServiceHelper.loadSingle(pay.get("id"), "bid_pay");
				msgParam.put("pkId", pay.getPkValue());
			}
			msgParam.put("id", id);
			msgParam.put("title", null);
			msgParam.put("content", null);
			// appId starts as "bid" here and is replaced by "rebm" in the second branch below.
			msgParam.put("appId", "bid");
			msgParam.put("operation", operateKey);
			msgParam.put("urlParams", Arrays.asList("formId", "pkId"));

			// 项目负责人或采购人员
			DynamicObjectCollection memberColl = bidproject.getDynamicObjectCollection("memberentity");
			HashSet<DynamicObject> memberSet = new HashSet<>();
			List<Long> receiveUserIds = new ArrayList<>();
			// 是项目采购人员
			for (DynamicObject member : memberColl) {
				String[] values = member.getString("respbusiness").split(",");
				if (values != null && values.length > 0) {
					for (int m = 0; m < values.length; m++) {
						if ("16".equals(values[m])) {
							memberSet.add(member.getDynamicObject("user"));
						}
					}
				}
				if (member.getBoolean("isdirector")) {
					memberSet.add(member.getDynamicObject("user"));
				}
			}
			if (!memberSet.isEmpty()) {
				for (DynamicObject set : memberSet) {
					receiveUserIds.add(set.getLong("id"));
				}
			}

			// 跳入招标-缴费清单（投标保证金缴费）；
			if ("ten".equals(this.getModel().getDataEntityType().getAppId())) {
				msgParam.put("tplScene", "tenpaytenfee");
				// 插入消息关联数据
				Long bid = makeMessagePayInfo(bidproject, id, "bid");
				msgParam.put("formId", "bid_playrecord_playlist");
				msgParam.put("pkId", bid);
				msgParam.put("appId", "bid");
				msgParam.put("msgentity", "bid_pay_list");
				String bidType = MessageChannelUtil.getNotifyType("tenpaytenfee", "bid_pay_list");
				MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, bidType);
			} else {
				// 跳入寻源招投标—缴费清单（保证金缴费）
				msgParam.put("tplScene", "resppaytenfee");
				Long bid = makeMessagePayInfo(bidproject, id, "rebm");
				msgParam.put("formId", "rebm_playrecord_playlist");
				msgParam.put("pkId", bid);
				msgParam.put("appId", "rebm");
				msgParam.put("msgentity", "rebm_pay_list");
				String bidType = MessageChannelUtil.getNotifyType("resppaytenfee", "rebm_pay_list");
				MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, bidType);
			}
		}
	}

	// 根据缴费清单id，项目，构建消息中心标识对象的数据
	public Long makeMessagePayInfo(DynamicObject bidproject, Long payListId, String appId) {
		// The entity name is built from the app id, e.g. "bid" gives bid_playrecord_playlist.
		MainEntityType payMainType = EntityMetadataCache.getDataEntityType(appId + "_playrecord_playlist");
		DynamicObject typeRecord = new DynamicObject(payMainType);
		// The id is generated before saving, so it can be returned without reading the record
		// back.
		long genLongId = ID.genLongId();
		typeRecord.set("id", genLongId);
		// 关联项目
		DynamicObject bidProjectF7 = null;
		// "bid" loads the project as bidproject_f7. Any other app id loads it as
		// rebm_bidproject_f7.
		if (StringUtils.equals("bid", appId)) {
			bidProjectF7 = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), "bidproject_f7");
		} else {
			bidProjectF7 = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), "rebm_bidproject_f7");
		}
		typeRecord.set("bidproject", bidProjectF7);
		// 实体
		typeRecord.set("entitytypeid", appId + "_playrecord_playlist");
		// 03 缴费
		typeRecord.set("playrecordtype", "03");
		// 参照分录
		DynamicObjectCollection entryentity = typeRecord.getDynamicObjectCollection("refrenceentity");
		// A single reference row ties the record to the pay list id.
		DynamicObject addNew = entryentity.addNew();
		addNew.set("playlistid", payListId);
		SaveServiceHelper.save(new DynamicObject[] { typeRecord });

		return genLongId;
	}
}
