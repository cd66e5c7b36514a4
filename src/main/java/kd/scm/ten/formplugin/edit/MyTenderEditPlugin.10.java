package kd.scm.ten.formplugin.edit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.business.bill.ITenQuestionClarifyService;
import kd.scm.ten.business.bill.serviceImpl.ITenQuestionClarifyServiceImpl;
import kd.scm.ten.business.bill.serviceImpl.MyTenderServiceImpl;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.common.util.CommonUtil;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;
import kd.scm.ten.formplugin.util.ChargeStagePdUtil;
import kd.scm.ten.formplugin.util.PermissionUtils;
import kd.scm.ten.formplugin.util.RevokeBidUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * @Description 我的投标编辑页面插件
 */
public class MyTenderEditPlugin extends TenBaseFormPlugin implements TabSelectListener, RowClickEventListener,
    AttachmentDownloadListener {


  /**
   * 日期转换格式
   */
  public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * 澄清服务
   */
  private ITenQuestionClarifyService questionClarifyService = new ITenQuestionClarifyServiceImpl();

  /**
   * Checks each operation before it runs; a refused operation shows a tip and calls
   * setCancel(true). The decision bill is loaded before the key is examined, so every operation
   * key runs that query.
   */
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
    // Counts sections where the win notice was sent, this supplier is a recommended winner and its
    // suppisconfirmbid is still empty; each such section name is kept for the dialogs below.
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
              // A null or empty value counts as not yet confirmed; any other value means the
              // supplier already answered for this section.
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
      // getUserId returns text; Long.parseLong throws NumberFormatException when it is not a
      // number.
      QFilter userFilter = new QFilter("user", QCP.equals, Long.parseLong(userId));
      DynamicObject suppUser = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser",
          "user, name ,phone", new QFilter[] {userFilter});
      String username = null;
      String phone = null;
      // When the user has no bos_bizpartneruser record, linkman and linkPhone are passed as null.
      if (suppUser != null) {
        username = suppUser.getDynamicObject("user").getString("name");
        phone = suppUser.getDynamicObject("user").getString("phone");
      }
      String bidprojectId = tenInfo.getString("bidproject.billno");
      // Two or more sections open a view-only chooser whose close callback ten_choose_section
      // receives the choice; exactly one opens the confirmation form directly.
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
        this.getView().setVisible(false, "confirmbidinformation");
        return;
      } else {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(TenFormTypeConstants.getFormConstant("confirm_bid", this.getClass()));
        parameter.setCustomParam("linkman", username);
        parameter.setCustomParam("tenUnit", tenUnit);
        parameter.setCustomParam("linkPhone", phone);
        // count is 1 here, so the list holds exactly one name.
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

      // The status is read from the stored bill rather than the open page, so a bill abandoned
      // elsewhere is still caught.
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
      // Used only to drop margin bills of these sections from the payment check.
      List<String> sectionNameList = CommonUtil.getUnderTenderSectionList(bidProject.getPkValue(), supplierIds);
      if (tempBidPayArray != null && tempBidPayArray.length > 0) {
        List<DynamicObject> tempBidPayList = new ArrayList<DynamicObject>();
        for (DynamicObject tempBidPay : tempBidPayArray) {
          String type = tempBidPay.getString("type");
          if ("1".equals(type)) {
            // Margin bills (type 1) for sections returned by getUnderTenderSectionList are
            // skipped, and a blank section name is compared as the localized first-section label.
            // Example: with that list holding only the label, a margin with no section name is
            // dropped; fee bills are always kept.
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
          // Type "0" bills are tender fees and type "1" margins; bills of any other type land in
          // neither list.
          for (int i = 0; i < bidPayList.length; i++) {
            String type = bidPayList[i].getString("type");
            if ("0".equals(type)) {
              tenderFee.add(bidPayList[i]);
            } else if ("1".equals(type)) {
              margins.add(bidPayList[i]);
            }
          }
          // key starts true, so each size combination below has to decide it; with both lists
          // empty it is set false.
          Boolean key = true;
          String str = "";
          // Fee-only case: only the first fee bill is read. Status 0 or 4 asks for payment, 1
          // waits for the buyer's confirmation, any other status lets the download proceed.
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
          // Either flag blocks, so a non-empty message cancels even when key ended false.
          if (key || !StringUtils.isEmpty(str)) {

            this.getView().showTipNotification(str);
            args.setCancel(true);
            return;
          }
        }
      }

      handlerBidFile(true);

    } else if (operateKey.equals("btn_tender")) {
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
      // Payments are checked only when the project's charging stage includes "backproject";
      // otherwise tendering proceeds directly.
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
            // isCanCharge returns the literal "true" when payment allows tendering; any other
            // value is the message shown to the user.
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
      DynamicObject supplier = this.getModel().getDataEntity().getDynamicObject("supplier");
      // The refresh is scoped to this supplier and to the app id of the bill's entity type.
      String appId = this.getModel().getDataEntityType().getAppId();
      new MyTenderServiceImpl().refreshMyTenderBiddingStatus(supplier.getPkValue(), appId);
    } else if (operateKey.equals("unsubmit")) {
      // 判断该组织参数是否允许撤标
      DynamicObject myTender = this.getModel().getDataEntity(true);
      // The org comes from the entity's main-org property when one is declared, otherwise from the
      // "org" field.
      MainEntityType mainEntryType = this.getModel().getDataEntityType();
      String mainOrg = mainEntryType.getMainOrg();
      long orgId = 0;
      if (mainOrg != null) {
        orgId = myTender.getDynamicObject(mainOrg).getLong("id");
      } else {
        orgId = myTender.getDynamicObject("org").getLong("id");
      }
      // Unboxed in the test below, so getSystemParameter must not return null.
      Boolean isallowrevoke = RevokeBidUtil.getSystemParameter(getFromAppId(), orgId, "revoke");
      if (!isallowrevoke) {
        this.getView().showTipNotification(ResManager.loadKDString("当前组织不允许撤标。", "MyTenderEditPlugin_51", "scm-ten-formplugin"));
        args.setCancel(true);
        return;
      }

      DynamicObject bidproject = (DynamicObject)myTender.get("bidproject");
      // Reloaded so the status and backbidtype checks use stored values rather than the open page.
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
      if (backDeadLineDate != null) {
        long nowTime = new Date().getTime();
        long dateTime = backDeadLineDate.getTime();
        // Only strictly later times block; revoking at the exact deadline millisecond is allowed.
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
      DynamicObject onlineBid = BusinessDataServiceHelper.loadSingle(
          TenFormTypeConstants.getFormConstant("online_bid", this.getClass()),
          "id,bidpublishid,sectionentry,fromrebackflag",
          new QFilter[] {new QFilter("mytender", QCP.equals, pk),
              new QFilter("billstatus", QCP.not_equals, BillStatusEnum.INVALIDXX.getVal())});
      // Revoking needs an online bid linked to this tender whose billstatus is not INVALIDXX.
      if (onlineBid == null) {
        this.getView().showTipNotification(ResManager.loadKDString("不存在在线投标单，不允许撤标。", "MyTenderEditPlugin_54", "scm-ten-formplugin" ));
        args.setCancel(true);
        return;
      }
      boolean fromReBackFlag = false;
      DynamicObjectCollection sectionEntryCol = onlineBid.getDynamicObjectCollection("sectionentry");
      // A single section entry with fromrebackflag set marks the whole online bid.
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
        // More than one publish record whose billstatus is not "X" means the project is being
        // published again, since one is the original. The invitation check below applies the same
        // count rule.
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
        boolean isRetender = false;// 是否再次发标
        // isRetender becomes true when this supplier appears in any section with a tender strategy
        // other than UNNEEDBID; without such an entry revoking is refused.
        for (int i = 0; i < publishSectionColl.size(); i++) {
          DynamicObject publishSection = (DynamicObject) publishSectionColl.get(i);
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
      String confirmTip = ResManager.loadKDString("请确认是否撤标？", "MyTenderEditPlugin_36", "scm-ten-formplugin");
      this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
      // Always cancelled, so this operation never revokes by itself; the answer to the confirm box
      // comes back to this plugin through the unsubmitMessage callback.
      args.setCancel(true);
    } else if (StringUtils.equals(operateKey, "btn_clarify")) {// 查看澄清记录
      // 判断待澄清业务
      DynamicObject myTender = this.getModel().getDataEntity(true);
      DynamicObject bidproject = myTender.getDynamicObject("bidproject");
      Object bidprojectId = bidproject.getPkValue();
      Object supplierId = myTender.getDynamicObject("supplier").getPkValue();
      // 获取最新待澄清业务
      DynamicObject clarifyQest = questionClarifyService.getUnclarifiedData(bidprojectId, supplierId);
      // Without pending clarification only a tip is shown and the form does not open.
      if (clarifyQest == null) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("不存在有效的待澄清业务，不允许澄清。", "MyTenderEditPlugin_37", "scm-ten-formplugin"));
        return;
      }
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setCustomParam("supplierId", supplierId);
      showParameter.setCustomParam("bidprojectId", bidprojectId);
      showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      showParameter.setFormId(this.getModel().getDataEntityType().getAppId() + "_questionclarify_show");
      this.getView().showForm(showParameter);
    }else if (StringUtils.equals(operateKey, "negotiate")) {//从投标单中进入在线谈判
      
      DynamicObject myTender = this.getModel().getDataEntity();
      DynamicObject org = myTender.getDynamicObject("org");
      // The cast requires the org's primary key to be a Long.
      Long mainOrgId = (Long) org.getPkValue();
      String appId = this.getView().getFormShowParameter().getServiceAppId();
      // The permission check applies only when the form is served under the "ten" app.
      if (StringUtils.equals("ten", appId)) {
          // 验证操作权限
          boolean hasPermission = PermissionUtils.checkPermission("SWTP007", mainOrgId, appId, "ten_mytender");
          if (!hasPermission) {
              this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "MyTenderEditPlugin_38", "scm-ten-formplugin"));
              args.setCancel(true);
              return;
          }
      }
      
      String selectNegotiateId = this.getPageCache().get("selectNegotiateId");
      // Without a cached negotiation id nothing opens.
      if(StringUtils.isBlank(selectNegotiateId)) {
          return;
      }
      
      //获取所选谈判单据
      DynamicObject onlieBustalk = getOnlieBustalkById(selectNegotiateId);
      
      String billstatus = onlieBustalk.getString("billstatus");
      // Only status "A" is checked against the quote deadline; other statuses open the negotiation
      // without a time check.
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

    // Only bills with status "0" for this supplier and project count; when none exist the pay
    // operation is cancelled.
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

    if (StringUtils.equals(operateKey, "untender")) {// 投标单弃标操作
      DynamicObject myTender = this.getModel().getDataEntity();
      Object tenderStatus = myTender.get("tenderstatus");
      // Abandoning is allowed only while the tender is PRETENDERED.
      if (!MyTenderStatus.PRETENDERED.getValue().equals(tenderStatus)) {// 当前状态是否为待投标
        this.getView().showTipNotification(ResManager.loadKDString("仅支持待投标的数据进行弃标。", "MyTenderEditPlugin_55", "scm-ten-formplugin"));
        args.setCancel(true);
        return;
      }

      DynamicObject bidProject = myTender.getDynamicObject("bidproject");
      DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
          FormTypeConstants.getFormConstant("project", this.getClass()),
          "bidopentype,bidopendeadline,bidpublish,bidopen");
      // A project that has publishing but no bid opening step cannot be abandoned.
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
        // compareTo above zero means now is after the deadline; at the exact deadline abandoning
        // is still allowed.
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
      // The confirmation form id is the app id followed by _untender_confirm.
      showParameter.setFormId(this.getAppId() + "_untender_confirm");
      this.getView().showForm(showParameter);
    }
  }
}
