package kd.scm.ten.formplugin.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidPubStrategyEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.common.util.CommonUtil;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;
import kd.scm.ten.formplugin.util.ChargeStagePdUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * Tender edit form plugin. Handles downloading and displaying the bid documents,
 * and checks whether the supplier has paid the required tender fees and margins
 * before those documents are released.
 */
public class MyTenderEditPlugin extends TenBaseFormPlugin implements TabSelectListener,RowClickEventListener,AttachmentDownloadListener {

	/**
	 * 只查询当前账号的
	 * @param isFromClick
	 */
	public void handlerBidFile(boolean isFromClick) {
		String appId = null;
		String formId = null;
		DynamicObject bidProject = this.getModel().getDataEntity(true).getDynamicObject("bidproject");
		Set<Long> supplierIds = new HashSet<>();
		// When the pay list form is the "rebm" variant, the single RESM supplier is used;
		// otherwise every supplier linked to the current user is matched.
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
		// Only publish bills in status P, J or X count, newest first, so the first row is the
		// latest release.
		DynamicObjectCollection dyns = orm.query(FormTypeConstants.getFormConstant("bidpublish",this.getClass()),"id,bidproject.id,sourcepublish,bidsection.id,bidsection.supplierentry.id,bidsection.supplierentry.supplier.id,bidsection.supplierentry.pubstrategy",
				new QFilter[]{new QFilter("bidproject", "=",bidProject.getLong("id")), new QFilter("billstatus", "in", new String[]{"P", "J", "X"})},"createtime desc");
		DynamicObject bidPublish = null;
		if(dyns.size()>0){
			bidPublish = (DynamicObject) dyns.get(0);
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
		if(bidPublish==null){
			// A click only raises a notification, while the initial load writes the tip into the
			// form and shows only the no-file area.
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
			// The app is derived from the prefix of the publish form id, for example "bid_xyz"
			// gives "bid", which maps to "ten"/"ten_mytender"; any other prefix maps to
			// "resp"/"resp_mytender". These values are appended to every download URL.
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
			// Download is blocked when the flag is true or the message is non-empty, because a
			// margin message can survive with the flag reset to false by a later margin row.
			if(key || !StringUtils.isEmpty(str)){
				if(isFromClick){
					this.getView().showTipNotification(str);
				}else{
					Label downTip = (Label)this.getControl("down_tip");
					downTip.setText(str);
					this.setFilePanelShow(true,false,false,false);
				}
			}else{
				// Marks in the page cache that the payment check passed for this page.
				this.getPageCache().put("hasPayed","hasPayed");
				if(isseparatedoc){
					if(isFromClick){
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
						// With separate documents, only the areas that have files are made
						// visible; both lists are bound in every case.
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
						// General attachments are bound to the commercial panel, and both the
						// commercial and technical areas are shown.
						if(!attachments.isEmpty()){
							AttachmentPanel cAttachmentPanel = (AttachmentPanel) this.getView().getControl("com_attachmentpanel");
							cAttachmentPanel.bindData(attachments);
							this.setFilePanelShow(false,false,true,true);
						}
						// No files of any kind replaces all panels with the "no documents" tip.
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
		Map<String,Object> payedCheckMap = new HashMap<String,Object>();
		List<Object> supplierIds = new ArrayList<>();
		if("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list",this.getClass()))) {
			supplierIds = SupplierUtil.getRESMSupplierByUserPkArray();
		}else{
			supplierIds = SupplierUtil.getSupplierPkArray();
		}
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject myTender = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
				TenFormTypeConstants.getFormConstant("mytender",this.getClass()),"bidproject,tenderstatus");
		String tenderStatus = myTender.getString("tenderstatus");
		// An abandoned tender blocks download before any payment records are loaded.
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
		// Starts as blocked, so an unpaid or unconfirmed tender fee with no margins leaves the
		// flag true without setting it again.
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
					// A margin record is dropped when its section is in the under-tender list
					// returned for these suppliers. A blank section name is matched as the
					// localized first-section label, so unnamed margins line up with
					// single-section projects.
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
					// Type "0" is a tender fee and type "1" is a margin; records of any other type
					// end up in neither list.
					if ("0".equals(type)) {
						tenderFee.add(bidPayList[i]);
					} else if ("1".equals(type)) {
						margins.add(bidPayList[i]);
					}
				}
				if (tenderFee.size() > 0 && margins.size() == 0) {
					// Only the first tender-fee record is inspected. Status "0" or "4" means
					// unpaid, "1" means the purchaser has not confirmed, and anything else lets
					// the fee pass.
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
					String chargeStatge = bidProject.getString("chargingstage");
					// Margins are only enforced when the project's charging stage includes
					// "backbook"; otherwise margin records never block download.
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
								// Each margin row overwrites the flag, so the last row in load
								// order decides whether download is blocked, while the message may
								// still come from an earlier row.
								key = false;
							}
						}
					}
				} else if (tenderFee.size() > 0 && margins.size() > 0) {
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
									// Tender fee awaiting confirmation combined with an unpaid or
									// unconfirmed margin gives a combined message; without a
									// "backbook" charge stage, only the fee message is kept and
									// the flag is false.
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
			// A supplier with no pay records for this project is never blocked.
			key = false;
		}

		payedCheckMap.put("downLoadFlag", key);
		payedCheckMap.put("downLoadcheckMsg", str);
		return payedCheckMap;

	}

	/**
	 * Flags map in order to the no-file tip, the single document panel, the commercial panel and
	 * the technical panel. Every area is set on each call, so callers pass the full layout.
	 */
	public void setFilePanelShow(boolean nofile,boolean file,boolean comfile,boolean techfile){
		this.getView().setVisible(nofile, new String[]{"content_bid_file_no"});
		this.getView().setVisible(file, new String[]{"content_bid_file"});
		this.getView().setVisible(comfile, new String[]{"content_bid_file_com"});
		this.getView().setVisible(techfile, new String[]{"content_bid_file_tech"});
	}
}
