package kd.scm.ten.formplugin.edit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;

/**
 * 我的投标
 */
public class MyTenderEditPlugin extends TenBaseFormPlugin implements TabSelectListener, RowClickEventListener, AttachmentDownloadListener {

    /**
     * Every time cached by this plugin uses this 24-hour, to-the-second pattern. A missing date is
     * cached as an empty string instead.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 缓存发布、投标、开标、定标等时间数据
     */
    public void beforeBindData_handlerCacheData(DynamicObject dataEntity) {
        // valueOf throws if tenderstatus is not exactly one of the enum constant names.
        MyTenderStatus myTenderStatus = MyTenderStatus.valueOf(dataEntity.getString("tenderstatus"));
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        IPageCache cache = this.getView().getService(IPageCache.class);
        ORM orm = ORM.create();
        // Defaults to "false" so readers see a definite value when no matching publish bill is
        // found.
        cache.put("isAlreadyBidPublish", "false");

        //招投公告实际发布时间
        if (bidProject.getBoolean("bidpublish") && !myTenderStatus.equals(MyTenderStatus.APPLIED)
                && !myTenderStatus.equals(MyTenderStatus.INVITED)
                && !myTenderStatus.equals(MyTenderStatus.ACCEPT_INVITED)
                && !myTenderStatus.equals(MyTenderStatus.UNINVITED)) {
            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), "id,realbidpublishdate",
                    new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("billstatus", "in", new String[]{"P", "J", "X"})});
            if (bidPublish != null) {
                cache.put("realBidPublishDate", bidPublish.getDate("realbidpublishdate") == null ? "" : dateFormat.format(bidPublish.getDate("realbidpublishdate")));
                cache.put("isAlreadyBidPublish", "true");
            }
        }

        //投标应答
        cache.put("isAlreadyTender", "false");
        // Both publishing and opening must be enabled, and the supplier must also be past the
        // pre-tender and untendered stages.
        if (bidProject.getBoolean("bidpublish") && bidProject.getBoolean("bidopen") && !myTenderStatus.equals(MyTenderStatus.APPLIED)
                && !myTenderStatus.equals(MyTenderStatus.INVITED)
                && !myTenderStatus.equals(MyTenderStatus.ACCEPT_INVITED)
                && !myTenderStatus.equals(MyTenderStatus.UNINVITED)
                && !myTenderStatus.equals(MyTenderStatus.PRETENDERED)
                && !myTenderStatus.equals(MyTenderStatus.UNTENDERED)) {

            // Loads the bidding bill of this my-tender record, excluding statuses XX, X and J.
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
        if (bidProject.getBoolean("bidopen")) {
            // Loads every bid-open bill of the project except those in status J or XX.
            DynamicObject[] bidOpenColl = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                    "billstatus,realbidopendate,realbidopendate,bidsection,supplierentry,supplier.id,supplier_isinvalid,sectionname,bidproject.id,bidproject.bidsection,bidproject.bidsection.sectionname",
                    new QFilter[] { new QFilter("bidproject", "=", bidProject.getLong("id")),
                    new QFilter("billstatus", "not in", new String[] { "J", "XX" }) });
            if (bidOpenColl != null && bidOpenColl.length > 0) {
                String bidOpenSelectType = bidProject.getString("bidopentype");
                DynamicObject dynamicObject = bidOpenColl[0];
                // Under union opening, only the first loaded bill's status is checked. The other
                // bills do not affect the flag.
                if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
                    if (BillStatusEnum.OPEN.getVal().equals(dynamicObject.getString("billstatus")) || BillStatusEnum.INVALID.getVal().equals(dynamicObject.getString("billstatus"))) {
                        cache.put("realbidopendate", dynamicObject.getDate("realbidopendate") == null ? "" : dateFormat.format(dynamicObject.getDate("realbidopendate")));
                        cache.put("isAlreadyBidOpen", "true");
                    }
                } else {
                    // Outside union opening, every bill with OPEN status counts, and the latest
                    // real open date among them is kept.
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

                    // Both flags are set only when exactly two bills are open. With one or three
                    // open bills, isAlreadyBidOpen stays "false" and no open date is cached. For
                    // example, two open bills at 09:00 and 14:00 cache the 14:00 time.
                    if (openCount == 2) {
                        cache.put("isAlreadyBidOpen", "true");
                        cache.put("realbidopendate", curDate == null ? "" : dateFormat.format(curDate));
                    }
                }

                // 记录当前供应商被判为无效的标段
                for (DynamicObject isinvalidDy : bidOpenColl) {
                    // Walks every bid-open bill's sections and records those where the current
                    // supplier's entry is flagged invalid.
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
                                        // currentSupplierID is unboxed here, so == compares the
                                        // numeric ids.
                                        if (supplierId == currentSupplierID && isinvalid) {
                                            DynamicObject project = isinvalidDy.getDynamicObject("bidproject");
                                            DynamicObjectCollection projectSectionCollection = project.getDynamicObjectCollection("bidsection");
                                            for (int p = 0; p < projectSectionCollection.size(); p++) {
                                                // Sections are matched to the project's own sections
                                                // by name, not by id. Every project section with
                                                // that name is added.
                                                if (projectSectionCollection.get(p).getString("sectionname").equals(section.getString("sectionname"))) {
                                                    String pkValue = projectSectionCollection.get(p).getPkValue().toString();
                                                    // The result is a comma-separated list of project
                                                    // section ids, e.g. "101" then "101,205". This
                                                    // method never clears the key, so each call only
                                                    // appends.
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


        // Only the first returned decision row's audit date is cached.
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
            // Without an invitation batch, nothing is cached and no contact fields are filled.
            return;
        }
        MyTenderStatus myTenderStatus = MyTenderStatus.valueOf(dataEntity.getString("tenderstatus"));

        // This first lookup fetches only the id. The full bill, including its entry collections,
        // is then reloaded by primary key.
        DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()), "id",
                new QFilter[]{
                        new QFilter("bidproject", "=", bidProject.getLong("id"))
                });
        supplierInvitation = BusinessDataServiceHelper.loadSingle(supplierInvitation.getPkValue(), FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()));

        // The audit date is cached for every status except APPLIED.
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
                    // Long.equals with the boxed long compares values. break leaves only the inner
                    // loop, so a match in a later section overwrites one from an earlier section.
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
                    // Only entries whose invitation was accepted supply the contact details.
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
                // No break here, so if the supplier appears more than once, the last entry's
                // confirm date and confirmer win.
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
        // Shows the bid mode's name in the alias field.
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
     * A null entry id means the first entry row is used and the first tab is selected.
     */
    public void beforeBindData_handlerBidProcess(Long myTenderEntryID) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        MyTenderStatus.valueOf(dataEntity.getString("tenderstatus"));
        IPageCache cache = this.getView().getService(IPageCache.class);
        if (myTenderEntryID == null) {
            // The entry collection must hold at least one row, or get(0) throws.
            myTenderEntryID = dataEntity.getDynamicObjectCollection("entry").get(0).getLong("id");
            this.onClick_setFirstTab();
        }

        // If no row matches the id, this empty object is passed to the step checks.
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
                    // The placeholder is coloured whenever the registration step is shown, and
                    // hidden whenever that step is hidden.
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
                    // The invitation branch mirrors the registration branch: the same placeholder
                    // is coloured when the invitation step shows.
                    this.getView().updateControlMetadata("phap211fb", new HashMap<String, Object>() {{
                        put("bc", "#D7DEEC");
                    }});

                } else{
                    this.getView().setVisible(false, "flex_process_yqhqr");
                    this.hidePlaceholder("phap211fb");

                }
            }
            // These steps start hidden. Only flex_process_gfrw is shown again, under the
            // conditions below.
            this.getView().setVisible(false, "flex_process_gfrw");
            this.getView().setVisible(false, "flex_process_fb");
            this.getView().setVisible(false, "flex_process_zxdy");
            this.getView().setVisible(false, "flex_process_tb");
            this.getView().setVisible(false, "flex_process_db");
            this.getView().setVisible(false, "flex_process_kb");
            this.getView().setVisible(false, "flex_process_qy");
            // flex_process_gfrw follows the registration or acceptance check only when the project
            // uses invitation batches.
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

            String isformpublish = dataEntity.getString("isformpublish");
            // A value of "1" overrides all the choices above and hides the registration,
            // invitation and gfrw steps together with their placeholder.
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
            // The localized word is removed from the title whenever the project does not use
            // invitations. The result is written back even if nothing was replaced.
            bidName = bidName.toString().replace(ResManager.loadKDString("邀请函", "MyTenderEditPlugin_2", "scm-ten-formplugin", new Object[0]), "");
            this.getModel().setValue("name", bidName);
        }

    }
}
