package kd.scm.ten.formplugin.edit;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.formplugin.bill.util.OperationLogUtil;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseBillPlugIn;

public class TenBiddingEditPlugin extends TenBaseBillPlugIn implements TabSelectListener{

	private String CACHE_CLICKITEMKEY = "cache_clickitemkey";

	// 撤标确认回调
	@Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if("unsubmitMessage".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 更新撤标次数
            String numberStr = this.getModel().getValue("revokebidnumber").toString();
            // The current withdrawal count must be an integer string, or parseInt throws before
            // anything is changed.
            int number = Integer.parseInt(numberStr);
            this.getModel().setValue("revokebidnumber", number + 1);
            
            this.getModel().setValue("billstatus", "A");
            DynamicObject bidding = this.getModel().getDataEntity(true);
            ArrayList<Integer> zeroRowList = new ArrayList<Integer>();
           
			DynamicObjectCollection entry = bidding.getDynamicObjectCollection("entry");
            if(entry != null && entry.size() > 0) {
               
				for(int i=0;i<entry.size();i++) {
	            	 DynamicObjectCollection supplierDetail = entry.get(i).getDynamicObjectCollection("supplierdetail");
	            	 // A mytenderentry of 0 marks a blank material row added only for the preview.
	            	 // Those rows are collected here and deleted after the loop, so the row
	            	 // indexes stay valid while iterating.
	            	 Long mytenderentryId = entry.get(i).getLong("mytenderentry");
	            	 // -----预览界面-删除供应商空白投标物料行------
	            	if (0 == mytenderentryId){
	            		zeroRowList.add(i);
	            	}
	            	 for (int j = 0; j < supplierDetail.size(); j++) {
	            		 // Rates are shown multiplied by 100 (see afterBindData) but stored as
	            		 // fractions, so they are divided back before saving; for example, 13 on
	            		 // screen is saved as 0.13.
	            		 supplierDetail.get(j).set("taxrate", ((DynamicObject) supplierDetail.get(j)).getBigDecimal("taxrate").divide(new BigDecimal("100")));
	            		 supplierDetail.get(j).set("costrate", ((DynamicObject) supplierDetail.get(j)).getBigDecimal("costrate").divide(new BigDecimal("100")));
	            	 }
	            }
	            // The rate conversion above runs on every row, including the ones about to be
	            // deleted.
	            int[] zeroRowArr = new int[zeroRowList.size()];
	            for (int i = 0; i < zeroRowList.size(); i++) {
	            	zeroRowArr[i] = zeroRowList.get(i);
				}
	            this.getModel().deleteEntryRows("entry", zeroRowArr);
            }
            
            // The saved object is the model's own data entity, so the deleted zero rows and the
            // divided rates are what gets persisted.
            SaveServiceHelper.save(new DynamicObject[] {bidding});
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().setVisible(Boolean.TRUE, new String[] {"save"});
            this.getView().setEnable(Boolean.TRUE, new String[] {"submit"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"unsubmit"});
            this.getView().showSuccessNotification(ResManager.loadKDString("撤标成功。", "TenBiddingEditPlugin_46", "scm-ten-formplugin", new Object[0]));
            // 添加日志
            addLog(ResManager.loadKDString("撤标", "TenBiddingEditPlugin_47", "scm-ten-formplugin", new Object[0]), ResManager.loadKDString("撤标成功。", "TenBiddingEditPlugin_46", "scm-ten-formplugin", new Object[0]));
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("entry");
            // One map per section, holding only its name, is passed to unsubmitBiddingData.
            List<Map<String, String>> list = new ArrayList<>(16);
            if (bidSectionColl != null && bidSectionColl.size() > 0) {
                for (int i = 0; i < bidSectionColl.size(); i++) {
                    Map<String      , String> map = new HashMap<>(16);
                    DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                    String sectionname = bidSectionColl.get(i).getString("sectionname");
                    map.put("name", sectionname);
                    list.add(map);
                    if (supplierColl != null && supplierColl.size() > 0) {
                        for (int j = 0; j < supplierColl.size(); j++) {
                        	 // After saving, the rates are multiplied by 100 again so the form
                        	 // goes back to showing percentages; for example, a stored 0.13 shows
                        	 // as 13.
                        	 supplierColl.get(j).set("taxrate", ((DynamicObject) supplierColl.get(j)).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                        	 supplierColl.get(j).set("costrate", ((DynamicObject) supplierColl.get(j)).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                        }
                    }
                }
            }
            // 更新视图
            this.getView().updateView("supplierdetail");
            unsubmitBiddingData(bidding, list);
            
            
            // Switches back to the tab key cached in the page as the first tab. Nothing happens
            // when no key is cached.
            String tpaKey = getPageCache().get("firsttabapkey");
            if (tpaKey != null) {
            	Tab sectiontab = this.getView().getControl("sectiontab");
            	sectiontab.activeTab(tpaKey);
            }
        }
    }

	private void addLog(String operation, String tip) {
    	// 添加日志
        LogServiceHelper logServiceHelper = new LogServiceHelper();
        AppLogInfo appLogInfo = OperationLogUtil.buildLogInfo(operation, tip, getAppId(), this.getView().getEntityId());
        LogServiceHelper.addLog(appLogInfo);
	}


	 /**
     * 供应商撤标时，给项目成员发送消息
     * @param bidProject 项目
     * @param bidopen 开标单
     * @param supplier 供应商
     */
    private void sendMessage(DynamicObject bidProject, DynamicObject bidopen, DynamicObject supplier){
        Object id = bidopen.get("id");
        String projectName = bidProject.getString("name");
        HashMap<String, Object> msgParam = new HashMap<>();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // pkId is the bid opening record, not this bidding bill, which goes under "id". urlParams
        // below lists formId and pkId, so the message link opens the bid opening form.
        msgParam.put("pkId", id);//业务数据ID
        msgParam.put("id", dataEntity.getPkValue());
        msgParam.put("title", String.format(ResManager.loadKDString("您好，您有一条（%s）供应商撤标消息，请及时处理。", "TenBiddingEditPlugin_48", "scm-ten-formplugin", new Object[0]), projectName));//消息标题
        msgParam.put("content", String.format(ResManager.loadKDString("供应商“%1$s”已撤销“%2$s”投标内容。", "TenBiddingEditPlugin_65", "scm-ten-formplugin", new Object[0]), supplier.getString("name"),projectName));//消息内容
        // Only the "ten" app routes the message through the bid application. Every other app id
        // falls back to the rebm entities and templates.
        if ("ten".equals(getAppId())){
            msgParam.put("appId", "bid");//应用标识
            msgParam.put("formId", "bid_bidopen");//业务实体标识
            msgParam.put("msgentity", "ten_bidding");//单据类型标识
            msgParam.put("tplScene", "ten_bidding_withdraw");//电子消息模版标识
        } else { // 响应应用.
            msgParam.put("appId", "rebm");//应用标识
            msgParam.put("formId", "rebm_bidopen");//业务实体标识
            msgParam.put("msgentity", "resp_online_bid");//单据类型标识
            msgParam.put("tplScene", "resp_bidding_withdraw");//电子消息模版标识
        }
        List<String> urlParams = Arrays.asList("formId", "pkId");
        msgParam.put("urlParams", urlParams);//非定时发送消息需要传递URL参数
        msgParam.put("operation", "unsubmit");//消息细分类的操作标识
        List<Long> receiveUserIds = new ArrayList<>();

		HashSet<DynamicObject> memberSet = new HashSet<>();
		// The project is reloaded to get its member entries, since the passed object may not carry
		// them.
		DynamicObject bidproject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
				FormTypeConstants.getFormConstant("project", this.getClass()));
		DynamicObjectCollection memberColl = bidproject.getDynamicObjectCollection("memberentity");
		for (DynamicObject member : memberColl) {
			// A member gets the message if any comma-separated code in respbusiness is 06, 11 or
			// 12, or if the member is a director.
			String[] values = member.getString("respbusiness").split(",");
			if (values != null && values.length > 0) {
				for (int i = 0; i < values.length; i++) {
					if ("06".equals(values[i]) || "11".equals(values[i]) || "12".equals(values[i])) {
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

		MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds);
	}
	
	private void setCancelAndShowTip(String showTip, BeforeDoOperationEventArgs args) {
		this.getView().showTipNotification(showTip);
		args.setCancel(true);
	}

	/**
	 * 获取源单appid
	 */
	private String getFromAppId() {
		// Maps this bill's app to the app of its source bills. Any app other than ten or resp
		// gives an empty string.
		String appid = getModel().getDataEntityType().getAppId();
		if (StringUtils.equals("ten", appid)) {
			return "bid";
		} else if (StringUtils.equals("resp", appid)) {
			return "rebm";
		}
		return "";
	}
	
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        
		this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap4"});
        this.getModel().setDataChanged(false);
        IDataModel model = this.getModel();
        DynamicObject bidding = (DynamicObject) model.getDataEntity(true);

        // 按主键匹配数据库中的分录，将税率、费率乘以100后同步到当前分录
		if(bidding != null && !"0".equals(bidding.getPkValue().toString())){
			boolean isExixts = QueryServiceHelper.exists("ten_bidding", new QFilter[]{new QFilter("id", "=",bidding.getLong("id"))});
			if(isExixts){
				DynamicObject tenBidding = BusinessDataServiceHelper.loadSingle(bidding.getPkValue(), "ten_bidding");
				if(tenBidding != null){
					DynamicObjectCollection entry = tenBidding.getDynamicObjectCollection("entry");
					DynamicObjectCollection entryLocal = bidding.getDynamicObjectCollection("entry");
					for(int i = 0; i< entry.size(); i++){
						for(int j = 0;j< entryLocal.size();j++){
							// Entry and supplier rows are matched by primary key, so only rows
							// that already exist in the database get the stored rate times 100.
							// New local rows keep whatever they hold.
							if(entry.get(i).getPkValue().toString().equals(entryLocal.get(j).getPkValue().toString())){
								DynamicObjectCollection supplierdetail = entry.get(i).getDynamicObjectCollection("supplierdetail");
								DynamicObjectCollection supplierdetailLocal = entryLocal.get(j).getDynamicObjectCollection("supplierdetail");
								for(int m = 0;m < supplierdetail.size();m++){
									for(int n = 0;n < supplierdetailLocal.size();n++){
										if(supplierdetail.get(m).getPkValue().toString().equals(supplierdetailLocal.get(n).getPkValue().toString())){
											supplierdetailLocal.get(n).set("taxrate", ((DynamicObject) supplierdetail.get(m)).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
											supplierdetailLocal.get(n).set("costrate", ((DynamicObject) supplierdetail.get(m)).getBigDecimal("costrate").multiply(new BigDecimal("100")));
										}
									}
								}
							}
						}
					}
				}
			}
		}

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        DynamicObject tempProject = (DynamicObject) this.getModel().getValue("bidproject");
        String tempProjectId = tempProject.getString("id");
        DynamicObjectType projectType = EntityMetadataCache.getDataEntityType(this.getBidAppId() + "_project");
        DynamicObject project = BusinessDataServiceHelper.loadSingle(tempProjectId, projectType);
		int bidtype = project.getInt("bidtype");
		Boolean enablemultisection = project.getBoolean("enablemultisection");
        getPageCache().get("tempBidding");

		if (!enablemultisection) {
			model.setEntryCurrentRowIndex("entry", 0);

			DynamicObject tempProjectDetail = (DynamicObject) this.getModel().getValue("bidproject");
			String tempProjectIdDetail = tempProjectDetail.getString("id");
			DynamicObject projectDetail = BusinessDataServiceHelper.loadSingle(tempProjectIdDetail, projectType);
			DynamicObjectCollection projSections = projectDetail.getDynamicObjectCollection("bidsection");
			DynamicObject tenBidding = (DynamicObject) this.getModel().getDataEntity(true);
			DynamicObjectCollection entry = tenBidding.getDynamicObjectCollection("entry");
			if (entry.size() > 0) {
				DynamicObjectCollection supplierDetail = entry.get(0).getDynamicObjectCollection("supplierdetail");
				// Fills supplier details from the project unless the first detail row already has
				// the field that defines the bid type: purentrycontent for type 0, materialid for
				// 1, resourceitem for 2. An empty detail list is always filled.
				if ((supplierDetail.size() <= 0 || bidtype != 0 || StringUtils.isEmpty(supplierDetail.get(0).getString("purentrycontent"))) && (supplierDetail.size() <= 0 || bidtype != 1 || supplierDetail.get(0).getDynamicObject("materialid") == null) && (supplierDetail.size() <= 0 || bidtype != 2 || supplierDetail.get(0).getDynamicObject("resourceitem") == null)) {
					DynamicObjectCollection purdetails = null;
					// Each pass overwrites projectsection and purdetails, so with several sections
					// the last one wins.
					for (DynamicObject projsection : projSections) {
						DynamicObject tenProjectSection = BusinessDataServiceHelper.loadSingle(projsection.getPkValue(), "ten_projectsection_f7");
						// 项目段
						if (tenProjectSection != null) {
							entry.get(0).set("projectsection", tenProjectSection);
						}
						
						purdetails = projsection.getDynamicObjectCollection("projectentry");
					}

					if (purdetails != null) {
						for (DynamicObject purdetail : purdetails) {
							int index = model.createNewEntryRow("supplierdetail");
							model.setValue("purentrycontent", purdetail.getString("purentrycontent"), index);
							model.setValue("materialid", purdetail.get("materialid"), index);
							model.setValue("purentryproject", purdetail.get("purentryproject"), index);
							model.setValue("materialdes", purdetail.get("materialdes"), index);
							model.setValue("qty", purdetail.get("qty"), index);
							// Resource items are copied only for bid type 2.
							if (bidtype == 2) {
								model.setValue("resourceitem", purdetail.get("resourceitem"), index);
							}
						}
					}
				}
			}
		} else {
            List<Map<String, String>> sectionIdAndName = this.getIdAndName(formShowParameter);

            // The first section drives the display, so getIdAndName must return at least one entry
            // here.
            this.setDisPlaySectionID(sectionIdAndName.get(0).get("id"));
            DynamicObject tenBidding = (DynamicObject) this.getModel().getDataEntity(true);
            DynamicObjectCollection entry = tenBidding.getDynamicObjectCollection("entry");
			// If the first row has no project section, the rows are treated as placeholders and
			// all entry rows are cleared before sections are rebuilt.
			if (entry.size() > 0 && entry.get(0).getDynamicObject("projectsection") == null) {
                model.deleteEntryData("entry");
            }

            HashSet<Object> projectSectionSet = new HashSet<>();
			for (int i = 0; i < entry.size(); i++) {
				DynamicObject projectSection = entry.get(i).getDynamicObject("projectsection");
                if (projectSection != null && !projectSectionSet.contains(projectSection.getPkValue()))
                    projectSectionSet.add(projectSection.getPkValue());
            }
            // Adds one entry row per section that is not present yet, linked back through
            // mytenderentry to the tender entry id.
            for (int i = 0; i < sectionIdAndName.size(); i++) {
                Map<String, String> sectionidAndNameMap = sectionIdAndName.get(i);
                DynamicObject projectsection = BusinessDataServiceHelper.loadSingle(sectionidAndNameMap.get("projectSectionId"), TenFormTypeConstants.getFormConstant("projectsection_f7", this.getClass()));
                if (!projectSectionSet.contains(projectsection.getPkValue())) {
                    int index = model.createNewEntryRow("entry");
					model.setValue("projectsection", projectsection, index);
                    model.setValue("mytenderentry", sectionidAndNameMap.get("id"), index);
                }
            }
			DynamicObjectCollection entrys = tenBidding.getDynamicObjectCollection("entry");
			DynamicObjectCollection projSections = project.getDynamicObjectCollection("bidsection");
			for (int i = 0; i < projSections.size(); i++) {
				DynamicObject section = projSections.get(i);
				DynamicObjectCollection projectEntryColl = section.getDynamicObjectCollection("projectentry");
	            if (!projectSectionSet.contains(section.getPkValue())) {
	                for (int j = 0; j < sectionIdAndName.size(); j++) {
	                    Map<String, String> idAndName = sectionIdAndName.get(j);
	                    String projectSectionId = idAndName.get("projectSectionId");
	                    if (StringUtils.equals(projectSectionId, section.getPkValue().toString())) {
	                        // Entry row j is assumed to belong to sectionIdAndName item j, which
	                        // holds when every row was created by the loop above. The check below
	                        // skips rows where that does not hold.
	                        DynamicObject projectSection = entrys.get(j).getDynamicObject("projectsection");
	                        if (StringUtils.equals(projectSection.getPkValue().toString(), idAndName.get("projectSectionId"))) {
	                        	for (DynamicObject purdetail : projectEntryColl) {
	                                // The current entry row is set before each new detail row so
	                                // that the material line is created under section j.
	                                model.setEntryCurrentRowIndex("entry", j);
	                                int index = model.createNewEntryRow("supplierdetail");

									model.setValue("purentrycontent", purdetail.get("purentrycontent"), index);
	                                model.setValue("materialid", purdetail.get("materialid"), index);
									model.setValue("purentryproject", purdetail.get("purentryproject"), index);
	                                model.setValue("materialdes", purdetail.get("materialdes"), index);
	                                model.setValue("qty", purdetail.get("qty"), index);
	                                if (bidtype == 2) {
	                                    model.setValue("resourceitem", purdetail.get("resourceitem"), index);
	                                }
	                            }
	                        }
	                    }
	                }
	            }
			}

            EntryGrid grid = this.getView().getControl("entry");
            if(grid != null) {
            	grid.selectRows(0);
            }
        }
        String id = this.getModel().getValue("id").toString();
        // An unsaved bill gets its id from ORM.genLongId before any data is copied in.
        if ("0".equals(id) || StringUtils.isEmpty(id)) {
            DynamicObject bidDingObject = (DynamicObject) this.getModel().getDataEntity(true);
            ORM orm = ORM.create();
            Long bidDingId = orm.genLongId(this.getModel().getDataEntityType());
            bidDingObject.set("id", bidDingId);

			// 复制澄清回复函数据
            DynamicObject supplier = (DynamicObject) getModel().getValue("supplier");
            Object supplierId = ((DynamicObject) this.getModel().getValue("supplier")).getPkValue();
            Object tenderId = ((DynamicObject) this.getModel().getValue("mytender")).getPkValue();
			List<DynamicObject> clarifyQuestionHis = getLastClarifyQuestion(project, supplierId);
            // 复制上次投标单数据
			DynamicObject biddingHistory = getLastBidding(tenderId);

			// This call runs every time. When it returns true, clarification replies and earlier
			// bids are not copied.
			boolean isCopyBusTalk = copyByBusTalkBill(project, supplier);

			// 没有引用洽谈
			if ((clarifyQuestionHis.size() > 0 || biddingHistory != null) && !isCopyBusTalk) {
				// Clarification replies take priority over the supplier's last bid. Only one
				// source is ever copied.
				if (clarifyQuestionHis.size() > 0) {
                    copyByClarifyQuestionHistoryBill(clarifyQuestionHis, enablemultisection);
				} else {
					Object biddingHisId = biddingHistory.get("id");
                    copyByBiddingHistoryBill(biddingHisId);
                }
            }

        }
		// Rows created or changed above must be pushed to the client, or the grids would show the
		// state from before binding.
		this.getView().updateView("entry");
		this.getView().updateView("supplierdetail");

		clickParentViewBidFile();
	}

	/**
	 * 父界面为我的标书且上次点击的是投标文件按钮时，重新触发该按钮
	 */
	protected void clickParentViewBidFile() {
		IFormView parentView = this.getView().getParentView();
		if(parentView != null) {
			String entityId = parentView.getEntityId();
			// Applies only when the parent form is a *_mytender page whose cached last-clicked
			// item is the bid file button.
			if(entityId != null && entityId.endsWith("_mytender")) {
				String cache_clickItemKey = (String) parentView.getPageCache().get(CACHE_CLICKITEMKEY);
				if(cache_clickItemKey != null && "button_bid_file".equals(cache_clickItemKey)) {
					Control buttonBidFile = parentView.getControl("button_bid_file");
					if(buttonBidFile != null) {
						((Button) buttonBidFile).click();
						// The click runs on the parent view, so its pending actions are sent
						// explicitly, otherwise the parent would not be refreshed.
						this.getView().sendFormAction(parentView);
					}
				}
			}
		}
	}


}
