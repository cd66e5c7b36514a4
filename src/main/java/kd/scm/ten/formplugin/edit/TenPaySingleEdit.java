/*
 * Handles a supplier's payment entry for one pay list record: it validates and saves the payment,
 * keeps attachment records in step with the form, and notifies project staff. On bind and after
 * each successful save, the current attachments of the entry's file record are snapshotted into
 * the page cache. The upload buttons open a modal attachment form whose return value sets the
 * attachment count on the "certificate" field. Before save, the project, the bid opening and the
 * amount fields are checked. After a successful save, the values are copied to the pay list record
 * and to matching supplier rows of the registration bill, and a message is sent. On close, the
 * attachments are restored from the cached snapshot, or the file record is deleted when no
 * snapshot exists.
 */
package kd.scm.ten.formplugin.edit;

import com.alibaba.fastjson.JSONArray;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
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
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.ten.common.util.CommonUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * Throughout the class, forms and entities are chosen by the bound entity's app id: "ten" selects
 * the bid_ variants and any other app id selects the rebm_ variants.
 */
public class TenPaySingleEdit extends AbstractFormPlugin implements CellClickListener {

	// 缴费账单
	private IBidPayService bidPayService = new BidPayServiceImpl();
	/**
	 * 缴费账单凭证
	 */
	private IBidPayFileService bidPayFileService = new BidPayFileServiceImpl();
	 
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// click never checks which button fired, so all three buttons open the same attachment
		// form.
		this.addClickListeners(new String[]{"btn_upload", "btn_upload1", "btn_upload2"});
	}

	@Override
	public void afterBindData(EventObject e) {
		// The code uses this entity's own id as the pay list id everywhere: for the file lookup,
		// the cache keys and getPayListById.
		DynamicObject pay = this.getModel().getDataEntity(true);
		String status = pay.getString("status");
		// Only status "4" or "0" shows the submit bar; any other status, including null, hides it.
		// The same two values decide whether click opens the attachment form for editing.
		if ("4".equals(status) || "0".equals(status)) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
		}else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
		}
		String pageId = "";
		if("ten".equals(this.getModel().getDataEntityType().getAppId())) {
			pageId = "bid_pay_file";
		}else {
			pageId = "rebm_pay_file";
		}
		// Takes the attachment snapshot at bind time, which the close handler later uses to undo
		// uploads that were never saved.
		cacheFiles(pay, pageId);
	}

	/**
	 * Writes one JSON entry per attachment under "<id>_file<i>", then the count under
	 * "<id>_filesize" and the file record id under "<id>_fileId". For example, pay id 100 with two
	 * attachments gives 100_file0, 100_file1, 100_filesize="2" and 100_fileId. Nothing is written
	 * when no file record exists.
	 */
	private void cacheFiles(DynamicObject pay, String pageId) {
		DynamicObject file = bidPayFileService.getOneFileRecordByPaylistid(pay.getLong("id"), "id");
		if(null != file) {
			// Attachments are read from the "attachmentpanelap" panel of the file record on the
			// attachment form chosen by app id.
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(pageId, file.get("id"), "attachmentpanelap");
			int num = attachments.size();
			for(int i = 0; i < num; i++) {
				this.getPageCache().put(pay.getString("id")+"_file"+i, JSONArray.toJSONString(attachments.get(i)));
			}
			this.getPageCache().put(pay.getString("id")+"_filesize", num+"");
			this.getPageCache().put(pay.getString("id")+"_fileId", file.get("id").toString());
		}
	}

	@Override
	public void click(EventObject event) {
		Map<String,Object> map = new HashMap<>();
		if("ten".equals(this.getModel().getDataEntityType().getAppId())) {
			map.put("formId", "bid_pay_file");
		}else {
			map.put("formId", "rebm_pay_file");
		}
		DynamicObject pay = this.getModel().getDataEntity(true);
		Long paylistid = pay.getLong("id");
		String status = pay.getString("status");
		// Starts as ADDNEW. Status "4"/"0" with an existing file opens that record in EDIT, and
		// without one creates a new record. Any other status opens VIEW, passing pkId only when a
		// file exists.
		OperationStatus operationStatus = OperationStatus.ADDNEW;
		DynamicObject file = bidPayFileService.getOneFileRecordByPaylistid(paylistid, "id");
		if ("4".equals(status) || "0".equals(status)) {
			if(null != file) {
				String pkId = file.getString("id");
				map.put("pkId", pkId);
				operationStatus = OperationStatus.EDIT;
			}
		}else {
		    if(null != file) {
		    	String pkId = file.getString("id");
		        map.put("pkId", pkId);
		    }
		    operationStatus = OperationStatus.VIEW;
		}
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
		// closedCallBack reads "clickFieldName" back from the child's return data to know which
		// field receives the attachment count. "paylistid" lets the child link a new file record
		// to this pay list.
		showParameter.setCustomParam("clickFieldName", "certificate");
		showParameter.setCustomParam("paylistid", paylistid);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(operationStatus);
		// The action id stays "bid_pay_file" even when the rebm form is shown, because
		// closedCallBack matches on this exact value.
		CloseCallBack callBack = new CloseCallBack(this, "bid_pay_file");
		showParameter.setCloseCallBack(callBack);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Return data must hold a String "clickFieldName" and an Integer "size"; the field is set
		// to the count. The dirty flag is then cleared so this update alone does not mark the form
		// changed.
		if ("bid_pay_file".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
			Map<String, Object> map = (Map) closedCallBackEvent.getReturnData();
			String clickFieldName = (String) map.get("clickFieldName");
			Integer size = (Integer) map.get("size");
			this.getModel().setValue(clickFieldName, size);
			this.getModel().setDataChanged(false);
		}
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate)args.getSource();
		String operateKey = operate.getOperateKey();
		// Only "btn_save" is validated. Checks run in order, and the first failure shows a tip,
		// cancels the operation and returns.
		if (operateKey.equals("btn_save")) {
			DynamicObject pay = this.getModel().getDataEntity(true);
			// Resolves the project through the pay list record, because the project reference is
			// read from that record.
			DynamicObject paylist = bidPayService.getPayListById((Long)pay.getPkValue());
			//获取表头的项目Id
			Long projectId = (Long) paylist.getDynamicObject("bidproject").getPkValue();

			QFilter qFilter1 = new QFilter("id", "=", projectId);
			// 查询所选的单据对应的记录立项的单据状态
			DynamicObject bidProject = QueryServiceHelper.queryOne("bid_project", "id, billstatus, bidopendeadline, bidopentype, bidopentime, techopenbidtime",
					new QFilter[] { qFilter1 });
			if (bidProject == null) {
				this.getView().showTipNotification(ResManager.loadKDString("你选择的记录立项不存在。", "TenPaySingleEdit_0", "scm-ten-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			if (BillStatusEnum.INVALID.getVal().equals(bidProject.getString("billstatus"))) {
				this.getView().showTipNotification(ResManager.loadKDString("你选择的记录立项已作废，不允许再进行操作。", "TenPaySingleEdit_1", "scm-ten-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// 查询开标记录
			DynamicObject bidOpen = null;
			// Picks the opening record to check. TECHBUSINESS looks up the technical-opening
			// record, BUSSINESSTECH the business-opening record, and any other type takes a single
			// bid_bidopen row for the project.
			String bidOpenType = bidProject.getString("bidopentype");
			if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)) {
				// 分类开标，先开技术
				QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
				qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
				bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id, billstatus", new QFilter[] { qFilter });
			} else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)) {
				// 分类开标，先开商务
				QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
				qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
				bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id, billstatus", new QFilter[] { qFilter });
			} else {
				// 同时开标
				QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
				bidOpen = QueryServiceHelper.queryOne("bid_bidopen", "id, billstatus", new QFilter[] { qFilter });
			}
			
			// A non-null deadline from CommonUtil takes precedence. Only the deadline is compared
			// with now, and the opening record's status is consulted only when no deadline is
			// found. Example: with a deadline tomorrow, save passes even if the opening record is
			// "O"; with a deadline yesterday, it is cancelled.
			Date bidopendeadline = CommonUtil.getOpenDeadLineDateFiled(bidProject);
			if(null != bidopendeadline) {
				Date newDate = new Date();
				boolean before = bidopendeadline.before(newDate);
				if(before) {
					this.getView().showTipNotification(ResManager.loadKDString("你选择的数据“开标时间”已截止，不允许缴费。", "TenPaySingleEdit_2", "scm-ten-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}else if(null != bidOpen) {
				// "O" is rejected with the already-opened message and "P" with the
				// opening-in-progress message; any other status passes.
				String billstatus = bidOpen.getString("billstatus");
				if(billstatus.equals("O")) {
					this.getView().showTipNotification(ResManager.loadKDString("你选择的数据已开标，不允许缴费。", "TenPaySingleEdit_3", "scm-ten-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}else if(billstatus.equals("P")) {
					this.getView().showTipNotification(ResManager.loadKDString("你选择的数据正在开标中，不允许缴费。", "TenPaySingleEdit_4", "scm-ten-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
			// A null amount is always rejected. For zero the explanation must be non-empty;
			// otherwise a pay time and a non-zero certificate count are required. Example: realsum
			// 50 with a pay time but certificate 0 is rejected by the last check.
			BigDecimal realsum = pay.getBigDecimal("realsum");
			if(null == realsum) {
				this.getView().showTipNotification(ResManager.loadKDString("“实付金额”为必填项。", "TenPaySingleEdit_5", "scm-ten-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// compareTo treats 0.00 as zero, which BigDecimal.equals would not because the scales
			// differ.
			if(realsum.compareTo(BigDecimal.ZERO) == 0) {
				String explain = pay.getString("explain");
				if(null == explain || "".equals(explain)) {
					this.getView().showTipNotification(ResManager.loadKDString("“实付金额”为0，“缴费说明”不允许为空。", "TenPaySingleEdit_6", "scm-ten-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}else {
				// certificate holds the attachment count written back by closedCallBack, so 0
				// means nothing was uploaded.
				int certificate = pay.getInt("certificate");
				if(pay.get("paytime") == null) {
					this.getView().showTipNotification(ResManager.loadKDString("“实付金额”不为0，“缴费日期”不允许为空。", "TenPaySingleEdit_7", "scm-ten-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				if(certificate == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("“实付金额”不为0，“付费凭证”不允许为空。", "TenPaySingleEdit_8", "scm-ten-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		DynamicObject pay = this.getModel().getDataEntity(true);
		String operateKey = args.getOperateKey();
		if (operateKey.equals("btn_save")) {
			// The dirty flag is cleared for every save, including failed ones.
			this.getModel().setDataChanged(false);
			if (args.getOperationResult().isSuccess()) {
				Long id = pay.getLong("id");
				String listPageId = "";
				String payPageId = "";
				if("ten".equals(this.getModel().getDataEntityType().getAppId())) {
					listPageId = "bid_pay_list";
					payPageId = "bid_pay";
				}else {
					listPageId = "rebm_pay_list";
					payPageId = "rebm_pay";
				}
				MainEntityType payListMainType = EntityMetadataCache.getDataEntityType(listPageId);
				// Copies the four payment fields and status "1" onto the pay list record and saves
				// it through the list entity's metadata.
				DynamicObject payList = bidPayService.getPayListById(id);
				payList.set("realsum", pay.get("realsum"));
				payList.set("paytime", pay.get("paytime"));
				payList.set("explain", pay.get("explain"));
				payList.set("certificate", pay.get("certificate"));
				payList.set("status", "1");
				SaveServiceHelper.save(payListMainType,new DynamicObject[]{payList});
				
				// Finds the registration bill whose supplier entries point at this pay list id,
				// then reloads it in full so its entry collections can be edited.
				QFilter qFilter = new QFilter("bidsection.supplierentry.paylistid", "=", id);
				DynamicObject payEdit = QueryServiceHelper.queryOne(payPageId,"id", new QFilter[] { qFilter });
				if(null != payEdit) {
					MainEntityType payMainType = EntityMetadataCache.getDataEntityType("bid_pay");
					payEdit = BusinessDataServiceHelper.loadSingle(payEdit.get("id"), "bid_pay");
					DynamicObjectCollection bidSections = payEdit.getDynamicObjectCollection("bidsection");
					// Walks every section and every supplier row and updates each row whose
					// paylistid equals this id; the Long id is unboxed for the comparison.
					for (int i = 0; i < bidSections.size(); i++) {
						DynamicObjectCollection supllierEntrys = bidSections.get(i).getDynamicObjectCollection("supplierentry");
						for(int j = 0; j < supllierEntrys.size(); j++) {
							DynamicObject entry = supllierEntrys.get(j);
							long paylistid = entry.getLong("paylistid");
							if(paylistid == id) {
								entry.set("realsum", pay.get("realsum"));
								entry.set("paytime", pay.get("paytime"));
								entry.set("explain", pay.get("explain"));
								entry.set("certificate", pay.get("certificate"));
								entry.set("status", "1");
				 			}
						}
					}
					SaveServiceHelper.save(payMainType, new DynamicObject[]{payEdit});
					// A message is sent only when a registration bill was found; the log entry and
					// the parent notification below happen either way.
					sendMessage(operateKey, id, payList);
				}
				LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("缴费","TenPaySingleEdit_9", "scm-ten-formplugin", new Object[0]), ResManager.loadKDString("缴费成功", "TenPaySingleEdit_10","scm-ten-formplugin", new Object[0]));
				Map<String,Object> map = new HashMap<>();
				map.put("success","success");
				// The parent receives a "success" marker once the save has succeeded.
				this.getView().returnDataToParent(map);
			}else {
				LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("缴费","TenPaySingleEdit_9", "scm-ten-formplugin", new Object[0]), ResManager.loadKDString("缴费失败", "TenPaySingleEdit_11","scm-ten-formplugin", new Object[0]));
			}
		}
		String pageId = "";
		if("ten".equals(this.getModel().getDataEntityType().getAppId())) {
			pageId = "bid_pay_file";
		}else {
			pageId = "rebm_pay_file";
		}
		// A successful save caches the saved attachments, so a later close keeps them.
		if (operateKey.equals("btn_save") && args.getOperationResult().isSuccess()) {
			cacheFiles(pay, pageId);
		}
		// Close runs whether or not the form was saved, and rolls attachments back to the state
		// cached at bind time or at the last successful save.
		if (operateKey.equals("close")) {
			// Presence of a cached file id means a snapshot exists. The keys are written together
			// in cacheFiles, so "_filesize" can be parsed whenever "_fileId" is set.
			String fileId = this.getPageCache().get(pay.getString("id")+"_fileId");
			if(null != fileId && !"".equals(fileId)) {
				int num = Integer.parseInt(this.getPageCache().get(pay.getString("id")+"_filesize"));
				List<Map<String,Object>> attachments = new ArrayList<>();
				if(0 != num) {
					for(int i = 0; i < num; i++) {
						String temp = this.getPageCache().get(pay.getString("id")+"_file"+i);
						// Each cached string is parsed back to the attachment map that cacheFiles
						// serialized.
						Map<String,Object> map = (Map<String, Object>) JSONArray.parse(temp);
						String url = (String) map.get("url");
						// The stored url is replaced with the decoded path from getUrlPath before
						// the map is uploaded again.
						map.put("url", getUrlPath(url));
						attachments.add(map);
					}
					// 重新上传前先清空已有附件
					try(TXHandle h = TX.requiresNew()){
						// Removal runs in its own new transaction, which is marked for rollback
						// and rethrown on any error; the upload that follows runs outside it.
						try {
							BidFileHelper.removeAllFile(pageId, fileId, "attachmentpanelap");
						} catch (Throwable ex) {
							h.markRollback();
							throw ex;
						}
	        	   }
					AttachmentServiceHelper.upload(pageId, fileId, "attachmentpanelap", attachments);
				}else {
					try(TXHandle h = TX.requiresNew()){
						try {
							BidFileHelper.removeAllFile(pageId, fileId, "attachmentpanelap");
						} catch (Throwable ex) {
							h.markRollback();
							throw ex;
						}
	        	   }
					MainEntityType t = EntityMetadataCache.getDataEntityType(pageId);
					BusinessDataServiceHelper.delete(t, new Object[] {fileId});
				}
			}else {
				// With no snapshot, any file record created while the form was open is discarded
				// together with its attachments.
				DynamicObject file = bidPayFileService.getOneFileRecordByPaylistid(pay.getLong("id"), "id");
				if(null != file) {
					String pkId = file.get("id").toString();
					try(TXHandle h = TX.requiresNew()){
						try {
							BidFileHelper.removeAllFile(pageId, pkId, "attachmentpanelap");
						} catch (Throwable ex) {
							h.markRollback();
							throw ex;
						}
	        	   }
					MainEntityType t = EntityMetadataCache.getDataEntityType(pageId);
					BusinessDataServiceHelper.delete(t, new Object[] {pkId});
				}
			}
		}
	}

	/**
	 * Extracts and URL-decodes the part after "path=/" up to the first "&kdedcba". Example:
	 * "x?path=/a%2Fb.pdf&kdedcba=1" yields "a/b.pdf". Without "path=/", the whole url up to
	 * "&kdedcba" is decoded. UTF-8 is always supported, so the wrapping RuntimeException is not
	 * expected to fire.
	 */
	private static String getUrlPath(String url) {
		String[] urlArr = url.split("path=/");
		try {
			if (urlArr.length > 1) {
				String[] desUrlArr = urlArr[1].split("&kdedcba");
				return URLDecoder.decode(desUrlArr[0], "UTF-8");// 避免源文件的链接带有中文数字或者字母
			} else {
				String[] desUrlArr = urlArr[0].split("&kdedcba");
				return URLDecoder.decode(desUrlArr[0], "UTF-8");// 避免源文件的链接带有中文数字或者字母
				
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	}


	@Override
	public void cellDoubleClick(CellClickEvent event) {

	}

	@Override
	public void cellClick(CellClickEvent event) {

	}
	

  
	
	/**
	 * Sends a notice for pay list type "0" or "1" only; other types send nothing. Recipients are
	 * the project members whose "respbusiness" list contains "16" or who are directors,
	 * deduplicated through a set. Each send first creates a play-record entry whose id becomes the
	 * message's pkId.
	 */
	private void sendMessage(String operateKey, Long id, DynamicObject payList){
		String title = "";
		String content = "";
		HashMap<String, Object> msgParam = new HashMap<>();
		DynamicObject supplier = null;
		// Picks the supplier lookup by the configured pay list form constant rather than by the
		// app id used elsewhere.
		if("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list", this.getClass()))) {
			supplier = SupplierUtil.getRESMSupplier();
		}else {
			supplier = SupplierUtil.getSupplier();
		}
		// Type "0" uses the "tenpaydocfee" or "resppaydocfee" template, chosen by app id.
		if("0".equals(payList.getString("type"))) {
			title = String.format(ResManager.loadKDString("您好，您有一条<%1$s>供应商缴费消息，请及时处理。  ",
					"TenPaySingleEdit_12", "scm-ten-formplugin", new Object[0]), 
					payList.getDynamicObject("bidproject").getString("name"));
			content = String.format(ResManager.loadKDString("您好，供应商%1$s已提交<%2$s>标书费的缴费凭证，请及时处理。  ", 
					"TenPaySingleEdit_13", "scm-ten-formplugin", new Object[0]),
					supplier.getString("name"),
					payList.getDynamicObject("bidproject").getString("name"));

			// 获取立项
			DynamicObject bidProject = payList.getDynamicObject("bidproject");
			DynamicObject bidproject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
			QFilter qFilter1 = new QFilter("bidproject.id", "=", bidProject.getPkValue());
			QFilter qFilter2 = new QFilter("type", "=", payList.getString("type"));
			// Looks up the registration bill for the same project and type; without one, this
			// branch sends nothing.
			DynamicObject pay = BusinessDataServiceHelper.loadSingle("bid_pay", "id", new QFilter[] { qFilter1, qFilter2 });
			if(pay != null) {
				msgParam.put("id", id);//记录立项缴费id
				msgParam.put("pkId", pay.getPkValue());//缴费登记id
				msgParam.put("title", null);//消息标题
				msgParam.put("content", null);//消息内容
				msgParam.put("operation", operateKey);
				msgParam.put("urlParams", Arrays.asList("formId","pkId"));//消息跳转url参数
				// 发送给项目的项目负责人和采购员
				DynamicObjectCollection memberColl = bidproject.getDynamicObjectCollection("memberentity");
				HashSet<DynamicObject> memberSet = new HashSet<>();
				List<Long> receiveUserIds = new ArrayList<>();
				for (DynamicObject member : memberColl) {
					// "respbusiness" is a comma-separated list, so "16" matches only as a whole
					// item; for example "3,16" matches and "160" does not.
					String[] values = member.getString("respbusiness").split(",");
					if (values != null && values.length > 0) {
						for (int m = 0; m < values.length; m++) {
							if ("16".equals(values[m])) {// 16为采购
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
				if("ten".equals(this.getModel().getDataEntityType().getAppId())) {
					// Creates the play-record entry and overwrites pkId with its id, so the
					// message link opens that record rather than the registration bill.
					Long bid = makeMessagePayInfo(bidproject, id,"bid");//承接跳转
					msgParam.put("tplScene","tenpaydocfee");//消息模板id
					msgParam.put("formId","bid_playrecord_playlist");
									
                    msgParam.put("pkId", bid);
					msgParam.put("appId","bid");//应用id
					msgParam.put("msgentity","bid_pay_list");  // 单据id
					String notifyType = MessageChannelUtil.getNotifyType("tenpaydocfee", "bid_pay_list");
					MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
				}else {
					Long bid = makeMessagePayInfo(bidproject, id,"rebm");//承接跳转
					msgParam.put("tplScene","resppaydocfee");//消息模板id
					msgParam.put("formId","rebm_playrecord_playlist");
									
                    msgParam.put("pkId", bid);
					msgParam.put("appId","rebm");//应用id
					msgParam.put("msgentity","rebm_pay_list"); // 单据id
					String notifyType = MessageChannelUtil.getNotifyType("resppaydocfee", "rebm_pay_list");
					MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
				}

			}
		}
		// Type "1" uses the "tenpaytenfee" or "resppaytenfee" template, and its content adds the
		// section name.
		if("1".equals(payList.getString("type"))) {
			title = String.format(ResManager.loadKDString("您好，您有一条<%1$s>供应商缴费消息，请及时处理。 ",
					"TenPaySingleEdit_14", "scm-ten-formplugin", new Object[0]),
					payList.getDynamicObject("bidproject").getString("name"));
			content = String.format(ResManager.loadKDString("您好，供应商%1$s已提交<%2$s>%3$s投标保证金缴费凭证，请及时处理。", 
					"TenPaySingleEdit_15", "scm-ten-formplugin", new Object[0]),supplier.getString("name"),
					payList.getDynamicObject("bidproject").getString("name"), payList.getString("sectionname"));
			
			// 获取立项
			DynamicObject bidProject = payList.getDynamicObject("bidproject");
			DynamicObject bidproject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
			QFilter qFilter1 = new QFilter("bidproject.id", "=", bidProject.getPkValue());
			QFilter qFilter2 = new QFilter("type", "=", payList.getString("type"));
			// Queries only the id first and returns early when no registration bill exists, then
			// loads the full bill.
			DynamicObject pay = QueryServiceHelper.queryOne("bid_pay", "id", new QFilter[] { qFilter1, qFilter2 });
			if(null == pay) {
				return;
			}
			pay = BusinessDataServiceHelper.loadSingle(pay.get("id"), "bid_pay");
			msgParam.put("id", id);//记录立项缴费id
			msgParam.put("pkId", pay.getPkValue());//缴费登记id
			msgParam.put("title", null);//消息标题
			msgParam.put("content", null);//消息内容
			// These bid defaults are overwritten by the app-specific values in the branch below.
			msgParam.put("msgentity","bid_pay_list");  // 单据id
			msgParam.put("appId","bid");//应用id
			msgParam.put("operation", operateKey);
			msgParam.put("urlParams", Arrays.asList("formId","pkId"));//消息跳转url参数
			// 发送给项目的项目负责人和采购员
			DynamicObjectCollection memberColl = bidproject.getDynamicObjectCollection("memberentity");
			HashSet<DynamicObject> memberSet = new HashSet<>();
			List<Long> receiveUserIds = new ArrayList<>();
			for (DynamicObject member : memberColl) {
				String[] values = member.getString("respbusiness").split(",");
				if (values != null && values.length > 0) {
					for (int m = 0; m < values.length; m++) {
						if ("16".equals(values[m])) {// 16为采购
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
			if("ten".equals(this.getModel().getDataEntityType().getAppId())) {
				Long bid = makeMessagePayInfo(bidproject, id,"bid");//承接跳转
				msgParam.put("tplScene","tenpaytenfee");//消息模板id
				msgParam.put("formId","bid_playrecord_playlist");
								
                msgParam.put("pkId", bid);
				msgParam.put("appId","bid");//应用id
				msgParam.put("msgentity","bid_pay_list");  // 单据id
				String notifyType = MessageChannelUtil.getNotifyType("tenpaytenfee", "bid_pay_list");
				MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
			}else {
				Long bid = makeMessagePayInfo(bidproject, id,"rebm");//承接跳转
				msgParam.put("tplScene","resppaytenfee");//消息模板id
				msgParam.put("formId","rebm_playrecord_playlist");
								
                msgParam.put("pkId", bid);
				msgParam.put("appId","rebm");//应用id
				msgParam.put("msgentity","rebm_pay_list"); // 单据id
				String notifyType = MessageChannelUtil.getNotifyType("resppaytenfee", "rebm_pay_list");
				MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
			}
		}
	}
	
	/**
	 * Builds and saves one new "<appId>_playrecord_playlist" record with a freshly generated id
	 * and type "03". Its project reference is loaded from "bidproject_f7" for "bid" and from
	 * "rebm_bidproject_f7" for anything else, and it gets one reference row holding the pay list
	 * id. Example: appId "rebm" saves a rebm_playrecord_playlist record. Every call saves a new
	 * record and returns its id.
	 */
	public Long makeMessagePayInfo(DynamicObject bidproject, Long payListId,String appId) {
		MainEntityType payMainType = EntityMetadataCache.getDataEntityType(appId+"_playrecord_playlist");
		DynamicObject typeRecord = new DynamicObject(payMainType);
		long genLongId = ID.genLongId();
		typeRecord.set("id", genLongId);
		DynamicObject bidProjectF7 = null;
		if(StringUtils.equals("bid", appId)){
			bidProjectF7 = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), "bidproject_f7");
		}
		else{
			bidProjectF7 = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), "rebm_bidproject_f7");
		}
		typeRecord.set("bidproject", bidProjectF7);
		typeRecord.set("entitytypeid", appId+"_playrecord_playlist");
		typeRecord.set("playrecordtype", "03");
		DynamicObjectCollection entryentity = typeRecord.getDynamicObjectCollection("refrenceentity");
		DynamicObject addNew = entryentity.addNew();
		addNew.set("playlistid", payListId);
		SaveServiceHelper.save(new DynamicObject[] { typeRecord });
		return genLongId;
	}

}
