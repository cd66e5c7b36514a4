package kd.scm.ten.formplugin.edit;
import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseBillPlugIn;

/**
 * Bidding edit plugin that builds one tab per bid section, with field and attachment keys suffixed
 * by the section id, and keeps the "entry" grid row in step with the selected tab.
 */
public class TenBiddingEditPlugin extends TenBaseBillPlugIn implements TabSelectListener {

    /**
     * 文本字段标识：含税报价、综合税率、税额、不含税报价、项目经理、工期
     */
    private static final String[] TEXT_FEILD_ID = {"texttenderprice","textpricevat","texttax"
    		,"textnotaxtenderprice","textprojectmanage","textworkday"};


    /**
     * 标书附件标识：技术标书、商务标书、邀请函、其他
     */
    private static final String[] ATTACH_FEILD_ID = {"attatech","attacommerce",
    		"attainvite","attaother"};

    /**
     * 动态创建分标页签
     *
     */
	private TabPageAp createTabPageAp(Map<String, String> map) {
		// 分标区域ID
		String setcionId = map.get("id");
		// 分标区域名称
		String sectionName = map.get("name");

		// The tab key is sectionId + "_" + seq. tabSelected splits it on "_" to get the section id
		// back, so a section id must not itself contain an underscore.
		String seq = map.get("seq");

		// 多分标类型（true 多分标 false 单分标）
		String isenablemultisection = map.get("enablemultisection");

		// doctypestr文档类型
		String docTypeStr = map.get("doctype");

		// 1、区域对象
		TabPageAp tpa = new TabPageAp();

		/** 设置区域标识 */
		String tpaKey = setcionId + "_" + seq;
		tpa.setKey(tpaKey);
		tpa.setId(setcionId);

		IPageCache pageCache = this.getPageCache();

		if (pageCache != null) {

			String firstTabapKey = pageCache.get("firsttabapkey");

			// Only the first tab built while this page cache lives is recorded. Later tabs never
			// overwrite it.
			if (firstTabapKey == null) {
				pageCache.put("firsttabapkey", tpaKey);
			}

		}

		/** 判断是否是多分标，并设置区域名称 */
		if (!isenablemultisection.equals(Boolean.toString(true))) {
			this.setDisPlaySectionID(setcionId);

			tpa.setName(new LocaleString(
					ResManager.loadKDString("投标信息", "TenBiddingEditPlugin_10", "scm-ten-formplugin", new Object[0])));
		} else {
			tpa.setName(new LocaleString(sectionName));
			this.setEntrySeq(0);
		}

		// 2 Panel
		FlexPanelAp fpa = new FlexPanelAp();
		fpa.setKey("container");
		fpa.setId("container");
		fpa.setWidth(new LocaleString("100%"));
		fpa.setBackColor("#EBEEF2");

		// 基本信息 begin
		FieldsetPanelAp fpa1 = new FieldsetPanelAp();
		fpa1.setCollapsible(true);
		fpa1.setName(new LocaleString(
				ResManager.loadKDString("基本信息", "TenBiddingEditPlugin_11", "scm-ten-formplugin", new Object[0])));
		// Produces the key "container1".
		fpa1.setKey("container" + 1);
		fpa1.setId("container" + 1);
		fpa1.setBackColor("#ffffff");

		//综合费率
		FieldAp rateAp = new FieldAp();
		String rateKey = "textrate" + setcionId;
		rateAp.setId(rateKey);
		rateAp.setKey(rateKey);
		rateAp.setName(new LocaleString(ResManager.loadKDString("综合费率(%)", "TenBiddingEditPlugin_12",
				"scm-ten-formplugin", new Object[0])));
		rateAp.setBackColor("#FFFFFF");
		rateAp.setFireUpdEvt(true);
		rateAp.setNoDisplayScaleZero(true);

		DecimalField rateField = new DecimalField();
		rateField.setId(rateKey);
		rateField.setKey(rateKey);
		rateField.setScale(2);
		// A percentage from 0 to 100, kept to two decimal places.
		rateField.setDataScope("[0,100]");
		rateField.setZeroShow(true);
		rateField.setMustInput(true);
		rateAp.setField(rateField);

		fpa1.getItems().add(rateAp);

		// 循环字段
		for (int i = 0; i < TenBiddingEditPlugin.this.getTEXT_FEILD().length; i++) {

			FieldAp fieldAp = new FieldAp();
			// Suffixing with the section id keeps keys unique across tabs, e.g. "texttax" + "S1"
			// gives "texttax1001"-style keys such as "texttaxS1".
			String key = TEXT_FEILD_ID[i] + setcionId;
			fieldAp.setId(key);
			fieldAp.setKey(key);
			fieldAp.setName(new LocaleString(TenBiddingEditPlugin.this.getTEXT_FEILD()[i]));
			fieldAp.setBackColor("#FFFFFF");
			fieldAp.setFireUpdEvt(true);

			if (TenBiddingEditPlugin.this.getTEXT_FEILD()[i]
					.equals(ResManager.loadKDString("工期（天数）", "TenBiddingEditPlugin_5", "scm-ten-formplugin", new Object[0]))) {

				IntegerField inField = new IntegerField();
				inField.setId(key);
				inField.setKey(key);
				inField.setMustInput(false);
				// A lower bound of 0 with no upper bound.
				inField.setDataScope("[0,]");
				fieldAp.setField(inField);
				fpa1.getItems().add(fieldAp);
			} else if (TenBiddingEditPlugin.this.getTEXT_FEILD()[i]
					.equals(ResManager.loadKDString("投标报价（含税价）", "TenBiddingEditPlugin_0", "scm-ten-formplugin", new Object[0]))) {

				// 含税报价
				if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)
						|| BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
					AmountField amountField = new AmountField();
					amountField.setId(key);
					amountField.setKey(key);
					amountField.setDataScope("[0,]");
					// The amount field is also added to the bidding form's runtime entity
					// metadata. That metadata is read again for every amount field.
					final MainEntityType mainType = EntityMetadataCache
							.getDataEntityType(TenFormTypeConstants.getFormConstant("bidding", this.getClass()));
					final String formId = MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form);
					final FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId,
							MetaCategory.Form);
					final String entityId = formMetadata.getEntityId();
					final EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,
							MetaCategory.Entity);
					amountField.setCurrencyFieldId("1"); // 关联币别
					amountField.setEntityMetadata(entityMetadata);
					entityMetadata.getItems().add(amountField);
					amountField.setMustInput(true);
					
					fieldAp.setField(amountField);
		            fpa1.getItems().add(fieldAp);
				}
			} else if (TenBiddingEditPlugin.this.getTEXT_FEILD()[i]
					.equals(ResManager.loadKDString("投标报价（不含税）", "TenBiddingEditPlugin_3", "scm-ten-formplugin", new Object[0]))) {

				{
					if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)
							|| BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
						AmountField notaxamountField = new AmountField();
						notaxamountField.setId(key);
						notaxamountField.setKey(key);
						notaxamountField.setDataScope("[0,]");
						final MainEntityType mainType = EntityMetadataCache.getDataEntityType(
								TenFormTypeConstants.getFormConstant("bidding", this.getClass()));
						final String formId = MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form);
						final FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId,
								MetaCategory.Form);
						final String entityId = formMetadata.getEntityId();
						final EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,
								MetaCategory.Entity);
						notaxamountField.setCurrencyFieldId("1"); // 关联币别
						notaxamountField.setEntityMetadata(entityMetadata);
						entityMetadata.getItems().add(notaxamountField);
						notaxamountField.setMustInput(true);

						fieldAp.setField(notaxamountField);
			            fpa1.getItems().add(fieldAp);
					
					}
				}

			} else if (TenBiddingEditPlugin.this.getTEXT_FEILD()[i]
					.equals(ResManager.loadKDString("税额", "TenBiddingEditPlugin_2", "scm-ten-formplugin", new Object[0]))) {
				{

					if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)
							|| BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
						AmountField taxField = new AmountField();
						taxField.setId(key);
						taxField.setKey(key);
						taxField.setDataScope("[0,]");
						final MainEntityType mainType = EntityMetadataCache.getDataEntityType(
								TenFormTypeConstants.getFormConstant("bidding", this.getClass()));
						final String formId = MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form);
						final FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId,
								MetaCategory.Form);
						final String entityId = formMetadata.getEntityId();
						final EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,
								MetaCategory.Entity);
						taxField.setCurrencyFieldId("1"); // 关联币别
						taxField.setEntityMetadata(entityMetadata);
						entityMetadata.getItems().add(taxField);
						taxField.setMustInput(true);
						taxField.setZeroShow(true);
						// Tax starts at zero and shows the zero, so a required field is never
						// blank.
						taxField.setDefValue(BigDecimal.ZERO);
						fieldAp.setField(taxField);
			            fpa1.getItems().add(fieldAp);
					}

				}
			} else if (TenBiddingEditPlugin.this.getTEXT_FEILD()[i]
					.equals(ResManager.loadKDString("项目经理", "TenBiddingEditPlugin_4", "scm-ten-formplugin", new Object[0]))) {
				final MuliLangTextField field = new MuliLangTextField();
				field.setId(key);
				field.setKey(key);
				field.setMustInput(false);
				field.setMaxLength(20);
				fieldAp.setField(field);
	            fpa1.getItems().add(fieldAp);
			} else if (TenBiddingEditPlugin.this.getTEXT_FEILD()[i]
					.equals(ResManager.loadKDString("综合税率(%)", "TenBiddingEditPlugin_1", "scm-ten-formplugin", new Object[0]))) {
				// This branch adds its own FieldAp keyed "textpricevat" + section id, the same key
				// TEXT_FEILD_ID yields for this position.
				if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)
						|| BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
					// 综合税率（%）
					FieldAp pricevatAp = new FieldAp();
					String pricevatKey = "textpricevat" + setcionId;
					pricevatAp.setId(pricevatKey);
					pricevatAp.setKey(pricevatKey);
					pricevatAp.setName(new LocaleString(ResManager.loadKDString("综合税率(%)", "TenBiddingEditPlugin_1",
							"scm-ten-formplugin", new Object[0])));
					pricevatAp.setBackColor("#FFFFFF");
					pricevatAp.setFireUpdEvt(true);
					pricevatAp.setNoDisplayScaleZero(true);
					DecimalField pricevatField = new DecimalField();
					pricevatField.setId(pricevatKey);
					pricevatField.setKey(pricevatKey);
					pricevatField.setMustInput(true);
					pricevatField.setDataScope("[0,100]");
					pricevatField.setZeroShow(true);
					pricevatField.setDefValue(BigDecimal.ZERO);
					pricevatField.setScale(2);
					pricevatAp.setField(pricevatField);

					fpa1.getItems().add(pricevatAp);
				}
			}

		}

		// 报价说明
		FieldAp fieldAp = new FieldAp();
		// A full-width multi-line text field capped at 800 characters, added to every section
		// whatever the document type.
		String key = "texttenderstate" + setcionId; // 多行文本类型
		fieldAp.setId(key);
		fieldAp.setKey(key);
		fieldAp.setName(new LocaleString(ResManager.loadKDString("报价说明", "TenBiddingEditPlugin_13", "scm-ten-formplugin", new Object[0])));
		fieldAp.setBackColor("#FFFFFF");
		fieldAp.setFireUpdEvt(true);
		fieldAp.setFullLine(true);
		fieldAp.setFieldStyle(0);
		final MuliLangTextField muField = new MuliLangTextField();
		muField.setId(key);
		muField.setKey(key);
		muField.setMustInput(false);
		muField.setMutiLine(true);
		muField.setMaxLength(800);
		fieldAp.setField(muField);
		fpa1.getItems().add(fieldAp);

		// 基本信息 end
		fpa.getItems().add(fpa1);

		// 标书上传 begin
		// 循环附件字段
		for (int i = 0; i < TenBiddingEditPlugin.this.getATTACH_FEILD().length; i++) {
			// Index 0 (technical attachment) is skipped for business-only bids. This relies on the
			// ATTACH_FEILD_ID order.
			if (i == 0 && BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
				continue;
			}

			// Index 1 (commercial attachment) is skipped for technical-only bids.
			if (i == 1 && BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {
				continue;
			}

			// 创建附件控件
			final AttachmentPanelAp attaAp = new AttachmentPanelAp();
			final String attaKey = ATTACH_FEILD_ID[i] + setcionId;
			attaAp.setId(attaKey);
			attaAp.setKey(attaKey);
			attaAp.setMaxAtmSize(1048);
			attaAp.setLock("view");
			attaAp.setCollapsible(true);
			attaAp.setWidth(new LocaleString("100%"));
			attaAp.setName(new LocaleString(TenBiddingEditPlugin.this.getATTACH_FEILD()[i]));
			attaAp.setBackColor("#ffffff");

			fpa.getItems().add(attaAp);

		}

		tpa.getItems().add(fpa);

		return tpa;
	}

	public void getEntityType(GetEntityTypeEventArgs e) {

		// 获取系统注册的这个billformid对应的动态对象，这是在form设计器中的根对象
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;

		// 采用clone一个备份，不要直接在原表单动态对象上做注册。
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("MyBiddingEdit", exp.getMessage()), new Object[0]);
		}

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		List<Map<String, String>> list = this.getIdAndName(formShowParameter);
		// Adds the per-section dynamic properties so the fields built in createTabPageAp have data
		// to bind to.
		this.registDynamicProps((MainEntityType) newMainType, list);
		e.setNewEntityType((MainEntityType) newMainType);
	}

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);

		// "sectiontab" must be a Tab control, otherwise the cast below fails.
		Control contractTab = this.getView().getControl("sectiontab");
		((Tab) contractTab).addTabSelectListener((TabSelectListener) this);
	}

	/**
	 * tab 页切换
	 */
	public void tabSelected(TabSelectEvent event) {
		IFormView view = this.getView();

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		List<Map<String, String>> list = this.getIdAndName(formShowParameter);

		// 获取点中的tabpage 的fieldkey
		String fieldkey = event.getTabKey();
		String[] sectionIds = fieldkey.split("\\_");
		String sectionId = sectionIds[0];
		// Stays 0 when no section matches, so the first entry row is selected. If several sections
		// share the id, the last match wins.
		int rowInt = 0;
		for (int i = 0; i < list.size(); i++) {
			String sectionMapId = (String) ((Map<String, String>) list.get(i)).get("id");
			if (!StringUtils.equals(sectionId, sectionMapId)) {
				continue;
			}

			rowInt = i;

			this.setDisPlaySectionID(sectionMapId);
			this.setEntrySeq(i);

		}

		// entry 切换选中行
		final EntryGrid grid = (EntryGrid) view.getControl("entry");

		if (grid != null) {
			// The grid row index equals the section's position in the list, so entry rows must
			// follow that same order.
			grid.selectRows(rowInt);
		}
	}
}
