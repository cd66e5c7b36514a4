/*
 * Creates the next round of a supplier's online bid. It copies the latest round's header and
 * per-section detail bills, then points them at the sections the supplier's tender still has open.
 * createOnlineBid drives the flow: it reads the supplier's tender record for the backbid type and
 * the open sections. It takes prices and attachments from the newest clarification bills through
 * getLastClarifyQuestion and copyByClarifyQuestionHistoryBill, and notes and files from an audited
 * reback bill through copyDescAndAttachFromReBackBid. Open sections that had no detail in the
 * previous round get new detail bills built from the project's section rows. The header is saved
 * first, then the details, then the clarification bills are updated.
 */
package kd.scm.ten.formplugin.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.enums.BidBackTypeEnum;
import kd.scm.bid.common.enums.BidTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.util.AppIdUtil;
import kd.scm.ten.common.util.CommonUtil;

/**
 * Every helper is static except getFileRecordBus, which needs an instance.
 */
public class OnlineBidUtil {

  /**
   * 生成下一轮投标
   */
  public static synchronized Object createOnlineBid(String appId, DynamicObject onlineBidHistory) {

    // The method is synchronized on the class, so two calls in one JVM never build rounds at the
    // same time. Form ids are derived from appId as <appId>_online_bid. A missing history bill
    // makes the method return null with nothing saved.
    String onlineBidFormId = appId + "_online_bid";
    DynamicObject onlineBidHistoryData =
        BusinessDataServiceHelper.loadSingle(onlineBidHistory.getPkValue(), onlineBidFormId);
    if (onlineBidHistoryData != null) {
      String bidAppId = AppIdUtil.getBidAppId(appId);
      // List quoting is read only for the resp app. For any other appId it stays false, which
      // selects the plain attachment-copy paths below.
      Boolean isEnableList = Boolean.FALSE;
      if ("resp".equals(appId)) {
        Object bidProjectId = onlineBidHistoryData.getDynamicObject("bidproject").getPkValue();
        // Only the isenablelist field of the project is loaded here.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, bidAppId + "_project", "isenablelist");
        isEnableList = bidProject.getBoolean("isenablelist");
      }
      MainEntityType onlineBidEntityType = EntityMetadataCache.getDataEntityType(onlineBidFormId);
      DynamicObject onlineBidData = new DynamicObject(onlineBidEntityType);
      // The new id is fixed before any attachment copy, because every copy below targets
      // onlineBidData.getPkValue() or onlineBidId.
      Long onlineBidId = ID.genLongId();
      // The copy carries over fields such as supplier and the sectionentry rows, which later steps
      // read and adjust. The lines after it reset identity, status and audit fields so the copy
      // starts as a new, unaudited bill.
      DynamicObjectUtils.copy(onlineBidHistoryData, onlineBidData);
      onlineBidData.set("id", onlineBidId);
      onlineBidData.set("billstatus", "A");
      onlineBidData.set("creator", RequestContext.get().getCurrUserId());
      onlineBidData.set("createtime", new Date());
      onlineBidData.set("creator",RequestContext.get().getCurrUserId());
      onlineBidData.set("auditor", null);
      onlineBidData.set("auditdate", null);
      onlineBidData.set("modifier", null);
      onlineBidData.set("modifytime", null);
      // sourcebillid links the new round back to the bill it was copied from.
      onlineBidData.set("sourcebillid", onlineBidHistoryData.getPkValue());
      // Worked example: a history bill with rounds 2 gives currentRounds 3. listrounds then
      // becomes the localized "第%s次" pattern filled with CommonUtil.toChinese("3").
      int currentRounds = onlineBidHistoryData.getInt("rounds") + 1;
      onlineBidData.set("rounds", currentRounds);
      onlineBidData.set("listrounds", String.format(ResManager.loadKDString("第%s次","OnlineBidUtil_0","scm-ten-formplugin", new Object[0]), CommonUtil.toChinese(currentRounds + "")));
      DynamicObject bidProject = onlineBidHistoryData.getDynamicObject("bidproject");
      Object bidProjectId = bidProject.getPkValue();
      // 获取发标数据
      DynamicObject bidPublish =
          BusinessDataServiceHelper.loadSingle(
              AppIdUtil.getBidAppId(appId) + "_bidpublish",
              "id",
              new QFilter[] {
                new QFilter("bidproject", "=", bidProjectId),
                new QFilter(
                    "billstatus",
                    "not in",
                    new String[] {"X", "J"})
              });
      // Publish bills in status X or J are excluded by the filter. If none remains, bidpublishid
      // keeps whatever the copy brought from the history bill.
      if (bidPublish != null) {
        onlineBidData.set("bidpublishid", bidPublish.getPkValue());
      }
      // The tender is found by any supplier id returned by SupplierUtil. For resp, the RESM
      // supplier's id is added to that list as well.
      List<Object> pkSet = SupplierUtil.getSupplierPkArray();
      if ("resp".equals(appId)) {
        DynamicObject currentSupplier = SupplierUtil.getRESMSupplier();
        pkSet.add(currentSupplier.getPkValue());
      }
      // A single tender for the project is loaded. Its backbid settings, node and entry rows drive
      // the rest of the method.
      DynamicObject myTender =
          BusinessDataServiceHelper.loadSingle(
              appId + "_mytender",
              "supplier,backbidway,backbidtype,node,entry,projectsection,sectionname,sectionstatus,fromrebackflag",
              new QFilter[] {
                new QFilter("supplier", "in", pkSet),
                new QFilter("bidproject", "=", bidProjectId)
              });

      onlineBidData.set("backbidway", myTender.get("backbidway"));
      onlineBidData.set("backbidtype", myTender.get("backbidtype"));
      // The new round always starts as pre-tendered with no bid date, whatever the history bill
      // held.
      onlineBidData.set("tenderstatus", MyTenderStatus.PRETENDERED.getValue());
      onlineBidData.set("node", myTender.getString("node"));
      onlineBidData.set("biddate", null);
      String backBidType = myTender.getString("backbidtype");
      if (isEnableList) {
        // 启用清单报价时，仅投技术标才带入上一轮附件
        if (BidBackTypeEnum.TECHNICAL.getValue().equals(backBidType)) {
          BidFileHelper.copyFileFromAToB(
              onlineBidFormId,
              onlineBidHistoryData.getPkValue(),
              "inviteattachment",
              onlineBidFormId,
              onlineBidData.getPkValue(),
              "inviteattachment");
        }
      } else {
        // Without list quoting, the invitation attachments are always carried over from the
        // previous round.
        BidFileHelper.copyFileFromAToB(
            onlineBidFormId,
            onlineBidHistoryData.getPkValue(),
            "inviteattachment",
            onlineBidFormId,
            onlineBidData.getPkValue(),
            "inviteattachment");
      }

      // Only tender entries in PRETENDERED status become sections to bid this round. Example:
      // entries A (PRETENDERED), B (other) and C (PRETENDERED) give toTenderSectionNameList [A, C]
      // and sectionnamelist "A;C;", with a trailing separator.
      StringBuilder sectionNameSb = new StringBuilder();
      DynamicObjectCollection tenderEntryCol =
          myTender.getDynamicObjectCollection("entry");
      List<String> toTenderSectionNameList = new ArrayList<>();
      List<String> fromBackSectionNameList = new ArrayList<>();
      for (DynamicObject tenderEntry : tenderEntryCol) {
        String sectionName = tenderEntry.getString("sectionname");
        String sectionStatus = tenderEntry.getString("sectionstatus");
        if (MyTenderStatus.PRETENDERED.getValue().equals(sectionStatus)) {
          toTenderSectionNameList.add(sectionName);

          String value = sectionName + ";";
          sectionNameSb.append(value);

          // Open sections whose tender entry has fromrebackflag set are collected separately;
          // their details later receive the reback bill's notes and files.
          boolean fromrebackflag = tenderEntry.getBoolean("fromrebackflag");
          if (fromrebackflag) {
            fromBackSectionNameList.add(sectionName);
          }
        }
      }
      // If no section is open, sectionnamelist keeps the value copied from the history bill.
      if (sectionNameSb.length() > 0) {
        onlineBidData.set("sectionnamelist", sectionNameSb.toString());
      }
      // These section rows come from the copied history bill. Open sections are reset to
      // PRETENDERED and flagged as part of this round; the others keep their old status.
      // sectionStatusMap records the resulting status per section name for the detail loop, so a
      // detail whose section has no row here gets a null status.
      DynamicObjectCollection sectionEntryCol =
          onlineBidData.getDynamicObjectCollection("sectionentry");
      HashMap<String, String> sectionStatusMap = new HashMap<String, String>();
      for (DynamicObject sectionEntry : sectionEntryCol) {
        String sectionName = sectionEntry.getString("sectionname");
        String sectionStatus = sectionEntry.getString("sectionstatus");
        if (toTenderSectionNameList.contains(sectionName)) {
          sectionEntry.set("sectionstatus", MyTenderStatus.PRETENDERED.getValue());
          sectionEntry.set("currentroundflag", Boolean.TRUE);
          sectionStatusMap.put(sectionName, MyTenderStatus.PRETENDERED.getValue());
          if (fromBackSectionNameList.contains(sectionName)) {
            sectionEntry.set("fromrebackflag", Boolean.TRUE);
          } else {
            sectionEntry.set("fromrebackflag", Boolean.FALSE);
          }
        } else {
          sectionEntry.set("currentroundflag", Boolean.FALSE);
          sectionStatusMap.put(sectionName, sectionStatus);
        }
      }
      List<DynamicObject> subOnlineBidDetailList = new ArrayList<>();

      String onlineBidDetailFormId = appId + "_online_bid_detail";
      // Only ids are queried first. The full details are then reloaded by id with the detail type,
      // so all fields, including entry collections, are present for copying.
      DynamicObject[] subTempOnlineTenderArray =
          BusinessDataServiceHelper.load(
              onlineBidDetailFormId,
              "id",
              new QFilter[] {
                new QFilter("onlinebidid", "=", onlineBidHistoryData.getPkValue())
              });
      // 最后一个澄清提问单
      List<DynamicObject> clarifyQuestionHistoryList =
          getLastClarifyQuestion(bidProject, onlineBidData.getDynamicObject("supplier").getPkValue());

      // Collects the sections that already got a detail copied from the previous round; open
      // sections missing from it are built from scratch further down.
      List<String> dealSectionNameList = new ArrayList<>();
      MainEntityType onlineBidDetailEntityType =
          EntityMetadataCache.getDataEntityType(onlineBidDetailFormId);
      DynamicObjectType onlineBidDetailType =
          new DynamicObject(onlineBidDetailEntityType).getDynamicObjectType();
      if (subTempOnlineTenderArray != null && subTempOnlineTenderArray.length > 0) {
        Object[] subTempOnlineBidDetailArray = new Object[subTempOnlineTenderArray.length];
        for (int i = 0; i < subTempOnlineTenderArray.length; i++) {
          subTempOnlineBidDetailArray[i] = subTempOnlineTenderArray[i].getPkValue();
        }
        DynamicObject[] subOnlineTenderArray =
            BusinessDataServiceHelper.load(subTempOnlineBidDetailArray, onlineBidDetailType);
        for (int i = 0; i < subOnlineTenderArray.length; i++) {
          DynamicObject subOnlineTender = subOnlineTenderArray[i];
          String sectionName = subOnlineTender.getString("sectionname");
          Long onlineBidDetailId = ID.genLongId();
          DynamicObject onlineBidDetailData = new DynamicObject(onlineBidDetailEntityType);
          DynamicObjectUtils.copy(subOnlineTender, onlineBidDetailData);
          onlineBidDetailData.set("id", onlineBidDetailId);
          onlineBidDetailData.set("onlinebidid", onlineBidId);
          // Only details of open sections are reset to saved status. Details of other sections
          // keep the status copied from the history bill.
          if (toTenderSectionNameList.contains(sectionName)) {
            onlineBidDetailData.set("billstatus", BillStatusEnum.SAVE.getVal());
          }
          onlineBidDetailData.set(
              "sectionstatus",
              sectionStatusMap.get(subOnlineTender.getString("sectionname")));
          onlineBidDetailData.set("backbidway", myTender.get("backbidway"));
          onlineBidDetailData.set("backbidtype", myTender.get("backbidtype"));

          // exitFlag is TRUE when copyByClarifyQuestionHistoryBill applied at least one
          // clarification bill to this detail. In that case the previous round's attachments are
          // not copied, so the detail holds the clarification's files instead.
          Boolean exitFlag = copyByClarifyQuestionHistoryBill(clarifyQuestionHistoryList,onlineBidDetailData,bidProject,isEnableList, backBidType);
          if (!exitFlag && !isEnableList) {
            BidFileHelper.copyFileFromAToB(
                onlineBidDetailFormId,
                subOnlineTender.getPkValue(),
                "techattachment",
                onlineBidDetailFormId,
                onlineBidDetailId,
                "techattachment");
            BidFileHelper.copyFileFromAToB(
                onlineBidDetailFormId,
                subOnlineTender.getPkValue(),
                "busattachment",
                onlineBidDetailFormId,
                onlineBidDetailId,
                "busattachment");
            BidFileHelper.copyFileFromAToB(
                onlineBidDetailFormId,
                subOnlineTender.getPkValue(),
                "otherattachment",
                onlineBidDetailFormId,
                onlineBidDetailId,
                "otherattachment");
          }

          // Sections reopened through a reback bill also get that bill's description and
          // attachments, matched by section name, backbid type, supplier and project.
          if (fromBackSectionNameList.contains(subOnlineTender.getString("sectionname"))) {
            Object supplierId = myTender.getDynamicObject("supplier").getPkValue();
            copyDescAndAttachFromReBackBid(sectionName, myTender.getString("backbidtype"), supplierId,bidProjectId, onlineBidDetailData);
          }
          // With list quoting, the price fields and list rows are cleared even after
          // copyByClarifyQuestionHistoryBill has filled them, so list-quote prices always start
          // empty.
          if (isEnableList) {
            // 清空一些数据
            onlineBidDetailData.set("tenderprice", null);
            onlineBidDetailData.set("pricevat", null);
            onlineBidDetailData.set("tax", null);
            onlineBidDetailData.set("notaxtenderprice", null);
            onlineBidDetailData.set("rate", null);
            DynamicObjectCollection listEntryCOl =
                onlineBidDetailData.getDynamicObjectCollection("listentry");
            listEntryCOl.clear();
            DynamicObjectCollection supplierDetailCol =
                onlineBidDetailData.getDynamicObjectCollection("supplierdetail");
            for (DynamicObject supplierDetail : supplierDetailCol) {
              supplierDetail.set("inclutaxprice", null);
              supplierDetail.set("inclutaxamount", null);
              supplierDetail.set("bd_taxrate", null);
              supplierDetail.set("taxamount", null);
              supplierDetail.set("excepttaxamount", null);
              supplierDetail.set("costrate", null);
            }
            // The previous round's technical files are carried over only for a business backbid,
            // and only when no clarification was applied.
            if (!exitFlag) {
              if (BidBackTypeEnum.BUSSINESS.getValue().equals(backBidType)) {
                BidFileHelper.copyFileFromAToB(
                    onlineBidDetailFormId,
                    subOnlineTender.getPkValue(),
                    "techattachment",
                    onlineBidDetailFormId,
                    onlineBidDetailId,
                    "techattachment");
              }
            }
          }
          subOnlineBidDetailList.add(onlineBidDetailData);
          dealSectionNameList.add(sectionName);
          // For resp, the first list row is marked as not newly uploaded. With list quoting the
          // rows were cleared above, and the guard then leaves nothing to change.
          if ("resp".equals(appId)) {
            DynamicObjectCollection listentry =
                onlineBidDetailData.getDynamicObjectCollection("listentry");
            if (listentry != null && !listentry.isEmpty()) {
              listentry.get(0).set("isnewupload", Boolean.FALSE);
            }
          }
        }
      }
      // Open sections with no detail in the previous round get one built from the project
      // definition. Example: with open sections [A, C] and previous details for A and B, only C is
      // built here.
      if (toTenderSectionNameList != null && toTenderSectionNameList.size() > 0) {
        List<String> unDealSectionNameList =
            toTenderSectionNameList
                .stream()
                .filter(
                    t ->
                        dealSectionNameList != null && !dealSectionNameList.contains(t))
                .collect(Collectors.toList());
        if (unDealSectionNameList != null && unDealSectionNameList.size() > 0) {
          // The project is reloaded in full to read bidtype and the bidsection rows with their
          // projectentry children.
          bidProject =
              BusinessDataServiceHelper.loadSingle(
                  bidProject.getPkValue(),
                  AppIdUtil.getBidAppId(appId) + "_project");
          String bidType = bidProject.getString("bidtype");
          DynamicObjectCollection projectSectionCol =
              bidProject.getDynamicObjectCollection("bidsection");
          for (DynamicObject projectSection : projectSectionCol) {
            String sectionName = projectSection.getString("sectionname");
            if (unDealSectionNameList.contains(sectionName)) {
              DynamicObject onlineBidDetailData =
                  new DynamicObject(onlineBidDetailEntityType);
              onlineBidDetailData.set("id", ID.genLongId());
              onlineBidDetailData.set("onlinebidid", onlineBidId);
              onlineBidDetailData.set("mytenderid", myTender.getPkValue());
              onlineBidDetailData.set("bidproject", bidProject.getPkValue());
              onlineBidDetailData.set("billstatus", BillStatusEnum.SAVE.getVal());
              onlineBidDetailData.set("projectsectionid", projectSection.getPkValue());
              onlineBidDetailData.set("sectionname", sectionName);
              onlineBidDetailData.set(
                  "sectionstatus", MyTenderStatus.PRETENDERED.getValue());
              onlineBidDetailData.set("backbidway", myTender.get("backbidway"));
              onlineBidDetailData.set("backbidtype", myTender.get("backbidtype"));
              onlineBidDetailData.set("workday", projectSection.get("workload"));
              onlineBidData.set("creator", RequestContext.get().getCurrUserId());

              DynamicObjectCollection supplierDetailCol =
                  onlineBidDetailData.getDynamicObjectCollection("supplierdetail");
              DynamicObjectCollection projectEntryCol =
                  projectSection.getDynamicObjectCollection("projectentry");
              // One supplier detail row is added per project entry, in the same order.
              // resourceitem is copied only for the RESOURCE bid type.
              for (DynamicObject projectEntry : projectEntryCol) {
                DynamicObject supplierDetail = supplierDetailCol.addNew();
                supplierDetail.set("purentrycontent", projectEntry.get("purentrycontent"));
                supplierDetail.set("materialid", projectEntry.get("materialid"));
                supplierDetail.set("baseunit", projectEntry.get("baseunit"));
                supplierDetail.set("purentryproject", projectEntry.get("purentryproject"));
                supplierDetail.set("materialdes", projectEntry.get("materialdes"));
                supplierDetail.set("qty", projectEntry.get("qty"));
                if (BidTypeEnum.RESOURCE.getValue().equals(bidType)) {
                  supplierDetail.set("resourceitem", projectEntry.get("resourceitem"));
                }
              }
              subOnlineBidDetailList.add(onlineBidDetailData);
            }
          }
        }
      }

      // Saving starts only after all attachments have been copied to the new ids. The header is
      // saved before its details.
      SaveServiceHelper.save(new DynamicObject[]{onlineBidData});

      if (subOnlineBidDetailList != null && subOnlineBidDetailList.size() > 0) {
        DynamicObject[] subOnlineBidDetailArray =
           new DynamicObject[subOnlineBidDetailList.size()];
        subOnlineBidDetailList.toArray(subOnlineBidDetailArray);
        SaveServiceHelper.save(subOnlineBidDetailArray);
      }
      // 保存 澄清提问单-是否需要重新投标 为 2
      if (clarifyQuestionHistoryList != null && clarifyQuestionHistoryList.size() > 0) {
        // copyByClarifyQuestionHistoryBill already wrote these bills once for each detail. This
        // pass sets the flag to 2 on the list's own objects, so getLastClarifyQuestion, which
        // skips flag 2, will not return them for the next round.
        for (DynamicObject clarifyQuestionHistory : clarifyQuestionHistoryList) {
          // 是否需要重新投标 为 2
          clarifyQuestionHistory.set("is_again_bidding", 2);
        }
        DynamicObject[] clarifyQuestionHistoryArray =
            new DynamicObject[clarifyQuestionHistoryList.size()];
        clarifyQuestionHistoryList.toArray(clarifyQuestionHistoryArray);
        SaveServiceHelper.update(clarifyQuestionHistoryArray);
      }
      // Returns the new header id as a boxed Long. Only the missing-history path returns null.
      return onlineBidId;
    }
    return null;
  }

  /**
   * Fills rebackbiddesc and the rebackbidattach panel of one detail from the newest audited reback
   * bill for the project. It returns without changes when there is no such bill, no matching
   * section or no flagged entry for the supplier.
   */
  protected static void copyDescAndAttachFromReBackBid(String sectionName,String backBidType ,Object supplierId ,Object bidProjectId ,DynamicObject dataEntity) {

    // The app prefix is the detail's entity name up to the first underscore. A ten detail reads
    // bid reback bills; any other prefix reads rebm ones.
    String appId = dataEntity.getDynamicObjectType().getName().split("_")[0];
    String bidAppId = "ten".equalsIgnoreCase(appId) ? "bid" : "rebm";
    // Backbid type TECHANDBUSS is queried as MULTI on reback bills; other types match as they are.
    // Only status C bills are taken, and auditdate desc puts the latest audited bill first.
    DynamicObject[] reBackBids = BusinessDataServiceHelper.load(bidAppId + "_rebackbid","publicdescription,bidsection,sectionname," +
            "supplierentry,supplier,description,rebackbidflag,attachment",new QFilter[] {new QFilter("bidproject", "=", bidProjectId),
                    new QFilter("type", "=", "TECHANDBUSS".equals(backBidType)?"MULTI":backBidType),
                    new QFilter("billstatus","=", "C")},"auditdate desc");
    if(reBackBids.length == 0){
      return;
    }
    DynamicObject rebackBid = reBackBids[0];
    DynamicObjectCollection bidsection = rebackBid.getDynamicObjectCollection("bidsection");
    // Matches the section row by name; the first match wins.
    Optional<DynamicObject> sectionEntry = bidsection.stream().filter(s -> s.getString("sectionname").equals(sectionName)).findFirst();
    if(!sectionEntry.isPresent()){
      return;
    }
    DynamicObjectCollection supplierentry = sectionEntry.get().getDynamicObjectCollection("supplierentry");
    // Only supplier entries flagged for reback count. Supplier ids are compared as strings, so a
    // Long pk and a String id with the same digits match.
    Optional<DynamicObject> supEntry = supplierentry.stream().filter(s -> s.getBoolean("rebackbidflag"))
            .filter(s -> String.valueOf(s.getDynamicObject("supplier").getPkValue()).equals(String.valueOf(supplierId)))
            .findFirst();
    if(!supEntry.isPresent()){
      return;
    }

    DynamicObject entry = supEntry.get();
    // Example: private text "p" and public text "q" give the private label, "p", a newline, then
    // the public label and "q". With only public text, the result starts directly with the public
    // label. With neither, it is empty and still overwrites rebackbiddesc.
    StringBuilder description = new StringBuilder();
    String privateDesc = entry.getString("description");
    if(privateDesc != null && !privateDesc.isEmpty()) {
      description.append(getPrivateDesc());
      description.append(privateDesc);
      description.append('\n');
    }

    String publicdescription = rebackBid.getString("publicdescription");
    if(publicdescription != null && !publicdescription.isEmpty()){
      description.append(getpublicdescription());
      description.append(publicdescription);
    }
    dataEntity.set("rebackbiddesc", description.toString());
    //附件
    DynamicObjectCollection attachments = entry.getDynamicObjectCollection("attachment");
    // Attachment ids come from the fbasedataid base data of each attachment row. When there are no
    // rows, an empty set is still passed on.
    Set<Object> attachIdSet = new HashSet<>(16);
    if(attachments.size() > 0){
      for(DynamicObject attachment : attachments){
        DynamicObject data = attachment.getDynamicObject("fbasedataid");
        Object attachId = data.getPkValue();
        attachIdSet.add(attachId);
      }
    }
    kd.scm.ten.common.util.AttachmentUtil.copyAttachFieldToAttachPanelByAttachId(attachIdSet, dataEntity.getDataEntityType().getName(), dataEntity.get("id"), "rebackbidattach");
    // After the supplier-specific files, the reback bill's public attachment panel is copied into
    // the same rebackbidattach panel.
    BidFileHelper.copyFileFromAToB(bidAppId + "_rebackbid", rebackBid.getPkValue(), "pubattachmentpanel", dataEntity.getDataEntityType().getName(), dataEntity.getPkValue(), "rebackbidattach");
  }

  public static String getpublicdescription() {

    // Localized label placed before the public reback text in rebackbiddesc; the Chinese string is
    // the default.
    return ResManager.loadKDString("公共说明：","OnlineBidUtil_1", "scm-ten-formplugin", new Object[0]);
  }

  public static String getPrivateDesc() {

    // Localized label placed before the supplier-specific reback text in rebackbiddesc; the
    // Chinese string is the default.
    return ResManager.loadKDString("专属说明：","OnlineBidUtil_2", "scm-ten-formplugin", new Object[0]);
  }

  /**
   * 获取最后一个回复澄清提问的单据
   * @param project
   * @param supplierId
   */
  public static List<DynamicObject> getLastClarifyQuestion(DynamicObject project,Object supplierId){
    // Returns at most one clarification bill per section and clarification type, the newest of
    // each, ordered newest first. The list is empty when none qualify.
    Long projectId = project.getLong("id");

    QFilter bidProjectFilter = new QFilter("bidproject","=",projectId);
    // A prefix match on clarifysupplier selects bills whose stored value starts with the supplier
    // id; the later parts are split on "&&" below. Bills already consumed by an earlier round
    // carry is_again_bidding 2 and are excluded.
    QFilter supplierFilter = new QFilter("clarifysupplier","like",supplierId+"%");
    QFilter reTenderFilter = new QFilter("resubmisstenders","=",Boolean.TRUE);
    QFilter statusFilter = new QFilter("billstatus","=","CLARIFIED");
    QFilter isBidDingFilter = new QFilter("is_again_bidding","!=","2");
    DynamicObject[] clarifyQuestionColl = BusinessDataServiceHelper.load("bid_questionclarify", "id,is_again_bidding,createtime,clarifysupplier,clarifytype",
            new QFilter[]{bidProjectFilter,supplierFilter, reTenderFilter, statusFilter,isBidDingFilter},"createtime desc");

    List<DynamicObject> clarifyQuestionList = new ArrayList<>();
    Map<String,DynamicObject> sectionNameMap = new HashMap<>();
    String clarifySectionName;
    // The query sorts by createtime descending, so the first bill seen for a key is the newest.
    // Example: two bills for section "S1" with clarify type T share key "S1T", and only the later
    // one is kept. A value without exactly three parts falls under an empty section name.
    for(DynamicObject clarifyQuestion: clarifyQuestionColl){
      String clarifySupplier = clarifyQuestion.getString("clarifysupplier");
      String[] values = clarifySupplier.split("&&");
      clarifySectionName = "";
      String clarifyType = clarifyQuestion.getString("clarifytype");
      if(values.length == 3){
        clarifySectionName = values[2];
      }
      String key = clarifySectionName+clarifyType;
      if(!sectionNameMap.containsKey(key)){
        sectionNameMap.put(key,clarifyQuestion);
      }
    }
    if(sectionNameMap.size() > 0){
      // HashMap values lose the query order, so they are sorted again by createtime, newest first.
      clarifyQuestionList = sectionNameMap.values().stream()
              .sorted(Comparator.comparingLong(c -> ((DynamicObject)c).getDate("createtime").getTime()).reversed()).collect(Collectors.toList());
    }
    return clarifyQuestionList;
  }

  /**
   * 获取最后一个回复的澄清提问单的附件，带入
   * @param clarifyQuestionHisList
   * @param onlineBidDetailData
   */
  public static Boolean copyByClarifyQuestionHistoryBill(List<DynamicObject> clarifyQuestionHisList, DynamicObject onlineBidDetailData, DynamicObject bidProject,Boolean isEnableList, String backBidType){

    // Returns TRUE when at least one bill in the list was applied to the detail; an empty list
    // leaves it FALSE.
    Boolean flag = Boolean.FALSE;
    // 为空直接返回
    if(clarifyQuestionHisList == null){
      return flag;
    }
    // 是否多标段
    Boolean enableMultiSection = bidProject.getBoolean("enablemultisection");
    // The clarification form uses the project's entity-type prefix, while the detail form id is
    // mapped back through AppIdUtil.getTenAppId.
    String appId = bidProject.getString("entitytypeid").split("_")[0];
    for(DynamicObject clarifyQuestionHistory : clarifyQuestionHisList){
      Object clarifyQuestionHisId = clarifyQuestionHistory.get("id");

      // Each bill is reloaded in full because getLastClarifyQuestion selected only a few fields,
      // and the attachments, prices and bidsection rows are needed here.
      clarifyQuestionHistory =BusinessDataServiceHelper.loadSingle(clarifyQuestionHisId,appId + "_questionclarify");
      DynamicObjectCollection sectionColl = clarifyQuestionHistory.getDynamicObjectCollection("bidsection");
      // With multiple sections, only a bill whose first section row names this detail's section
      // applies. Without them, every bill in the list applies.
      if(enableMultiSection){
        String clarifySectionName=sectionColl.get(0).getString("sectionname");
        if(!StringUtils.equals(onlineBidDetailData.getString("sectionname"), clarifySectionName)){
          continue;
        }
      }
      String clarifyFormIde = appId + "_questionclarify";
      String onlineBidDetailFormId = AppIdUtil.getTenAppId(appId)+"_online_bid_detail";

      // The clarification's commercattachment maps onto the detail's busattachment. With list
      // quoting, only technical files are taken, and only for a business backbid.
      if(!isEnableList){
        BidFileHelper.copyFileFromAToB(clarifyFormIde, clarifyQuestionHisId, "techattachment", onlineBidDetailFormId,onlineBidDetailData.getPkValue(),"techattachment");
        BidFileHelper.copyFileFromAToB(clarifyFormIde, clarifyQuestionHisId, "otherattachment", onlineBidDetailFormId,onlineBidDetailData.getPkValue(),"otherattachment");
        BidFileHelper.copyFileFromAToB(clarifyFormIde, clarifyQuestionHisId, "commercattachment", onlineBidDetailFormId,onlineBidDetailData.getPkValue(),"busattachment");
      }else{
        if(BidBackTypeEnum.BUSSINESS.getValue().equals(backBidType)){
          BidFileHelper.copyFileFromAToB(clarifyFormIde, clarifyQuestionHisId, "techattachment", onlineBidDetailFormId,onlineBidDetailData.getPkValue(),"techattachment");
        }
      }

      String clarifyType = clarifyQuestionHistory.getString("clarifytype");
      // 技术类澄清不带入报价
      if(!"TECHNICAL".equals(clarifyType)){

        onlineBidDetailData.set("tenderprice", clarifyQuestionHistory.get("tenderprice"));
        onlineBidDetailData.set("notaxtenderprice", clarifyQuestionHistory.get("notaxtenderprice"));
        onlineBidDetailData.set("pricevat", clarifyQuestionHistory.getBigDecimal("pricevat"));
        onlineBidDetailData.set("tax", clarifyQuestionHistory.get("tax"));
        onlineBidDetailData.set("projectmanage", clarifyQuestionHistory.get("projectmanage"));
        onlineBidDetailData.set("workday", clarifyQuestionHistory.get("workday"));
        onlineBidDetailData.set("rate", clarifyQuestionHistory.getBigDecimal("rate"));
        // 供方明细
        DynamicObjectCollection supplierDetailColl = onlineBidDetailData.getDynamicObjectCollection("supplierdetail");
        // 澄清提问供方明细
        DynamicObjectCollection supplierDetailHistoryColl = sectionColl.get(0).getDynamicObjectCollection("supplierdetail");
        // Supplier detail rows are copied by index over the detail's row count, so the
        // clarification's first section must list at least as many rows, in the same order.
        for(int j=0;j<supplierDetailColl.size();j++){
          supplierDetailColl.get(j).set("inclutaxprice",supplierDetailHistoryColl.get(j).get("inclutaxprice"));
          supplierDetailColl.get(j).set("inclutaxamount",supplierDetailHistoryColl.get(j).get("inclutaxamount"));
          supplierDetailColl.get(j).set("bd_taxrate",supplierDetailHistoryColl.get(j).get("bd_taxrate"));
          supplierDetailColl.get(j).set("taxrate",supplierDetailHistoryColl.get(j).getBigDecimal("taxrate"));
          supplierDetailColl.get(j).set("taxamount",supplierDetailHistoryColl.get(j).get("taxamount"));
          supplierDetailColl.get(j).set("excepttaxamount",supplierDetailHistoryColl.get(j).get("excepttaxamount"));
          supplierDetailColl.get(j).set("costrate",supplierDetailHistoryColl.get(j).getBigDecimal("costrate"));
        }
      }
      // 是否需要重新投标 为 2
      clarifyQuestionHistory.set("is_again_bidding",2);
      // Marks this call as having applied a clarification; createOnlineBid then skips copying the
      // previous round's attachments.
      flag = Boolean.TRUE;
    }

    // 保存 澄清提问单-是否需要重新投标 为 2
    if (clarifyQuestionHisList != null && clarifyQuestionHisList.size() > 0) {
      // The update writes the list's own objects, the ones loaded by getLastClarifyQuestion, not
      // the reloaded bills changed in the loop. It runs once per call, which means once for each
      // detail createOnlineBid processes.
      DynamicObject[] clarifyQuestionArray =
          new DynamicObject[clarifyQuestionHisList.size()];
      SaveServiceHelper.update(clarifyQuestionHisList.toArray(clarifyQuestionArray));
    }
    return flag;
  }

  /**
   * 按供应商、标段和类型查询文件记录
   * @param supplierId
   * @param sectionId
   * @param appId
   * @param type 文件类型
   * @param selectFields 查询字段
   */
  protected DynamicObject getFileRecordBus(Object supplierId, Object sectionId,String appId,String type,String selectFields){

    // Reads one record from the app's bustalk_file form matching supplier, section and type,
    // selecting only selectFields.
    QFilter qFilter1 = new QFilter("supplierid","=",supplierId);
    QFilter qFilter2 = new QFilter("sectionid","=",sectionId);
    QFilter qFilter3 = new QFilter("type","=",type);

    return QueryServiceHelper.queryOne(appId + "_bustalk_file",selectFields,new QFilter[] { qFilter1, qFilter2 ,qFilter3 });
  }
}
