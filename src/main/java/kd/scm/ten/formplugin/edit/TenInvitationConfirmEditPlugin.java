/*
 * Drives the form on which a supplier confirms an invitation to a bidding project. It starts
 * countdowns to the invitation deadline and fills the contact fields from the current user and
 * business partner. For multi-section projects it adds one checkbox per section that the current
 * supplier belongs to. The section map comes from getSupplierInvitation and is rebuilt in up to
 * three places: loadCustomControlMetas adds checkbox metadata to "checkpanel", getEntityType
 * registers matching non-persisted boolean properties, and beforeBindData adds the runtime
 * controls. A successful confirm returns true to the parent and closes the form, while uploadfile
 * opens a modal attachment form.
 */
package kd.scm.ten.formplugin.edit;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * Implements CountDownListener so that the countdown controls registered in registerListener
 * report their events to this plugin.
 */
public class TenInvitationConfirmEditPlugin extends TenBaseFormPlugin implements CountDownListener {
	
	/**
	 * Key of the container that receives the per-section checkboxes, both as client metadata and
	 * as runtime controls.
	 */
	private static final String KEY_MYFIELDCONTAINER = "checkpanel";
	
	private static final String BTN_CONFIRM = "confirm";
	
	private static final String BIDPROJECT = "bidproject";
	
	private static final String SUPPLIERENTRY = "supplierentry";
	
	private static final String INVITATIONID = "invitationid";
	
	private static final String ORG = "org";
	
	private static final String CONTACTS = "contacts";
	
	private static final String PHONE = "phone";
	
	private static final String ADDRESS = "address";
	
	private static final String FAX = "fax";
	
	private static final String EMAIL = "email";
	
	private static final String ATTACHMENT_PANEL_AP = "attachmentpanelap";
	
	/**
	 * Entry collection of sections on the supplier invitation that
	 * filterSectionBySupplierInvitation walks.
	 */
	private static final String BIDENROLLSECTION = "bidsection";
	
	/**
	 * Operation key that beforeDoOperation intercepts to open the invitation attachment form.
	 */
	private static final String UPLOAD_FILE = "uploadfile";

	@Override
	public void registerListener(EventObject e) {
		// The "countdownapus" control is looked up and hooked only when the app id is "ten",
		// matching the same guard in beforeBindData.
		super.registerListener(e);
		Button confirmBtn = getView().getControl(BTN_CONFIRM);
		confirmBtn.addClickListener(this);
		CountDown cd = (CountDown) this.getControl("countdownap");
		cd.addCountDownListener(this);
		if ("ten".equals(getAppId())) {
			CountDown uscd = (CountDown) this.getControl("countdownapus");
			uscd.addCountDownListener(this);
		}
	}

	/**
	 * Checkbox keys are built as "section"+sectionId and are not in the static form, so any key
	 * with that prefix gets a FieldEdit bound to this view, letting the view resolve and edit the
	 * dynamic checkboxes.
	 */
	public void onGetControl(OnGetControlArgs e) {
		if (e.getKey().startsWith("section")) {
			FieldEdit textEdit = new FieldEdit();
			textEdit.setKey(e.getKey());
			textEdit.setView(getView());
			e.setControl(textEdit);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter parameter = getView().getFormShowParameter();
		// Both custom params must be supplied by the opener; unboxing isSamePer throws
		// NullPointerException if it is absent.
		DynamicObject invitationMap = (DynamicObject)parameter.getCustomParam("invitationMap");
		boolean isSamePer = (Boolean)parameter.getCustomParam("isSamePer");
		String invitationdeadline = invitationMap.getString("bidproject.invitationdeadline");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String tempDate = null;
		// The deadline text is brought to the "yyyy/MM/dd HH:mm:ss" pattern: anything from the
		// first '.' (fractional seconds) is dropped and every '-' becomes '/'.
		if (invitationdeadline.indexOf('.') != -1) {
			tempDate = invitationdeadline.substring(0, invitationdeadline.indexOf('.')).replace('-', '/');
		} else {
			tempDate = invitationdeadline.replace('-', '/');
		}
		try {
			Date date = sdf.parse(tempDate);    
			Date nowDate = new Date();
			Long now = nowDate.getTime();
			Long target = date.getTime();
			// Whole seconds left until the deadline; for example a deadline 90500 ms ahead gives
			// 90. A deadline already past gives a negative value, which is clamped to 0 below.
			Long timeDiff = (target - now) / 1000;
			CountDown cd = (CountDown) this.getControl("countdownap");
			// The second countdown is set and started only in the "ten" app.
			if ("ten".equals(getAppId())) {
				CountDown uscd = (CountDown) this.getControl("countdownapus");
				if (timeDiff >= 0) {
					uscd.setDuration(Integer.parseInt(timeDiff + ""));
				} else {
					uscd.setDuration(0);
				}
				uscd.start();
			}
			if (timeDiff >= 0) {
				cd.setDuration(Integer.parseInt(timeDiff + ""));
			} else {
				cd.setDuration(0);
			}
			cd.start();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// Chinese locales show "countdownap"; other locales hide it and show "countdownapus" only
		// in the "ten" app, so elsewhere neither countdown is visible.
		Lang lang = RequestContext.get().getLang();
		if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "countdownap" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "countdownapus" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "countdownap" });
			if ("ten".equals(getAppId())) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "countdownapus" });
			}
		}
		// 根据项目是否启用多标段控制标段面板的显示
		Object bidproject = invitationMap.get("bidproject");
		// The project is loaded only to read enablemultisection, which decides whether the section
		// panels are shown and filled.
		DynamicObject bid_project = BusinessDataServiceHelper.loadSingle(bidproject, FormTypeConstants.getFormConstant("project", this.getClass()));
		Boolean enablemultisection = (Boolean) bid_project.get("enablemultisection");
		if (!enablemultisection) {
			getView().setVisible(Boolean.FALSE, new String[]{"bidinfopanel", "flexpanelap31"});
		} else {
			getView().setVisible(Boolean.TRUE, new String[]{"bidinfopanel", "flexpanelap31"});
		}
		//启用多标段时，查询标段名称并加入动态面板
		if (enablemultisection) {
			// Adds the same "section"+id checkboxes at runtime that loadCustomControlMetas
			// described, then indexes them so getControl can find them by key.
			Map<String,String> seticonMap = getSupplierInvitation(bidproject.toString(),invitationMap.getString("id"));
			FlexPanelAp dynamicPanel =  createDynamicPanel(seticonMap);
			Container myFldPanel = getView().getControl(KEY_MYFIELDCONTAINER);
			myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
			getView().createControlIndex(myFldPanel.getItems());
		}
		// The user id string is parsed as a long to match the "user" field of bos_bizpartneruser;
		// the bos_user record supplies the contact name, phone and email.
		String uid = RequestContext.get().getUserId();
		String uidStr = uid;
		DynamicObject user = BusinessDataServiceHelper.loadSingle(uid, "bos_user");
		QFilter filter = new QFilter("user", "=", Long.parseLong(uidStr));
		DynamicObject partner = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "bizpartner,org",
				new QFilter[] { filter });
		String appId = getAppId();
		// The form is filled only when the user is linked to a business partner. The partner shown
		// comes from SupplierUtil.getPartner in "ten", otherwise from the bizpartner of the RESM
		// supplier.
		if (partner != null) {
			DynamicObject bizpartner = ((DynamicObject) partner.get("bizpartner"));
			bizpartner.get("id").toString();
			DynamicObject obj = SupplierUtil.getPartner();
			if (!("ten".equals(appId))) {
				DynamicObject supplier = SupplierUtil.getRESMSupplier();
				DynamicObject respPartner = supplier.getDynamicObject("bizpartner");
				obj = BusinessDataServiceHelper.loadSingle(respPartner.getPkValue(),"bd_bizpartner");
			}
			if (obj == null) {
				// Returning here leaves every model field unset, including bidproject and
				// invitationid, which the upload operation reads later.
				return;
			}
			Object name = obj.get("name");
			Object address = obj.get("address");
			Object fax = obj.get("fax");
			Object username = user.get("name");
			Object phone = user.get("phone");
			Object email = user.get("email");
			getModel().setValue(ORG, name);
			getModel().setValue(CONTACTS, username);
			getModel().setValue(PHONE, phone);
			getModel().setValue(ADDRESS, address);
			getModel().setValue(FAX, fax);
			getModel().setValue(EMAIL, email);
			// These hidden values tie the confirmation to its project, supplier entry and
			// invitation; beforeDoOperation reads bidproject and invitationid back from the model.
			getModel().setValue(BIDPROJECT, invitationMap.get("bidproject"));
			getModel().setValue(SUPPLIERENTRY, invitationMap.get("supplierentry.id"));
			getModel().setValue(INVITATIONID, invitationMap.get("id"));
			// When isSamePer is set, the supplier invitation of this project is loaded so that
			// contact details already given on an accepted entry replace the user defaults.
			if(isSamePer) {
				QFilter filterProject = new QFilter("bidproject", "=", Long.parseLong(bid_project.getPkValue().toString()));
				DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()),
						"bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry.invitation,"
						+ "supplierentry.suppliercontact,entitytypeid,supplierentry.contactphone,supplierentry.email,supplierentry.address,"
						+ "supplierentry.fax,supplierentry.invitationstatus", new QFilter[] { filterProject });
				// The prefix of the entity type id before the first '_' decides where the current
				// supplier ids come from: "rebm" uses the single RESM supplier, anything else uses
				// every supplier linked to the user.
				String entityTypePre = supplierInvitation.getString("entitytypeid").split("_")[0];
				Set<Long> supplierIds = new HashSet<Long>();
				if("rebm".equals(entityTypePre)) {
					DynamicObject currentSupplier = SupplierUtil.getRESMSupplier();
					supplierIds.add(Long.parseLong(currentSupplier.getPkValue().toString()));
				}else {
					DynamicObject[] byUser = SupplierUtil.getSupplierByUser();
					for (DynamicObject temp : byUser) {
						supplierIds.add(Long.parseLong(temp.getPkValue().toString()));
					}
				}
				DynamicObjectCollection bidSectionColl = supplierInvitation.getDynamicObjectCollection("bidsection");
				for (int i = 0; i < bidSectionColl.size(); ++i) {
					DynamicObjectCollection supplierEntryColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
					for (int j = 0; j < supplierEntryColl.size(); ++j) {
						DynamicObject supplierEntry = supplierEntryColl.get(j);
						DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
						String invitationStatus = supplierEntry.getString("invitationstatus");
						Long pkValue = Long.parseLong(supplier.getPkValue().toString());
						boolean flag = supplierIds.contains(pkValue);
						// Every accepted entry of a current supplier, in any section, overwrites
						// the contact fields, so the last match in iteration order wins. The
						// fields are then locked so the confirmed details cannot be edited.
						if (flag && invitationStatus.equals("ACCEPTED")) {
							this.getModel().setValue(CONTACTS, supplierEntry.get("suppliercontact"));
							this.getModel().setValue(PHONE, supplierEntry.get("contactphone"));
							this.getModel().setValue(ADDRESS, supplierEntry.get("address"));
							this.getModel().setValue(FAX, supplierEntry.get("fax"));
							this.getModel().setValue(EMAIL, supplierEntry.get("email"));
							//获取联系人相关信息，如果已经接受邀请，则禁止相关联系人信息操作
							this.getView().setEnable(Boolean.FALSE, new String[] { CONTACTS,
									PHONE, ADDRESS, FAX, EMAIL });
						}
					}
				}
			}
		}
	}
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		FormShowParameter parameter = (FormShowParameter) e.getSource();
		DynamicObject invitationMap = (DynamicObject)parameter.getCustomParam("invitationMap");
		Object bidproject = invitationMap.get("bidproject");
		Map<String,String> sectionMap = getSupplierInvitation(bidproject.toString(),invitationMap.getString("id"));
		FlexPanelAp headAp = createDynamicPanel(sectionMap);
		Map<String, Object> mapHead = new HashMap<>();
		mapHead.put("id", KEY_MYFIELDCONTAINER);
		mapHead.put("items", headAp.createControl().get("items"));
		e.getItems().add(mapHead);
	}

	/**
	 * Works on a clone of the original entity type, so the dynamic section properties are added
	 * only to this form's copy; a failed clone is rethrown as KDException.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		}
		catch (CloneNotSupportedException exp) {
			throw new KDException(exp,new ErrorCode("DynamicCreateCardEntry", exp.getMessage()),new Object[0]);
		}
		registDynamicProps(newMainType);
		e.setNewEntityType(newMainType);
	}
	
	/**
	 * Registers one boolean property per section, named exactly like the checkbox key, so the
	 * model can hold each checkbox value. Marking it db-ignored keeps it from being persisted.
	 */
	private void registDynamicProps(MainEntityType newMainType) {
		FormShowParameter parameter = getView().getFormShowParameter();
		DynamicObject invitationMap = (DynamicObject)parameter.getCustomParam("invitationMap");
		Object bidproject = invitationMap.get("bidproject");
		Map<String,String> sectionMap = getSupplierInvitation(bidproject.toString(),invitationMap.getString("id"));
		for (String sectionId : sectionMap.keySet()) {
			BooleanProp boolProp1 = new BooleanProp();
			boolProp1.setName("section" + sectionId);
			boolProp1.setDisplayName(
					new LocaleString(ResManager.loadKDString("自动复选框", "TenInvitationConfirmEditPlugin_0", "scm-ten-formplugin", new Object[0])));
			boolProp1.setDbIgnore(true);
			boolProp1.setAlias("");
			newMainType.registerSimpleProperty(boolProp1);
		}
	}

	/**
	 * If the invitation references a supplier invitation, sections come from its entries that
	 * belong to this invitation; otherwise from the project's sections that list the current
	 * supplier.
	 */
	protected Map<String, String> getSupplierInvitation(String bidProjectId, String invitationId) {
		DynamicObject invitationObject = BusinessDataServiceHelper.loadSingle(invitationId, FormTypeConstants.getFormConstant("invitation", this.getClass()));
		DynamicObject supplierInvitationInfo = invitationObject.getDynamicObject("supplierinvitation");
		if(supplierInvitationInfo != null) {
			return filterSectionBySupplierInvitation(invitationId, supplierInvitationInfo.getPkValue());
		}else{
			return filterSectionByProject(bidProjectId);
		}
	}
	/**
	 * @param bidProjectId  项目ID，按项目标段中的当前供应商筛选标段
	 * @return Map<String,String>
	 */
	protected Map<String, String> filterSectionByProject(Object bidProjectId) {
		// TreeMap orders sections by id as a string, so "10" sorts before "9"; all callers get the
		// same order and the same keys.
		Map<String, String> sectionMap = new TreeMap<>();
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, FormTypeConstants.getFormConstant("project", this.getClass()));
		Set<String> supplierPkSet = SupplierUtil.getSupplierPkSet();
		DynamicObjectCollection sectionEntryColl = bidProject.getDynamicObjectCollection("bidrollsection");
		for (DynamicObject sectionEntry : sectionEntryColl) {
			DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
			for(DynamicObject supplierEntry:supplierEntryColl) {
				DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
				// Null suppliers are skipped, and the break stops at the first match so each
				// section is added once however many entries match.
				if (null != supplier && supplierPkSet.contains(supplier.getPkValue().toString())) {
					sectionMap.put(sectionEntry.getPkValue().toString(), sectionEntry.getString("rollsectionname"));
					break;
				}
			}
		}
		return sectionMap;
	}
	/**
	 * @param invitationId  邀请函ID
	 * @param supplierInvitationId  供应商邀请ID，按其中当前供应商对应本邀请函的分录筛选标段
	 * @return Map<String,String>
	 */
	protected Map<String, String> filterSectionBySupplierInvitation(String invitationId, Object supplierInvitationId) {
		Map<String, String> sectionMap = new TreeMap<>();
		DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle(supplierInvitationId, FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()));
		String entityTypePre = supplierInvitation.getString("entitytypeid").split("_")[0];
		supplierInvitation.getDynamicObject("bidproject").getDynamicObject("org").getPkValue();
		Set<String> pkSet = new HashSet<String>();
		// The pk set from SupplierUtil replaces the empty set created above; for "rebm" entity
		// types the RESM supplier pk is added to it.
		pkSet = SupplierUtil.getSupplierPkSet();
		if("rebm".equals(entityTypePre)) {
			DynamicObject currentSupplier = SupplierUtil.getRESMSupplier();
			pkSet.add(currentSupplier.getPkValue().toString());
		}
		DynamicObjectCollection bidSectionColl = supplierInvitation.getDynamicObjectCollection(BIDENROLLSECTION);
		Iterator<DynamicObject> bidSectionIterator = bidSectionColl.iterator();
		boolean flag;
		while (bidSectionIterator.hasNext()) {
			DynamicObject bidSectionItem = bidSectionIterator.next();
			DynamicObjectCollection supplierEntryCollection = (DynamicObjectCollection) bidSectionItem.get("supplierentry");
			for(DynamicObject supplierEntry: supplierEntryCollection) {
				DynamicObject supplier =  (DynamicObject) supplierEntry.get("supplier");
				DynamicObject invitation =  (DynamicObject) supplierEntry.get("invitation");
				Object supplierId = supplier.get("id");
				flag = pkSet.contains(supplierId.toString());
				// A section is kept only if a current supplier's entry points to this very
				// invitation; entries with no invitation are skipped. The break then moves on to
				// the next section.
				if(flag && invitation != null && invitationId.equals(invitation.get("id").toString())) {
					sectionMap.put(bidSectionItem.getPkValue().toString(), bidSectionItem.getString("sectionname"));
					break;
				}
			}
		}
		return sectionMap;
	}

	/**
	 * @param seticonMap 标段ID与标段名称，为每个标段创建复选框
	 * @return FlexPanelAp
	 */
	private FlexPanelAp createDynamicPanel(Map<String, String> seticonMap) {
		FlexPanelAp headPanelAp = new FlexPanelAp();
		headPanelAp.setKey("headAp");
		Style style = new Style();
		Margin margin = new Margin();
		margin.setLeft("12px");
		style.setMargin(margin);
		for(Map.Entry<String,String> section: seticonMap.entrySet()) {
			FieldAp checkboxAp = new FieldAp();
			checkboxAp.setId("section"+section.getKey());
			checkboxAp.setKey("section"+section.getKey());
			checkboxAp.setName(new LocaleString(section.getValue()));
			checkboxAp.setBackColor("#FFFFFF");
			checkboxAp.setWidth(new LocaleString("90px"));
			checkboxAp.setStyle(style);
			checkboxAp.setHeight(new LocaleString("20px"));
			checkboxAp.setFireUpdEvt(true);
			CheckBoxField checkboxField = new CheckBoxField();
			checkboxField.setId("section"+section.getKey());
			checkboxField.setKey("section"+section.getKey());
			checkboxField.setShowStyle(1);
			checkboxAp.setField(checkboxField);
			headPanelAp.getItems().add(checkboxAp);
		}
		return headPanelAp;
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if(afterDoOperationEventArgs.getOperateKey().equals(BTN_CONFIRM)) {
			//返回true，刷新父界面，同时关闭自己
			if(afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				getView().returnDataToParent(Boolean.TRUE);
				getView().close();
			}
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The model's current entity is read for the bidproject and invitationid that
		// beforeBindData stored.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// For uploadfile, the app-specific "<appId>_register_invite_file" form opens modally. An
		// existing record matching type "invitation", supplier, project and invitation is opened
		// by its pk; otherwise a new one is created from the same values passed as custom params.
		if (UPLOAD_FILE.equals(operateKey)) {
			Long bidProjectId = dataEntity.getLong(BIDPROJECT);
			Long invitationId = dataEntity.getLong(INVITATIONID);
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,FormTypeConstants.getFormConstant("project", this.getClass()),"enablemultisection,org");
			DynamicObject supplier = new DynamicObject();
			// In "ten" the supplier is resolved from the project and its org; other apps use the
			// RESM supplier of the current user.
			if ("ten".equals(getAppId())) {
				supplier = SupplierUtil.getSupplierByOrg(bidProject.getPkValue(),bidProject.getDynamicObject(ORG).getPkValue());
			} else {
				supplier = SupplierUtil.getRESMSupplier();
			}
			BillShowParameter billShowParameter = new BillShowParameter();
			String registerInviteFileFormId = getAppId() + "_register_invite_file";
			DynamicObject registerInviteFile = BusinessDataServiceHelper.loadSingle(registerInviteFileFormId, "id,type,supplierid,bidprojectid, announcementid",
					new QFilter[] { new QFilter("type", "=", "invitation"),
							new QFilter("supplierid", "=", supplier.getPkValue()),
							new QFilter("bidprojectid", "=", bidProject.getPkValue()), new QFilter("invitationid", "=", invitationId) });
			if (registerInviteFile != null) {
				billShowParameter.setPkId(registerInviteFile.getPkValue());
			}
			billShowParameter.setCustomParam("type", "invitation");
			billShowParameter.setCustomParam("supplierId", supplier.getPkValue());
			billShowParameter.setCustomParam("bidProjectId", bidProject.getPkValue());
			billShowParameter.setCustomParam("invitationId", invitationId);
			billShowParameter.setCustomParam("appId", getAppId());
			billShowParameter.setCaption(ResManager.loadKDString("邀请函附件上传", "TenInvitationConfirmEditPlugin_1", "scm-ten-formplugin", new Object[0]));
			billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			billShowParameter.setFormId(getAppId() + "_register_invite_file");
			getView().showForm(billShowParameter);
		}
		
	}
	
	private String getAppId() {
		// Takes the third segment of the runtime class's package name: "ten" for this package, or
		// a subclass's own app segment when the class is extended elsewhere.
		return this.getClass().getPackage().getName().split("\\.")[2];
	}

}
