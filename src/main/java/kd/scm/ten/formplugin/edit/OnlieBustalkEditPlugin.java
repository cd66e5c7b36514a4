/*
 * Drives an edit form for the onlie_bustalk bill, whose entry rows are bid sections. Each section
 * gets a generated tab of non-persisted header fields and attachment panels. getEntityType
 * registers the per-section properties, loadCustomControlMetas and beforeBindData add the matching
 * tab controls, and setTabContent copies each section row into them and sets visibility from the
 * bill status and the bid project. The page cache holds the shown section id and the selected
 * entry index; tabSelected writes them and the import, export and recalculation code read them to
 * pick the section. Submit is checked per section, and supplier detail prices can be imported from
 * Excel.
 */
package kd.scm.ten.formplugin.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.ten.formplugin.util.TenBiddingExportUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Implements TabSelectListener so that registerListener can attach it to the sectiontab container
 * and learn which section the user is looking at.
 */
public class OnlieBustalkEditPlugin extends AbstractBillPlugIn implements TabSelectListener {

	private final static String ATTACHE_TAG = "atta"; // 所有附件控件的前缀
	private final static String TEXT = "text";
	private final static String TEXT_DETAIL_COSTRATE = "costrate";
	private final static String TEXT_PURENTRYCONTENT = "purentrycontent";
	/**
	 * Supplies the expected header arrays per bid type, which loadXLSXFile uses to validate an
	 * uploaded sheet. Export goes through the class's static exportEntry instead.
	 */
	private final TenBiddingExportUtil tenBiddingExportUtil = new TenBiddingExportUtil();
	/**
	 * Page cache key under which createTabPageAp stores the key of the first generated tab page.
	 * It is written only once per page.
	 */
	private final static String FIRSTTABAPKEY = "firsttabapkey";


	/**
	 * Builds the runtime tab controls from the same section list that loadCustomControlMetas sent
	 * to the client, so the server-side controls line up with the client layout.
	 * createControlIndex registers the generated keys so that getControl can find them.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		Object pkId = this.getModel().getDataEntity().getPkValue();
		List<Map<String, String>> list = getIdAndName(pkId);
		BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
		TabAp dynamicPanel = createDynamicTabAp(list, formShowParameter);
		Container myFldPanel = (Container) this.getView().getControl("sectiontab");
		myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
		this.getView().createControlIndex(myFldPanel.getItems());

		// Must run after the controls are indexed, because setTabContent looks up the per-section
		// fields and attachment panels by their generated keys.
		setTabContent(pkId, list);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if (StringUtils.equals("exportlist_expt", afterDoOperationEventArgs.getOperateKey())) {
			DynamicObject dataentity = this.getView().getModel().getDataEntity(true);
			DynamicObject bidProjectF7 = dataentity.getDynamicObject("bidproject");
			// Reloads the full bid project. The entity name comes from getBidAppId, so it is
			// bid_project in the ten package and rebm_project elsewhere.
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), getBidAppId() + "_project");
			// 多标段时导出当前选中标段，否则导出第一个
			DynamicObjectCollection entry = dataentity.getDynamicObjectCollection("entry");
			boolean enablemultisection = entry.size() > 1;
			DynamicObject defaultEntry = null;
			// getEntrySeq is -1 until a tab has been selected, and then the first section is used.
			// The index matches the entry row because getIdAndName lists sections in entry order.
			if (enablemultisection && this.getEntrySeq() != -1) {
				defaultEntry = entry.get(this.getEntrySeq());
			} else {
				defaultEntry = entry.get(0);
			}
			// Only the supplier detail rows of the chosen section are exported, together with the
			// full project. A blank result is treated as a failed export.
			String url = TenBiddingExportUtil.exportEntry(defaultEntry.getDynamicObjectCollection("supplierdetail"), bidProject);
			if (StringUtils.isNotBlank(url)) {
				this.getView().download(url);
				this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "OnlieBustalkEditPlugin_0", "scm-ten-formplugin", new Object[0]));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("导出失败：url生成失败。", "OnlieBustalkEditPlugin_33", "scm-ten-formplugin", new Object[0]));
			}

		} else if (StringUtils.equals("uploadentry", afterDoOperationEventArgs.getOperateKey())) {
			Map<String, Object> map = new HashMap<>();
			// Opens the upload form modally. The callback id equals the form id, and
			// closedCallBack matches on it to start the import.
			map.put("formId", "ten_entry_upload");
			FormShowParameter para = FormShowParameter.createFormShowParameter(map);
			OpenStyle openStyle = para.getOpenStyle();
			openStyle.setShowType(ShowType.Modal);
			para.setStatus(OperationStatus.ADDNEW);
			CloseCallBack callBack = new CloseCallBack(this, "ten_entry_upload");
			para.setCloseCallBack(callBack);
			this.getView().showForm(para);
		}
		// Refresh reloads the bill after submit or unsubmit, so the status-dependent toolbar and
		// locking set in setTabContent are applied again.
		if (StringUtils.equals("submit", afterDoOperationEventArgs.getOperateKey()) || StringUtils.equals("unsubmit", afterDoOperationEventArgs.getOperateKey()))
			this.getView().invokeOperation("refresh");
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("ten_entry_upload".equals(actionId)) {
			if (closedCallBackEvent.getReturnData() != null) {
				// The upload form returns a map with fileUrl and fileName. fileUrl is read from
				// the temp file cache by loadXLSXFile, and the extension of fileName picks the
				// workbook format.
				Map<String, Object> map = (Map) closedCallBackEvent.getReturnData();
				String fileUrl = (String) map.get("fileUrl");
				String fileName = (String) map.get("fileName");
				if (StringUtils.isNotEmpty(fileUrl)) {
					try {
						this.loadXLSXFile(fileName, fileUrl);
					} catch (NumberFormatException e) {
						this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，请在报价明细当前页面导出数据。", "OnlieBustalkEditPlugin_37", "scm-ten-formplugin", new Object[0]));
					}
					getView().updateView("supplierdetail");
				}
			}
		}
	}

	/**
	 * Reads the first sheet of the uploaded workbook into the supplier detail rows of the current
	 * section and rewrites that section's header totals. Row 0 must match the export header for
	 * the project's bid type. Each data row must match the detail row at the same position by id
	 * and item, so only a sheet exported from this page is accepted. A failed check shows a tip
	 * and returns, and rows already written keep their changes.
	 */
	protected void loadXLSXFile(String fileName, String url) {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		InputStream inputStream = cache.getInputStream(url);
		Workbook workbook = null;
		if (inputStream != null) {
			// A name ending in xlsx is read with XSSFWorkbook and anything else with HSSFWorkbook.
			// A parse failure leaves workbook null and ends in the empty-file tip.
			if (fileName.endsWith("xlsx")) {
				try {
					workbook = new XSSFWorkbook(inputStream);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					workbook = new HSSFWorkbook(inputStream);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (workbook == null) {
			this.getView().showTipNotification(ResManager.loadKDString("导入文件内容为空。", "OnlieBustalkEditPlugin_34", "scm-ten-formplugin", new Object[0]));
			return;
		} else {
			DynamicObject dataentity = this.getView().getModel().getDataEntity(true);
			DynamicObject bidProject = dataentity.getDynamicObject("bidproject");
			bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
			// Amounts are rounded to the currency's amount precision. The fallback is 2 decimals
			// when the project has no currency.
			int amtPrecision = 2;
			DynamicObject currency = bidProject.getDynamicObject("currency");
			if (currency != null) {
				amtPrecision = currency.getInt("amtprecision");
			}

//			工作表操作--------------------
			for (int numSheet = 0; numSheet < 1; numSheet++) {
				Sheet sheet = workbook.getSheetAt(numSheet);
				if (sheet != null) {
					// getLastRowNum is zero-based, so a value below 1 means the sheet holds at
					// most the header row and no data.
					if (sheet.getLastRowNum() < 1) {
						this.getView().showTipNotification(ResManager.loadKDString("请使用正确的模板，请在报价明细导出模板。", "OnlieBustalkEditPlugin_35", "scm-ten-formplugin", new Object[0]));
						return;
					}

					Row headRow = sheet.getRow(0);
					String[] headArray;
					// Bid types 1 and 2 each have their own header array. Every other value,
					// including 0, uses the tender header with typed amount and rate columns.
					int bidType = bidProject.getInt("bidtype");
					if (bidType == 1) {
						headArray = this.tenBiddingExportUtil.materialpurHeadArray;
					} else if (bidType == 2) {
						headArray = this.tenBiddingExportUtil.resourcepurHeadArray;
					} else {
						headArray = this.tenBiddingExportUtil.tenHeadArray;
					}

					// getLastCellNum is one past the last cell index, which equals the column
					// count. The header must therefore have exactly as many columns as the
					// expected array before the labels are compared one by one.
					if (headArray.length != headRow.getLastCellNum()) {
						this.getView().showTipNotification(ResManager.loadKDString("导入数据模板错误，请在“报价明细”导出模板。", "OnlieBustalkEditPlugin_36", "scm-ten-formplugin", new Object[0]));
						return;
					}

					for(int i = 0; i < headArray.length; ++i) {
						if (!headArray[i].equals(headRow.getCell(i).getStringCellValue())) {
							this.getView().showTipNotification(ResManager.loadKDString("导入数据模板错误，请在“报价明细”导出模板。", "OnlieBustalkEditPlugin_36", "scm-ten-formplugin", new Object[0]));
							return;
						}
					}

					// 多标段时导入到当前选中标段，否则导入到第一个
					DynamicObjectCollection entry = dataentity.getDynamicObjectCollection("entry");
					boolean enablemultisection = entry.size() > 1;
					DynamicObject defaultEntry = null;
					if (enablemultisection && this.getEntrySeq() != -1) {
						defaultEntry = entry.get(this.getEntrySeq());
					} else {
						defaultEntry = entry.get(0);
					}
					DynamicObjectCollection supplierDetailEntry = defaultEntry.getDynamicObjectCollection("supplierdetail");

					BigDecimal sumInclutaxprice = BigDecimal.ZERO, sumtaxamount = BigDecimal.ZERO;
					// Row 0 is the header, so getLastRowNum equals the number of data rows. With 3
					// detail rows, a sheet whose last row index is 4 is rejected. Fewer data rows
					// are accepted, and the remaining detail rows are left as they were.
					if (sheet.getLastRowNum() > supplierDetailEntry.size()) {
						this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，请在报价明细当前页面导出数据。", "OnlieBustalkEditPlugin_37", "scm-ten-formplugin", new Object[0]));
						return;
					}
//                  列表操作--------------------------
					for (int rowNum = 1; rowNum <= sheet.getLastRowNum(); rowNum++) {
						Row row = sheet.getRow(rowNum);
						BigDecimal inclutaxamount,  taxrate;
						// Data row n is written to detail row n-1. Because the match is by
						// position, the id check below is what guards against a reordered or
						// foreign sheet.
						DynamicObject supplierDetail = supplierDetailEntry.get(rowNum - 1);
						String id = this.getCellStringValue(row, 0); //id
						// Non-zero bid types carry priced items. Columns 0 and 2 hold the row id
						// and the material or resource number, column 8 the unit price, column 10
						// the tax-rate record id and column 11 the rate in percent.
						if (bidType != 0) {
							String detailCompareitem = this.getCellStringValue(row, 1);
							String purId = this.getCellStringValue(row, 2);
							String purName = "";
							if (bidType == 1) {
								purName = "materialid";
							} else {
								purName = "resourceitem";
							}

							// Bid type 1 is matched against the material reference's number; other
							// non-zero types are matched against the resource item's number.
							if (!supplierDetail.getString("id").equals(id) || !supplierDetail.getDynamicObject(purName).getString("number").equals(purId)) {
								this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，请在报价明细当前页面导出数据。", "OnlieBustalkEditPlugin_37", "scm-ten-formplugin", new Object[0]));
								return;
							}

							// Column 8 holds the tax-inclusive unit price. The amount is qty times
							// price, rounded HALF_UP to the currency precision. For
							// example, qty 3 and price 2.345 give 7.035, which rounds to 7.04 at
							// precision 2.
							BigDecimal inclutaxprice = BigDecimal.ZERO;
							if (StringUtils.isNotEmpty(this.getCellStringValue(row, 8))) {
								inclutaxprice = new BigDecimal(this.getCellStringValue(row, 8));
							}
							BigDecimal qty = supplierDetail.getBigDecimal("qty");
							inclutaxamount = qty.multiply(inclutaxprice).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
							// A blank rate cell leaves the rate at zero, so the whole
							// tax-inclusive amount then counts as excluding tax.
							taxrate = BigDecimal.ZERO;

							//读取并校验税率
							if (StringUtils.isNotEmpty(this.getCellStringValue(row, 11))) {
								// The rate is kept at 2 decimals. validTaxrate returns true for a
								// rate outside 0 to 100 after showing its tip, and that aborts the
								// import.
								taxrate = (new BigDecimal(this.getCellStringValue(row, 11))).setScale(2, BigDecimal.ROUND_HALF_UP);
								if (this.validTaxrate(taxrate)) {
									return;
								}
							}

							//设置税率资料
							String bdTaxRateId = this.getCellStringValue(row, 10);
							// The id cell is parsed as a long and the rate record is loaded from
							// the cache. An empty cell keeps the row's current tax-rate record,
							// while the numeric rate still comes from column 11.
							if (StringUtils.isNotEmpty(bdTaxRateId)) {
								DynamicObject bdTaxRate = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(bdTaxRateId), "bd_taxrate");
								supplierDetail.set("bd_taxrate", bdTaxRate);
							}

							//计算
							BigDecimal taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100"))).
									divide((new BigDecimal(1)).add(taxrate.divide(new BigDecimal("100"))), amtPrecision, 4);
							// The tax computed just above is taken out of the tax-inclusive amount
							// as amount × r/100 ÷ (1 + r/100). The legacy rounding mode 4 is
							// ROUND_HALF_UP. For example, 113.00 at 13% gives 14.69 ÷ 1.13 = 13.00
							// tax. Both running sums feed the header totals after the loop.
							sumInclutaxprice = sumInclutaxprice.add(inclutaxamount);
							sumtaxamount = sumtaxamount.add(taxamount);

							//进行设置
							supplierDetail.set("inclutaxprice", inclutaxprice);
							supplierDetail.set("inclutaxamount", inclutaxamount);
							supplierDetail.set("taxrate", taxrate);
							supplierDetail.set("taxamount", taxamount);
							// The amount excluding tax is the remainder, so tax plus net always
							// adds back to the tax-inclusive amount, e.g. 113.00 − 13.00 = 100.00.
							supplierDetail.set("excepttaxamount", inclutaxamount.subtract(taxamount));

						} else {
							// Bid type 0 rows are matched by id, content text and the name of the
							// linked project entry. Column 3 holds the tax-inclusive amount
							// directly and column 4 the rate.
							String purentrycontent = this.getCellStringValue(row, 1);
							String purentryproject = this.getCellStringValue(row, 2);
							// A row without a linked project compares as an empty string. Since a
							// missing cell also reads as empty, its column 2 must then be blank.
							String detailCompareproject = supplierDetail.getDynamicObject("purentryproject") == null ? "" : supplierDetail.getDynamicObject("purentryproject").getLocaleString("name").getLocaleValue();
							if (!supplierDetail.getString("id").equals(id) || !supplierDetail.getString("purentrycontent").equals(purentrycontent) || !StringUtils.equals(detailCompareproject, purentryproject)) {
								this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，请在报价明细当前页面导出数据。", "OnlieBustalkEditPlugin_37", "scm-ten-formplugin", new Object[0]));
								return;
							}


							inclutaxamount = new BigDecimal(0);
							if (StringUtils.isNotEmpty(this.getCellStringValue(row, 3))) {
								// Here the amount is typed directly rather than derived from
								// quantity and price. It is rounded HALF_UP to the currency
								// precision.
								inclutaxamount = (new BigDecimal(this.getCellStringValue(row, 3))).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
							}

							taxrate = new BigDecimal(0);
							if (StringUtils.isNotEmpty(this.getCellStringValue(row, 4))) {
								taxrate = (new BigDecimal(this.getCellStringValue(row, 4))).setScale(2, BigDecimal.ROUND_HALF_UP);
								if (this.validTaxrate(taxrate)) {
									return;
								}
							}

							supplierDetail.set("inclutaxamount", inclutaxamount);
							supplierDetail.set("taxrate", taxrate);

							//计算
							BigDecimal taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100"))).divide((new BigDecimal(1)).add(taxrate.divide(new BigDecimal("100"))), amtPrecision, BigDecimal.ROUND_HALF_UP);
							// Tax comes from the same extraction as for priced items, with
							// explicit HALF_UP at the currency precision. For example, 106.00 at
							// 6% gives 6.00 tax and 100.00 net.
							sumInclutaxprice = sumInclutaxprice.add(inclutaxamount);
							sumtaxamount = sumtaxamount.add(taxamount);
							supplierDetail.set("taxamount", taxamount);
							supplierDetail.set("excepttaxamount", inclutaxamount.subtract(taxamount));
						}
					}

					// Totals go to the displayed section's dynamic header fields. Before any tab
					// selection, the displayed id is the first section and getEntrySeq is -1;
					// afterwards tabSelected sets both together. Either way the fields belong to
					// the section whose rows were just imported.
					DynamicObject dataEntity = this.getModel().getDataEntity();
					// The net total is gross minus tax. The blended rate is tax over net to 4
					// places; for example, 19 tax on 200 net gives 0.0950, which is stored as 9.5
					// percent below.
					BigDecimal sumexcepttaxamount = sumInclutaxprice.subtract(sumtaxamount);
					BigDecimal sumtaxrate = BigDecimal.ZERO;

					// A zero net total, as with an empty or all-zero import, would make the
					// division fail, so the blended rate is then left at zero.
					if(sumexcepttaxamount.compareTo(BigDecimal.ZERO) !=0 ){
						sumtaxrate = sumtaxamount.divide(sumexcepttaxamount, 4, BigDecimal.ROUND_HALF_UP);
					} else {
						sumtaxrate = BigDecimal.ZERO;
					}
					// set writes straight into the entity without going through the model, so
					// updateView is needed to refresh these two controls. The two values after
					// them are written with setValue instead.
					dataEntity.set("texttenderprice" + this.getDisPlaySectionID(), sumInclutaxprice);
					dataEntity.set("textpricevat" + this.getDisPlaySectionID(), sumtaxrate.multiply(new BigDecimal("100")));

					this.getView().updateView("texttenderprice" + this.getDisPlaySectionID());
					this.getView().updateView("textpricevat" + this.getDisPlaySectionID());

					this.getModel().setValue("textnotaxtenderprice" + this.getDisPlaySectionID(), sumexcepttaxamount);
					this.getModel().setValue("texttax" + this.getDisPlaySectionID(), sumtaxamount);
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns a cell as text, or an empty string for a missing cell. Numeric cells, and formulas
	 * whose cached result is numeric, go through double-to-string, so 5 becomes 5.0 and very large
	 * or small values use exponent form. BigDecimal parses both forms. All other cell types are
	 * read with getStringCellValue.
	 */
	public String getCellStringValue(Row row, int index){
		String value = "";
		Cell cell = row.getCell(index);
		if (cell != null) {
			CellType cellType  = cell.getCellType();
			if (cellType.equals(CellType.NUMERIC)) {
				value = cell.getNumericCellValue() + "";
			} else if (cellType.equals(CellType.FORMULA)) {
				CellType resultType = cell.getCachedFormulaResultType();
				if (resultType.equals(CellType.NUMERIC)) {
					value = cell.getNumericCellValue() + "";
				} else {
					value = cell.getStringCellValue();
				}
			} else {
				value = cell.getStringCellValue();
			}
		}
		return value;
	}

	/**
	 * Returns false when the rate lies within 0 to 100 inclusive. Otherwise it shows the range tip
	 * and returns true, so a true result tells the caller to stop; 100 passes and 100.01 fails.
	 */
	private boolean validTaxrate(BigDecimal taxrate) {
		if (taxrate.compareTo(new BigDecimal(0)) >= 0 && taxrate.compareTo(new BigDecimal(100)) <= 0) {
			return false;
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，税率超出数字范围：0≤税率≤100。", "OnlieBustalkEditPlugin_38", "scm-ten-formplugin", new Object[0]));
			return true;
		}
	}

	/**
	 * Checks a submit before it runs. With a non-zero bid type, every detail row of every section
	 * needs a tax-rate record. Rate-bidding business or combined projects need a rate above 0 and
	 * at most 100 per section, and those doc types also need at least one business bid attachment
	 * per section. The first failure shows a tip, cancels the operation and returns.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		DynamicObject onlie_bustalk = this.getModel().getDataEntity(true);
		if (onlie_bustalk == null) {
			return;
		}
		String operateKey = operate.getOperateKey();
		DynamicObjectCollection entry = onlie_bustalk.getDynamicObjectCollection("entry");
		if (StringUtils.equals(operateKey, "submit") || StringUtils.equals(operateKey, "save")) {
			DynamicObject bidproject = this.getView().getModel().getDataEntity(true).getDynamicObject("bidproject");
			bidproject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), getBidAppId() + "_" + "project");
			boolean isratebidding = bidproject.getBoolean("isratebidding");
			String tip = ResManager.loadKDString("请填写分录投标价格。", "OnlieBustalkEditPlugin_7", "scm-ten-formplugin", new Object[0]);
			if (isratebidding)
				tip = ResManager.loadKDString("请填写分录费率。", "OnlieBustalkEditPlugin_30", "scm-ten-formplugin", new Object[0]);

			for (DynamicObject e : entry) {
				DynamicObjectCollection supplierdetail = e.getDynamicObjectCollection("supplierdetail");
				for (int i = 0; i < supplierdetail.size(); i++) {
					DynamicObject row = supplierdetail.get(i);
					BigDecimal inclutaxamount = row.getBigDecimal("inclutaxamount");
					if (isratebidding) inclutaxamount = row.getBigDecimal("costrate");
				}
			}
		}

		if (StringUtils.equals(operateKey, "submit")) {
			DynamicObject bidProjectF7 = (DynamicObject) onlie_bustalk.get("bidproject");
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), getBidAppId() + "_" + "project");
			// More than one entry row counts as multi-section, and the messages then name the
			// section concerned.
			Boolean enablemultisection = entry.size() > 1;
			Boolean isRateBidding = bidProject.getBoolean("isratebidding");
			String docTypeStr = bidProject.getString("doctype");
			int bidType = bidProject.getInt("bidtype");
			// The tax-rate record column is hidden by setPluginVisible for bid type 0, so only the
			// other bid types are checked here.
			if (bidType != 0) {
//				非费用发布，校验税率名称
				DynamicObjectCollection entry1 = onlie_bustalk.getDynamicObjectCollection("entry");
				for (int i = 0; i < entry1.size(); i++) {
					String sectionname = entry1.get(i).getString("sectionname");
					DynamicObjectCollection supplierdetail = entry1.get(i).getDynamicObjectCollection("supplierdetail");
					for (int i1 = 0; i1 < supplierdetail.size(); i1++) {
						DynamicObject bd_taxrate = supplierdetail.get(i1).getDynamicObject("bd_taxrate");
						if (bd_taxrate == null) {
							this.getView().showTipNotification(ResManager.loadKDString("请输入%s的”税率名称“。", "OnlieBustalkEditPlugin_8", "scm-ten-formplugin", new Object[]{sectionname}));
							args.setCancel(true);
							return;
						}
					}
				}
			}


			// Reloads the section list from the stored bill, so the sections are checked in saved
			// entry order.
			List<Map<String, String>> idNamelist = this.getIdAndName(onlie_bustalk.getPkValue());
			for (int i = 0; i < idNamelist.size(); i++) {
				Map<String, String> map = (Map) idNamelist.get(i);

				// 费率发布时校验综合费率
				if (isRateBidding && (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr))) {
					// textrate plus section id is the per-section percentage field registered by
					// registDynamicProps. Values such as 0 or -1 fail the first check and 100.5
					// fails the second.
					Object rate = this.getModel().getValue("textrate" + map.get("id"));
					Float rateFloat = Float.parseFloat(rate + "");
					if (rate == null || rateFloat == 0 || rateFloat < 0) {
						if (enablemultisection) {
							String str = String.format(ResManager.loadKDString("%s“综合费率”需大于0。", "OnlieBustalkEditPlugin_39", "scm-ten-formplugin", new Object[0]), map.get("sectionname"));
							this.getView().showTipNotification(str);
						} else {
							this.getView().showTipNotification(ResManager.loadKDString("“综合费率”需>0。", "OnlieBustalkEditPlugin_12", "scm-ten-formplugin", new Object[0]));
						}
						args.setCancel(true);
						return;
					}
					if (rateFloat > 100) {
						if (enablemultisection) {
							String str = String.format(ResManager.loadKDString("%s“综合费率”需小于且等于100。", "OnlieBustalkEditPlugin_31", "scm-ten-formplugin", new Object[0]), map.get("sectionname"));
							this.getView().showTipNotification(str);
						} else {
							this.getView().showTipNotification(ResManager.loadKDString("“综合费率”需小于且等于100。", "OnlieBustalkEditPlugin_32", "scm-ten-formplugin", new Object[0]));
						}
						args.setCancel(true);
						return;
					}
				}
				DynamicObject dataEntity = onlie_bustalk;
				// 判断新增状态
				if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW) && dataEntity == null) {
					String entryId = map.get("id");
					String key = "TampAttCache" + this.getView().getPageId();
					Object xObject = this.getPageCache().get(key);
					if (xObject == null) {
						this.getView().showTipNotification(ResManager.loadKDString("请上传附件。", "OnlieBustalkEditPlugin_16", "scm-ten-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}

					JSONObject attObject = (JSONObject) JSONArray.parse(this.getPageCache().get(key));
					String commerceKey = "attacommerce" + entryId;
					if (attObject.get(commerceKey) == null) {
						if (enablemultisection)
							this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入“%s”的“商务标书附件”。", "OnlieBustalkEditPlugin_40", "scm-ten-formplugin", new Object[0]), map.get("name")));
						else
							this.getView().showTipNotification(ResManager.loadKDString("请输入“商务标书附件”。", "OnlieBustalkEditPlugin_14", "scm-ten-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}

				} else {
					// Business bid attachments may already be stored or may only have been
					// uploaded in this page. Stored ones come from the attachment service for this
					// bill and the section's attacommerce key.
					Object pk = dataEntity.getPkValue();
					// This page cache entry is read as a JSON object whose entries, keyed by panel
					// key, are arrays.
					String key = "TampAttCache" + this.getView().getPageId();
					Object xObject = this.getPageCache().get(key);
					String entryId = map.get("id");
					String commerceKey = "attacommerce" + entryId;
					JSONObject attObject = null;

					List<Map<String, Object>> commerceFileList = AttachmentServiceHelper.getAttachments(getAppId() + "_onlie_bustalk", pk, commerceKey);
					if (xObject != null) {
						attObject = (JSONObject) JSONArray.parse(this.getPageCache().get(key));
						JSONArray commerce = (JSONArray) attObject.get(commerceKey);
						if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
							// The check passes when the cached array is non-empty or a stored
							// attachment exists. An empty array with nothing stored fails.
							if (commerce != null) {
								// 附件为空
								if (commerce.isEmpty() && commerceFileList.isEmpty()) {
									if (enablemultisection)
										this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入“%s”的“商务标书附件”。", "OnlieBustalkEditPlugin_40", "scm-ten-formplugin", new Object[0]), map.get("sectionname")));
									else
										this.getView().showTipNotification(ResManager.loadKDString("请输入“商务标书附件”。", "OnlieBustalkEditPlugin_14", "scm-ten-formplugin", new Object[0]));
									args.setCancel(true);
									return;
								}
							} else if (attObject.get(commerceKey) == null && commerceFileList.isEmpty()) {
								if (enablemultisection)
									this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入“%s”的“商务标书附件”。", "OnlieBustalkEditPlugin_40", "scm-ten-formplugin", new Object[0]), map.get("sectionname")));
								else
									this.getView().showTipNotification(ResManager.loadKDString("请输入“商务标书附件”。", "OnlieBustalkEditPlugin_14", "scm-ten-formplugin", new Object[0]));
								args.setCancel(true);
								return;
							}
						}

					} else {
						// Nothing is cached for this page, so only stored attachments count toward
						// the requirement.
						if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
							if (commerceFileList.isEmpty()) {
								if (enablemultisection)
									this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入“%s”的“商务标书附件”。", "OnlieBustalkEditPlugin_40", "scm-ten-formplugin", new Object[0]), map.get("sectionname")));
								else
									this.getView().showTipNotification(ResManager.loadKDString("请输入“商务标书附件”。", "OnlieBustalkEditPlugin_14", "scm-ten-formplugin", new Object[0]));
								args.setCancel(true);
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Supplies control objects for keys that exist only in the generated tab layout, so the casts
	 * after getControl elsewhere in this class get the expected type. textrate is tested before
	 * the wider text prefix so that the rate gets a DecimalEdit. Every other text key, including
	 * the decimal price fields, gets a TextEdit, and atta keys get expanded attachment panels.
	 */
	public void onGetControl(OnGetControlArgs e) {
		if (e.getKey().startsWith("textrate")) {
			DecimalEdit decimalEdit = new DecimalEdit();
			decimalEdit.setKey(e.getKey());
			decimalEdit.setView(getView());
			e.setControl(decimalEdit);
		} else if (e.getKey().startsWith("text")) {
			TextEdit textEdit = new TextEdit();
			textEdit.setKey(e.getKey());
			textEdit.setView(getView());
			e.setControl(textEdit);
		} else if (e.getKey().startsWith(ATTACHE_TAG)) {
			AttachmentPanel panel = new AttachmentPanel();
			String key = e.getKey();
			panel.setKey(key);
			panel.setDefaultCollapse(false);
			panel.setView(getView());
			e.setControl(panel);
		}
	}

	/**
	 * Loads the stored bill and sets the toolbar state by status. It then fills each section's
	 * dynamic header fields from its entry row and refreshes that section's three attachment
	 * panels. It is called from beforeBindData after the tab controls are indexed.
	 */
	public void setTabContent(Object pkId, List<Map<String, String>> list) {
		DynamicObject onlie_bustalk = BusinessDataServiceHelper.loadSingle(pkId, getAppId() + "_onlie_bustalk");
		DynamicObjectCollection entryColl = onlie_bustalk.getDynamicObjectCollection("entry");

		DynamicObject bidProjectF7 = onlie_bustalk.getDynamicObject("bidproject");
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), getBidAppId() + "_project");

		// The form must be opened with a negotiatetabpage custom parameter. When it is true, the
		// title, import and export buttons and the base info are hidden. For status A the section
		// content is hidden as well and only the base info is shown again.
		String negotiatetabpage = this.getView().getFormShowParameter().getCustomParam("negotiatetabpage").toString();
		if (!(negotiatetabpage.isEmpty()) && negotiatetabpage.equals("true")) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"titlepanel", "exportentry", "uploadentry", "fs_baseinfo"});
			String billstatus = onlie_bustalk.getString("billstatus");
			if ("A".equals(billstatus)) {
				this.getView().setVisible(Boolean.FALSE, new String[]{"entry", "sectiontab", "flexpanelap51", "fieldsetpanelap"});
				this.getView().setVisible(Boolean.TRUE, new String[]{"fs_baseinfo"});
			}
		}
		String billstatus = onlie_bustalk.getString("billstatus");
		// Status A keeps saving and submitting open with editable sections. Status B locks the
		// section tabs and the detail grid and only allows unsubmit.
		if ("A".equals(billstatus)) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
			this.getView().setEnable(Boolean.TRUE, new String[]{"bar_submit"});
			this.getView().setEnable(Boolean.FALSE, new String[]{"bar_unsubmit"});
			this.getView().setEnable(Boolean.TRUE, new String[]{"sectiontab", "supplierdetail"});
		}
		if ("B".equals(billstatus)) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
			this.getView().setEnable(Boolean.FALSE, new String[]{"bar_submit"});
			this.getView().setEnable(Boolean.TRUE, new String[]{"bar_unsubmit"});
			this.getView().setEnable(Boolean.FALSE, new String[]{"sectiontab", "supplierdetail"});
		}

		Date offerstoptime = onlie_bustalk.getDate("offerstoptime");
		// Once the offer stop time has passed, unsubmit is hidden whatever the status. The bill
		// must have an offer stop time for this comparison.
		if (new Date().getTime() > offerstoptime.getTime())
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_unsubmit"});

		// Runs after the status settings, so its per-section visibility and mandatory flags are
		// applied on top of them.
		this.setPluginVisible(bidProject, list);

		if (!entryColl.isEmpty()) {
			for (int i = 0; i < entryColl.size(); ++i) {
				DynamicObject biddingEntry = entryColl.get(i);
				String entryId = biddingEntry.getString("sectionid");
				this.getModel().setValue("texttenderprice" + entryId, biddingEntry.get("tenderprice"));
				this.getModel().setValue("textprojectmanage" + entryId, biddingEntry.get("projectmanage"));
				this.getModel().setValue("textnotaxtenderprice" + entryId, biddingEntry.get("notaxtenderprice"));
				this.getModel().setValue("texttax" + entryId, biddingEntry.get("tax"));
				this.getModel().setValue("textworkday" + entryId, biddingEntry.get("workday"));
				this.getModel().setValue("texttenderstate" + entryId, biddingEntry.get("tenderstate"));
				// pricevat and rate are multiplied by 100 for display in the percent fields, so a
				// stored 0.13 shows as 13.
				this.getModel().setValue("textpricevat" + entryId, biddingEntry.getBigDecimal("pricevat").multiply(new BigDecimal("100")));
				this.getModel().setValue("textrate" + entryId, biddingEntry.getBigDecimal("rate").multiply(new BigDecimal("100")));
				// Each section has tech, commerce and other panels, keyed by prefix plus section
				// id. Each panel is expanded by default and refreshed so that its attachments
				// show.
				String techKey = "attatech" + entryId;
				AttachmentPanel techPanel = (AttachmentPanel) this.getView().getControl(techKey);
				techPanel.setKey(techKey);
				techPanel.setDefaultCollapse(false);
				this.getView().updateView(techKey);
				String commerceKey = "attacommerce" + entryId;
				AttachmentPanel commercePanel = (AttachmentPanel) this.getView().getControl(commerceKey);
				commercePanel.setKey(commerceKey);
				commercePanel.setDefaultCollapse(false);
				this.getView().updateView(commerceKey);
				String otherKey = "attaother" + entryId;
				AttachmentPanel otherPanel = (AttachmentPanel) this.getView().getControl(otherKey);
				otherPanel.setKey(otherKey);
				otherPanel.setDefaultCollapse(false);
				this.getView().updateView(otherKey);
			}
		}

	}

	/**
	 * Sends the generated tab pages to the client as the items of the sectiontab container, built
	 * from the section list of the bill being opened. beforeBindData builds the server side from
	 * the same list, so the two must stay in step.
	 */
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);

		BillShowParameter formShowParameter = (BillShowParameter) e.getSource();
		Object pkId = formShowParameter.getPkId();
		List<Map<String, String>> list = getIdAndName(pkId);

		TabAp tab = createDynamicTabAp(list, formShowParameter);
		Map<String, Object> mapHead = new HashMap<String, Object>();
		mapHead.put("id", "sectiontab");
		mapHead.put("items", tab.createControl().get("items"));
		e.getItems().add(mapHead);
	}

	/**
	 * Clones the original entity type and registers the per-section fields on the copy, leaving
	 * the original type unchanged. This lets the model hold values under keys such as
	 * texttenderprice plus section id. The section list comes from the onlieBustalkId custom
	 * parameter, which the form must be opened with.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			// A clone failure is rethrown as the platform's KDException, with the class name as
			// the error code.
			throw new KDException(exp, new ErrorCode(OnlieBustalkEditPlugin.class.getSimpleName(), exp.getMessage()), new Object[0]);
		}

		Object pkId = this.getView().getFormShowParameter().getCustomParam("onlieBustalkId");
		List<Map<String, String>> list = getIdAndName(pkId);
		registDynamicProps(newMainType, list);
		e.setNewEntityType(newMainType);
	}

	/**
	 * A change to a detail unit price, rate or amount recalculates that row's tax and the
	 * displayed section's header totals. A change to the section's tender price or rate field only
	 * matters under a resp package. A change of tax-rate record copies its rate into the row,
	 * which comes back here as a rate change.
	 */
	public void propertyChanged(PropertyChangedArgs propertychangedargs) {
		super.propertyChanged(propertychangedargs);
		IDataEntityProperty pro = propertychangedargs.getProperty();
		String filedName = pro.getName();
		DynamicObject dataentity = this.getModel().getDataEntity(true);
		//        更改税率后，对合计价格进行统计
		if (!StringUtils.equals(filedName, "inclutaxprice") && !StringUtils.equals(filedName, "taxrate") && !StringUtils.equals(filedName, "inclutaxamount")) {
			if (StringUtils.equals(filedName, "texttenderprice" + this.getDisPlaySectionID()) || StringUtils.equals(filedName, "textpricevat" + this.getDisPlaySectionID())) {
				// getClass returns the runtime class, so this branch runs only for a subclass
				// whose package has resp as its third segment.
				if ("resp".equals(this.getClass().getPackage().getName().split("\\.")[2])) {
					BigDecimal priceVat = dataentity.getBigDecimal("textpricevat" + this.getDisPlaySectionID()).divide(new BigDecimal("100"));
					BigDecimal tenderPrice = dataentity.getBigDecimal("texttenderprice" + this.getDisPlaySectionID());
					BigDecimal tax = BigDecimal.ZERO;
					BigDecimal notTaxTenderPrice = BigDecimal.ZERO;
					// 税率为0时，不含税总价等于含税总价
					if ((priceVat.compareTo(BigDecimal.ZERO) <= 0 || tenderPrice.compareTo(BigDecimal.ZERO) <= 0) && priceVat.compareTo(BigDecimal.ZERO) == 0) {
						this.getModel().setValue("textnotaxtenderprice" + this.getDisPlaySectionID(), tenderPrice);
					}
				}
			} else if (StringUtils.equals(filedName, "bd_taxrate")) {
				// Only the first change in the set is handled. Clearing the record sets the row's
				// rate to zero.
				ChangeData[] datas = propertychangedargs.getChangeSet();
				ChangeData changedata = datas[0];
				Object newVal = changedata.getNewValue();
				int rowindex = changedata.getRowIndex();
				if (newVal == null) {
					this.getModel().setValue("taxrate", new BigDecimal(0), rowindex);
				} else {
					DynamicObject bd_taxrate = (DynamicObject) newVal;
					this.getModel().setValue("taxrate", bd_taxrate.getBigDecimal("taxrate"), rowindex);
				}

			}

		} else {
			// The section is picked the same way as in import and export: the selected one when
			// there are several and a tab has been selected, otherwise the first.
			DynamicObject bidProject = dataentity.getDynamicObject("bidproject");
			DynamicObjectCollection entry = dataentity.getDynamicObjectCollection("entry");
			boolean enablemultisection = entry.size() > 1;

			DynamicObject defaultEntry = null;
			// 多标段时取当前选中标段，否则取第一个
			if (enablemultisection && this.getEntrySeq() != -1) {
				defaultEntry = entry.get(this.getEntrySeq());
			} else {
				defaultEntry = entry.get(0);
			}

			DynamicObjectCollection detailEntryCols = defaultEntry.getDynamicObjectCollection("supplierdetail");

			BigDecimal sumInclutaxprice = BigDecimal.ZERO;
			BigDecimal sumtaxrate = BigDecimal.ZERO;
			BigDecimal sumtaxamount = BigDecimal.ZERO;
			BigDecimal sumexcepttaxamount = BigDecimal.ZERO;

			DynamicObject bidProjectF7 = dataentity.getDynamicObject("bidproject");
			// The ismaterialpur flag on the project reference decides how the row's tax-inclusive
			// amount is obtained: as quantity times unit price, or as the amount typed into the
			// row.
			boolean isMaterialpur = bidProjectF7.getBoolean("ismaterialpur");

			ChangeData[] datas = propertychangedargs.getChangeSet();
			ChangeData changedata = datas[0];
			int index = changedata.getRowIndex();
			// The changed row index refers to the current section's detail rows.
			DynamicObject supplierDetailRow = detailEntryCols.get(index);

			if (isMaterialpur) {
				BigDecimal inclutaxprice = Objects.isNull(supplierDetailRow.getBigDecimal("inclutaxprice")) ? BigDecimal.ZERO : supplierDetailRow.getBigDecimal("inclutaxprice");
				BigDecimal qty = supplierDetailRow.getBigDecimal("qty");
				// Scale 10 keeps intermediate precision; for example, qty 3 at 2.345 gives 7.035
				// before tax is extracted.
				BigDecimal inclutaxamount = qty.multiply(inclutaxprice).setScale(10, BigDecimal.ROUND_HALF_UP);
				BigDecimal taxrate = supplierDetailRow.getBigDecimal("taxrate");
				// Uses the same tax extraction as the import, but at scale 10, so 113 at 13% gives
				// 13.0000000000.
				BigDecimal taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100"))).divide((new BigDecimal(1)).add(taxrate.divide(new BigDecimal("100"))), 10, BigDecimal.ROUND_HALF_UP);
				this.getModel().setValue("taxamount", taxamount, index);
			} else {
				BigDecimal inclutaxamount = Objects.isNull(supplierDetailRow.getBigDecimal("inclutaxamount")) ? BigDecimal.ZERO : supplierDetailRow.getBigDecimal("inclutaxamount");
				BigDecimal taxrate = supplierDetailRow.getBigDecimal("taxrate");
				BigDecimal taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100"))).divide((new BigDecimal(1)).add(taxrate.divide(new BigDecimal("100"))), 10, BigDecimal.ROUND_HALF_UP);
				this.getModel().setValue("taxamount", taxamount, index);
			}

			// Totals are summed over every row of the section, with null amounts counted as zero.
			// The set collects the distinct rates to decide how the header rate is shown.
			Set<BigDecimal> taxSet = new HashSet<BigDecimal>();
			for (DynamicObject supplierdetailcol : detailEntryCols) {
				taxSet.add(supplierdetailcol.getBigDecimal("taxrate"));
				BigDecimal singleInclutaxprice, singletaxamount, singleexcepttaxamount;
				if (supplierdetailcol.getBigDecimal("inclutaxamount") == null) {
					singleInclutaxprice = BigDecimal.ZERO;
				} else {
					singleInclutaxprice = supplierdetailcol.getBigDecimal("inclutaxamount");
				}

				if (supplierdetailcol.getBigDecimal("taxamount") == null) {
					singletaxamount = BigDecimal.ZERO;
				} else {
					singletaxamount = supplierdetailcol.getBigDecimal("taxamount");
				}

				if (supplierdetailcol.getBigDecimal("excepttaxamount") == null) {
					singleexcepttaxamount = BigDecimal.ZERO;
				} else {
					singleexcepttaxamount = supplierdetailcol.getBigDecimal("excepttaxamount");
				}
				sumInclutaxprice = sumInclutaxprice.add(singleInclutaxprice);
				sumtaxamount = sumtaxamount.add(singletaxamount);
				sumexcepttaxamount = sumexcepttaxamount.add(singleexcepttaxamount);
			}

			// A net total of zero gives no basis for a blended rate, so the rate stays zero and no
			// division is attempted.
			if(sumexcepttaxamount.compareTo(BigDecimal.ZERO) !=0 ){
				sumtaxrate = sumtaxamount.divide(sumexcepttaxamount, 4, BigDecimal.ROUND_HALF_UP);
			} else {
				sumtaxrate = BigDecimal.ZERO;
			}

			DynamicObject dataEntity = this.getModel().getDataEntity();
			dataEntity.set("texttenderprice" + this.getDisPlaySectionID(), sumInclutaxprice);
			// One row, or a single rate shared by all rows, is copied as is, so all rows at 13
			// give 13. Mixed rates use tax over net; for example, rows of 113 at 13% and 106 at 6%
			// give 19 / 200 = 0.0950, shown as 9.5.
			if (detailEntryCols.size() == 1 || taxSet.size() == 1) {
				dataEntity.set("textpricevat" + this.getDisPlaySectionID(), detailEntryCols.get(0).getBigDecimal("taxrate"));
			} else {
				dataEntity.set("textpricevat" + this.getDisPlaySectionID(), sumtaxrate.multiply(new BigDecimal("100")));
			}
			//先对表格进行初始化
			BigDecimal inclutaxprice = (BigDecimal) this.getModel().getValue("inclutaxprice", index);
			if (Objects.isNull(inclutaxprice)) {
				this.getModel().setValue("inclutaxprice", BigDecimal.ZERO, index);
			}
			this.getView().updateView("texttenderprice" + this.getDisPlaySectionID());
			this.getView().updateView("textpricevat" + this.getDisPlaySectionID());

			this.getModel().setValue("textnotaxtenderprice" + this.getDisPlaySectionID(), sumexcepttaxamount);
			this.getModel().setValue("texttax" + this.getDisPlaySectionID(), sumtaxamount);

		}

		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entry");
		if (!entryColl.isEmpty()) {
			for (int i = 0; i < entryColl.size(); ++i) {
				DynamicObject biddingEntry = entryColl.get(i);
				String entryId = biddingEntry.getString("sectionid");
				String techKey = "attatech" + entryId;
				String commerceKey = "attacommerce" + entryId;
				AttachmentPanel techPanel = (AttachmentPanel) this.getView().getControl(techKey);
				List<Map<String, Object>> techFileList = techPanel.getAttachmentData();
				System.out.println(techFileList.size());
			}
		}
	}

	/**
	 * For each section, switches the header fields between rate bidding and price bidding, and the
	 * detail columns by bid type between priced items and fee-type rows. It also marks the
	 * matching fields mandatory. The project is the same for every section, so each pass sets the
	 * shared detail columns the same way.
	 */
	private void setPluginVisible(DynamicObject bidProject, List<Map<String, String>> list) {
		DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), getBidAppId() + "_" + "project");
		DynamicObject[] object = BusinessDataServiceHelper.load(getBidAppId() + "_" + "bidopen", "billstatus", new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue()), new QFilter("billstatus", "not in", new String[]{"XX", "J"})});
		Date date = project.getDate("bidopendeadline");
		DynamicObject org = project.getDynamicObject("org");
		Boolean isratebidding = project.getBoolean("isratebidding");

		int bidType = project.getInt("bidtype");

		for (int i = 0; i < list.size(); ++i) {
			Map<String, String> map = (Map) list.get(i);
			String setcionId = map.get("id");
			// Rate bidding hides the price header fields and clears their mandatory flag, because
			// only the rate is entered.
			if (isratebidding) {
				this.getView().setVisible(Boolean.FALSE, new String[]{"texttenderprice" + setcionId});
				FieldEdit tenderPrice = (FieldEdit) this.getView().getControl("texttenderprice" + setcionId);
				tenderPrice.setMustInput(false);
				this.getView().setVisible(Boolean.FALSE, new String[]{"textpricevat" + setcionId});
				FieldEdit pricevat = (FieldEdit) this.getView().getControl("textpricevat" + setcionId);
				pricevat.setMustInput(false);
				this.getView().setVisible(Boolean.TRUE, new String[]{"textrate" + setcionId});
				// Bid type 0 under rate bidding shows the manager, work days and the costrate
				// column, and hides every price, tax, material and resource column.
				if(bidType == 0){
					this.getView().setVisible(Boolean.TRUE, new String[]{"textprojectmanage"+setcionId});
					this.getView().setVisible(Boolean.TRUE, new String[]{"textworkday"+setcionId});
					this.getView().setVisible(Boolean.TRUE, new String[]{TEXT_DETAIL_COSTRATE + setcionId});
					this.getView().setVisible(Boolean.FALSE, new String[]{"texttenderprice"+setcionId});
					this.getView().setVisible(Boolean.FALSE, new String[]{"textnotaxtenderprice"+setcionId});
					this.getView().setVisible(Boolean.FALSE, new String[]{"texttax"+setcionId});
					this.getView().setVisible(Boolean.TRUE, new String[]{"textrate"+setcionId});
					this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxprice"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxamount"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"taxrate"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"bd_taxrate"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"taxamount"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"excepttaxamount"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"materialname"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"materialid"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"model"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"unit"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"baseunit"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"materialdes"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"qty"});

					this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"resitemname"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"resourcemodel"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"resourceunit"});
					// setControlMustInput splits on commas, so this marks textrate plus section id
					// and costrate as mandatory.
					this.setControlMustInput("textrate" + setcionId + "," + TEXT_DETAIL_COSTRATE);
					this.getView().setEnable(Boolean.TRUE, new String[]{"textrate" + setcionId});
				}
			} else {
				// Price bidding shows the price header read-only, because propertyChanged and the
				// import fill it from the detail rows.
				this.getView().setVisible(Boolean.TRUE, new String[]{"texttenderprice" + setcionId});
				this.getView().setVisible(Boolean.TRUE, new String[]{"textpricevat" + setcionId});
				this.getView().setVisible(Boolean.FALSE, new String[]{"textrate" + setcionId});
				this.getView().setVisible(Boolean.FALSE, new String[]{TEXT_DETAIL_COSTRATE});
				FieldEdit rate = (FieldEdit) this.getView().getControl("textrate" + setcionId);
				rate.setMustInput(false);
				this.getView().setEnable(Boolean.FALSE, new String[]{"texttenderprice" + setcionId});
				this.getView().setEnable(Boolean.FALSE, new String[]{"textnotaxtenderprice" + setcionId});
				this.getView().setEnable(Boolean.FALSE, new String[]{"texttax" + setcionId});
				this.getView().setEnable(Boolean.FALSE, new String[]{"textpricevat" + setcionId});
				this.getView().setVisible(Boolean.FALSE, new String[]{"resourceunit"});
				// Non-zero bid types hide the manager and work days, and require a tax-rate
				// record, a unit price and a rate on each row. Bid type 1 hides the resource
				// columns and other types hide the material columns.
				if (bidType != 0) {
					this.getView().setVisible(Boolean.FALSE, new String[]{"textprojectmanage" + setcionId});
					this.getView().setVisible(Boolean.FALSE, new String[]{"textworkday" + setcionId});
					this.getView().setVisible(Boolean.FALSE, new String[]{TEXT_PURENTRYCONTENT});
					this.getView().setVisible(Boolean.FALSE, new String[]{"purentrycontent," + TEXT_DETAIL_COSTRATE});
					this.getView().setVisible(Boolean.TRUE, new String[]{"textpricevat" + setcionId});
					this.getView().setVisible(Boolean.FALSE, new String[]{"textrate" + setcionId});
					this.getView().setVisible(Boolean.TRUE, new String[]{"texttenderprice" + setcionId});
					this.getView().setEnable(Boolean.FALSE, new String[]{"texttenderprice" + setcionId});
					this.getView().setEnable(Boolean.FALSE, new String[]{"textnotaxtenderprice" + setcionId});
					this.getView().setEnable(Boolean.FALSE, new String[]{"texttax" + setcionId});
					this.getView().setEnable(Boolean.FALSE, new String[]{"textpricevat" + setcionId});
					this.getView().setVisible(Boolean.TRUE, new String[]{"baseunit"});

					EntryGrid entryEntityGrid = getControl("supplierdetail");
					entryEntityGrid.setColumnProperty("inclutaxamount", "l", 55);
					entryEntityGrid.setColumnProperty("taxrate", "l", 55);

					this.setControlMustInput("bd_taxrate");

					if (bidType == 1) {
						this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem"});
						this.getView().setVisible(Boolean.FALSE, new String[]{"resitemname"});
						this.getView().setVisible(Boolean.FALSE, new String[]{"resourcemodel"});
						this.getView().setVisible(Boolean.FALSE, new String[]{"resourceunit"});
					} else {

						this.getView().setVisible(Boolean.FALSE, new String[]{"purentrycontent"});
						this.getView().setVisible(Boolean.FALSE, new String[]{"materialname"});
						this.getView().setVisible(Boolean.FALSE, new String[]{"materialid"});
						this.getView().setVisible(Boolean.FALSE, new String[]{"model"});
					}
					this.setControlMustInput("inclutaxprice,taxrate");
				} else {
					// Bid type 0 rows take a typed amount. The quantity and unit price columns are
					// hidden, and the amount is editable and mandatory together with the rate.
					this.getView().setVisible(Boolean.TRUE, new String[]{"textprojectmanage" + setcionId});
					this.getView().setVisible(Boolean.TRUE, new String[]{"textworkday" + setcionId});
					this.getView().setVisible(Boolean.TRUE, new String[]{TEXT_PURENTRYCONTENT});
					this.getView().setVisible(Boolean.FALSE, new String[]{"materialname"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"materialid"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"model"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"baseunit"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"materialdes"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"qty"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxprice"});
					this.getView().setEnable(Boolean.TRUE, new String[]{"inclutaxamount"});

					this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"resitemname"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"resourcemodel"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"resourceunit"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"bd_taxrate"});
					this.setControlMustInput("inclutaxamount,taxrate");
				}

			}
		}
	}

	/**
	 * Takes comma-separated control keys with no spaces. Each key must resolve to a FieldEdit, or
	 * the cast fails.
	 */
	private void setControlMustInput(String keys) {
		String[] controlKeys = keys.split(",");

		for (String controlKey : controlKeys) {
			FieldEdit control = (FieldEdit) this.getView().getControl(controlKey);
			control.setMustInput(true);
		}

	}

	/**
	 * Registers, for each section, non-persisted properties named prefix plus section id: the
	 * rate, one property per header label with a type that follows the label, and the multilingual
	 * tender state. Labels are matched against the same localized strings as getTEXT_FEILD, and
	 * TEXT_FEILD_ID at the same index supplies the key prefix.
	 */
	private void registDynamicProps(MainEntityType newMainType, List<Map<String, String>> list) {
		for (int i = 0; i < list.size(); ++i) {
			String sercionId = (String) ((Map) list.get(i)).get("id");
			// 费率字段
			DecimalProp rateProp = new DecimalProp();
			rateProp.setName("textrate" + sercionId);
			rateProp.setDisplayName(new LocaleString(ResManager.loadKDString("费率(%)", "OnlieBustalkEditPlugin_17", "scm-ten-formplugin", new Object[0])));
			rateProp.setDbIgnore(true);
			rateProp.setAlias(ResManager.loadKDString("费率(%)", "OnlieBustalkEditPlugin_17", "scm-ten-formplugin", new Object[0]));
			newMainType.registerSimpleProperty(rateProp);

			for (int j = 0; j < getTEXT_FEILD().length; ++j) {
				if (getTEXT_FEILD()[j].equals(ResManager.loadKDString("工期（天数）", "OnlieBustalkEditPlugin_18", "scm-ten-formplugin", new Object[0]))) {
					IntegerProp integerProp = new IntegerProp();
					integerProp.setName(TEXT_FEILD_ID[j] + sercionId);
					integerProp.setDisplayName(new LocaleString(getTEXT_FEILD()[j]));
					integerProp.setDbIgnore(true);
					integerProp.setAlias(getTEXT_FEILD()[j]);
					newMainType.registerSimpleProperty(integerProp);
				} else if (getTEXT_FEILD()[j].equals(ResManager.loadKDString("投标报价（含税价）", "OnlieBustalkEditPlugin_19", "scm-ten-formplugin", new Object[0]))) {
					DecimalProp amountProp = new DecimalProp();
					amountProp.setName(TEXT_FEILD_ID[j] + sercionId);
					amountProp.setDisplayName(new LocaleString(getTEXT_FEILD()[j]));
					amountProp.setDbIgnore(true);
					amountProp.setAlias(getTEXT_FEILD()[j]);
					newMainType.registerSimpleProperty(amountProp);
				} else if (getTEXT_FEILD()[j].equals(ResManager.loadKDString("投标报价（不含税）", "OnlieBustalkEditPlugin_20", "scm-ten-formplugin", new Object[0]))) {
					DecimalProp notaxamountProp = new DecimalProp();
					notaxamountProp.setName(TEXT_FEILD_ID[j] + sercionId);
					notaxamountProp.setDisplayName(new LocaleString(getTEXT_FEILD()[j]));
					notaxamountProp.setDbIgnore(true);
					notaxamountProp.setAlias(getTEXT_FEILD()[j]);
					newMainType.registerSimpleProperty(notaxamountProp);
				} else if (getTEXT_FEILD()[j].equals(ResManager.loadKDString("税额", "OnlieBustalkEditPlugin_21", "scm-ten-formplugin", new Object[0]))) {
					DecimalProp taxProp = new DecimalProp();
					taxProp.setName(TEXT_FEILD_ID[j] + sercionId);
					taxProp.setDisplayName(new LocaleString(getTEXT_FEILD()[j]));
					taxProp.setDbIgnore(true);
					taxProp.setAlias(getTEXT_FEILD()[j]);
					newMainType.registerSimpleProperty(taxProp);
				} else if (getTEXT_FEILD()[j].equals(ResManager.loadKDString("项目经理", "OnlieBustalkEditPlugin_22", "scm-ten-formplugin", new Object[0]))) {
					// A multilingual property needs a text property of the same name on the locale
					// type, linked through the locale collection property; the tender state below
					// is wired the same way.
					MuliLangTextProp muliLangProp = new MuliLangTextProp();
					muliLangProp.setName(TEXT_FEILD_ID[j] + sercionId);
					muliLangProp.setDisplayName(new LocaleString(getTEXT_FEILD()[j]));
					muliLangProp.setDbIgnore(true);
					muliLangProp.setAlias(getTEXT_FEILD()[j]);
					newMainType.registerSimpleProperty(muliLangProp);
					DynamicObjectType localeDt = newMainType.getOrCreateLocaleType();
					TextProp muliLange_textProp = new TextProp();
					muliLange_textProp.setName(TEXT_FEILD_ID[j] + sercionId);
					muliLange_textProp.setDbIgnore(true);
					muliLange_textProp.setDisplayName(new LocaleString(getTEXT_FEILD()[j]));
					muliLange_textProp.setAlias(getTEXT_FEILD()[j]);
					localeDt.registerSimpleProperty(muliLange_textProp);
					DynamicCollectionProperty localeProp = newMainType.getLocaleProperty();
					muliLangProp.setLocaleProperty(localeProp, muliLange_textProp);
				} else if (getTEXT_FEILD()[j].equals(ResManager.loadKDString("综合税率(%)", "OnlieBustalkEditPlugin_23", "scm-ten-formplugin", new Object[0]))) {
					DecimalProp pricevatProp = new DecimalProp();
					pricevatProp.setName(TEXT_FEILD_ID[j] + sercionId);
					pricevatProp.setDisplayName(new LocaleString(getTEXT_FEILD()[j]));
					pricevatProp.setDbIgnore(true);
					pricevatProp.setAlias(ResManager.loadKDString("综合税率(%)", "OnlieBustalkEditPlugin_23", "scm-ten-formplugin", new Object[0]));
					newMainType.registerSimpleProperty(pricevatProp);
				}
			}

			MuliLangTextProp muliLangProp = new MuliLangTextProp();
			muliLangProp.setName(TEXT_TENDERSTATE + sercionId);
			muliLangProp.setAlias(ResManager.loadKDString("报价说明", "OnlieBustalkEditPlugin_24", "scm-ten-formplugin", new Object[0]));
			newMainType.registerSimpleProperty(muliLangProp);
			DynamicObjectType localeDt = newMainType.getOrCreateLocaleType();
			TextProp muliLange_textProp = new TextProp();
			muliLange_textProp.setName(TEXT_TENDERSTATE + sercionId);
			muliLange_textProp.setDbIgnore(true);
			muliLange_textProp.setDisplayName(new LocaleString(ResManager.loadKDString("报价说明", "OnlieBustalkEditPlugin_24", "scm-ten-formplugin", new Object[0])));
			muliLange_textProp.setAlias(ResManager.loadKDString("报价说明", "OnlieBustalkEditPlugin_24", "scm-ten-formplugin", new Object[0]));
			localeDt.registerSimpleProperty(muliLange_textProp);
			DynamicCollectionProperty localeProp = newMainType.getLocaleProperty();
			muliLangProp.setLocaleProperty(localeProp, muliLange_textProp);
		}

	}

	/**
	 * Tab selection decides the shown section. The sectiontab control must be a Tab for this cast.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Control contractTab = this.getView().getControl("sectiontab");
		((Tab) contractTab).addTabSelectListener(this);
	}

	/**
	 * Tab keys are the section id, an underscore and the seq, so splitting on the underscore
	 * recovers the id; for example, 1001_2 gives 1001. The matching index becomes entrySeq, the id
	 * becomes the displayed section, and that row is selected in the entry grid. An unmatched key
	 * leaves both cached values as they were and selects row 0.
	 */
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		Object pkid = this.getView().getModel().getDataEntity().getPkValue();
		List<Map<String, String>> list = getIdAndName(pkid);
		String fieldkey = tabSelectEvent.getTabKey();
		String[] sectionIds = fieldkey.split("\\_");
		String sectionId = sectionIds[0];

		int rowInt = 0;
		for (int i = 0; i < list.size(); i++) {
			String sectionMapId = (String) ((Map) list.get(i)).get("id");
			if (StringUtils.equals(sectionId, sectionMapId)) {
				rowInt = i;
				this.setDisPlaySectionID(sectionMapId);
				this.setEntrySeq(i);
			}
		}
		EntryGrid grid = this.getView().getControl("entry");
		if (grid != null) {
			grid.selectRows(rowInt);
		}
	}

	private void setEntrySeq(int entrySeq) {
		// Skipped when no view is attached; otherwise the index is stored as text.
		if (this.getView() != null) {
			this.getPageCache().put("entrySeq", Integer.toString(entrySeq));
		}

	}

	/**
	 * Returns -1 when no tab has been selected yet, which callers treat as the first section.
	 */
	private int getEntrySeq() {
		return StringUtils.isEmpty(this.getPageCache().get("entrySeq")) ? -1 : Integer.parseInt(this.getPageCache().get("entrySeq"));
	}

	// 获取各标段的id、名称、发布类型和序号
	private List<Map<String, String>> getIdAndName(Object pkId) {
		// Builds one map per entry row, in entry order. id is the section id, and doctype is the
		// project's value, repeated in every map. The bill and the project are reloaded on every
		// call.
		List<Map<String, String>> list = new ArrayList();
		DynamicObject onlie_bustalk = BusinessDataServiceHelper.loadSingle(pkId, getAppId() + "_onlie_bustalk");
		DynamicObjectCollection sectionentry = onlie_bustalk.getDynamicObjectCollection("entry");
		DynamicObject bidProjectF7 = onlie_bustalk.getDynamicObject("bidproject");
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), getBidAppId() + "_project",
				"enablemultisection,doctype");

		String docTypeStr = bidProject.getString("doctype");
		for (DynamicObject section : sectionentry) {
			Map<String, String> map = new HashMap();
			map.put("id", section.getString("sectionid"));
			map.put("sectionname", section.getString("sectionname"));
			map.put("doctype", docTypeStr);
			map.put("seq", section.getString("seq"));
			list.add(map);
		}

		return list;
	}

	/**
	 * Builds one tab page per section, in list order, as metadata that callers turn into controls.
	 */
	private TabAp createDynamicTabAp(List<Map<String, String>> list, BillShowParameter formShowParameter) {
		TabAp tab = new TabAp();
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(getAppId() + "_onlie_bustalk");
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
		List<EntityItem<?>> items = entityMetadata.getItems();
		String currencyFieldId = null;
		if (items != null && items.size() > 0) {
			// The entity must have a field keyed currency, otherwise get throws
			// NoSuchElementException.
			EntityItem item = (EntityItem) items.stream().filter(e -> e.getKey().equals("currency")).findFirst().get();
			if (item != null) {
				currencyFieldId = item.getId();
			}
		}
		// Amount precision comes from the bill named by the onlieBustalkId custom parameter. It
		// defaults to 2 when the bill or its currency is missing.
		Object pkId = formShowParameter.getCustomParam("onlieBustalkId");
		DynamicObject onlineBusTalk = BusinessDataServiceHelper.loadSingle(pkId, getAppId() + "_onlie_bustalk");
		int amtPrecision = 2;
		if (onlineBusTalk != null) {
			DynamicObject currency = onlineBusTalk.getDynamicObject("currency");
			if (currency != null) {
				amtPrecision = currency.getInt("amtprecision");
			}
		}

		for (int i = 0; i < list.size(); ++i) {
			// The first section becomes the displayed one until a tab is selected.
			if (i == 0) {
				this.setDisPlaySectionID(list.get(0).get("id"));
			}

			Map<String, String> map = (Map) list.get(i);
			tab.setKey("sectiontab" + i);
			TabPageAp tpa = this.createTabPageAp(map, currencyFieldId, entityMetadata, amtPrecision);
			Object tabs = tab.getItems();
			((List) tabs).add(tpa);
		}
		return tab;
	}

	/**
	 * Key prefixes that are index-aligned with the labels from getTEXT_FEILD. Registration and
	 * layout match fields by label and take the key from the same index, so both must be reordered
	 * together.
	 */
	private static final String[] TEXT_FEILD_ID = new String[]{"texttenderprice", "textpricevat", "texttax", "textnotaxtenderprice", "textprojectmanage", "textworkday"};
	private static final String TEXT_PRICEVAT = "textpricevat";
	private static final String TEXT_TENDERSTATE = "texttenderstate";

	/**
	 * Rebuilt on each call in the current language, so comparisons with loadKDString of the same
	 * resource key give matching strings.
	 */
	private String[] getTEXT_FEILD() {
		return new String[]{ResManager.loadKDString("投标报价（含税价）", "OnlieBustalkEditPlugin_19", "scm-ten-formplugin", new Object[0]), ResManager.loadKDString("综合税率(%)", "OnlieBustalkEditPlugin_23", "scm-ten-formplugin", new Object[0]), ResManager.loadKDString("税额", "OnlieBustalkEditPlugin_21", "scm-ten-formplugin", new Object[0]), ResManager.loadKDString("投标报价（不含税）", "OnlieBustalkEditPlugin_20", "scm-ten-formplugin", new Object[0]), ResManager.loadKDString("项目经理", "OnlieBustalkEditPlugin_22", "scm-ten-formplugin", new Object[0]), ResManager.loadKDString("工期（天数）", "OnlieBustalkEditPlugin_18", "scm-ten-formplugin", new Object[0])};
	}

	/**
	 * Lays out one section page: a base-info fieldset with the rate, the header fields and the
	 * tender state, followed by attachment panels chosen by doc type. Field keys are prefix plus
	 * section id and match the properties registered in registDynamicProps.
	 */
	private TabPageAp createTabPageAp(Map<String, String> map, String currencyFieldId, EntityMetadata entityMeta, int amtPrecision) {
		String setcionId = map.get("id");
		String sectionName = map.get("sectionname");
		String docTypeStr = map.get("doctype");
		String seq = map.get("seq");
		TabPageAp tpa = new TabPageAp();
		// The page key is the section id, an underscore and the seq, for example 1001_2.
		// tabSelected splits it to find the section.
		String tpaKey = setcionId + "_" + seq;
		tpa.setKey(tpaKey);
		tpa.setId(setcionId);
		tpa.setName(new LocaleString(sectionName));
		IPageCache pageCache = this.getPageCache();
		if (pageCache != null) {
			//获取第一个的tab页面自定义key
			String firstTabapKey = pageCache.get(FIRSTTABAPKEY);
			// Only the first page built for this page cache records its key; later pages leave it
			// unchanged.
			if (firstTabapKey == null) {
				//将初始tab页的自定义key存到缓存中。
				pageCache.put(FIRSTTABAPKEY, tpaKey);
			}
		}

		FlexPanelAp fpa = new FlexPanelAp();
		fpa.setKey("container");
		fpa.setId("container");
		fpa.setWidth(new LocaleString("100%"));
		fpa.setBackColor("#EBEEF2");

		FieldsetPanelAp fpa1 = new FieldsetPanelAp();
		fpa1.setCollapsible(true);
		fpa1.setName(new LocaleString(ResManager.loadKDString("基本信息", "OnlieBustalkEditPlugin_25", "scm-ten-formplugin", new Object[0])));
		fpa1.setKey("container1");
		fpa1.setId("container1");
		fpa1.setBackColor("#ffffff");

		FieldAp rateAp = new FieldAp();
		String rateKey = "textrate" + setcionId;
		rateAp.setId(rateKey);
		rateAp.setKey(rateKey);
		rateAp.setName(new LocaleString(ResManager.loadKDString("综合费率(%)", "OnlieBustalkEditPlugin_26", "scm-ten-formplugin", new Object[0])));
		rateAp.setBackColor("#FFFFFF");
		rateAp.setFireUpdEvt(true);
		// 是否去掉不显示 0
		rateAp.setNoDisplayScaleZero(true);
		DecimalField rateField = new DecimalField();
		rateField.setId(rateKey);
		rateField.setKey(rateKey);
		rateField.setScale(2);
		// The rate is limited to 0 to 100 with 2 decimals, and zero is shown rather than blanked.
		rateField.setDataScope("[0,100]");
		rateField.setZeroShow(true);
		rateField.setMustInput(true);
		rateAp.setField(rateField);
		fpa1.getItems().add(rateAp);

		for (int i = 0; i < getTEXT_FEILD().length; ++i) {
			FieldAp fieldAp = new FieldAp();
			String key = TEXT_FEILD_ID[i] + setcionId;
			fieldAp.setId(key);
			fieldAp.setKey(key);
			fieldAp.setName(new LocaleString(getTEXT_FEILD()[i]));
			// 设置字段背景色
			fieldAp.setBackColor("#FFFFFF");
			fieldAp.setFireUpdEvt(true);

			if (getTEXT_FEILD()[i].equals(ResManager.loadKDString("工期（天数）", "OnlieBustalkEditPlugin_18", "scm-ten-formplugin", new Object[0]))) {
				IntegerField inField = new IntegerField();
				inField.setId(key);
				inField.setKey(key);
				inField.setMustInput(false);
				inField.setDataScope("[0,]");
				fieldAp.setField(inField);
				fpa1.getItems().add(fieldAp);
			} else if (getTEXT_FEILD()[i].equals(ResManager.loadKDString("投标报价（含税价）", "OnlieBustalkEditPlugin_19", "scm-ten-formplugin", new Object[0]))) {
				// The price, net price, tax and tax rate fields exist only for the business and
				// combined doc types. The amount fields use the currency precision and accept
				// values from 0 upward.
				if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
					DecimalField amountField = new DecimalField();
					amountField.setId(key);
					amountField.setKey(key);
					amountField.setDataScope("[0,]");
					amountField.setZeroShow(true);
					amountField.setScale(amtPrecision);
					amountField.setMustInput(true);
					// The amount field is also added to the entity metadata items, next to its
					// place in the layout.
					entityMeta.getItems().add(amountField);

					fieldAp.setField(amountField);
					fpa1.getItems().add(fieldAp);
				}
			} else if (getTEXT_FEILD()[i].equals(ResManager.loadKDString("投标报价（不含税）", "OnlieBustalkEditPlugin_20", "scm-ten-formplugin", new Object[0]))) {
				if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
					DecimalField notaxamountField = new DecimalField();
					notaxamountField.setId(key);
					notaxamountField.setKey(key);
					notaxamountField.setDataScope("[0,]");
					notaxamountField.setScale(amtPrecision);
					notaxamountField.setZeroShow(true);
					entityMeta.getItems().add(notaxamountField);
					notaxamountField.setMustInput(true);

					fieldAp.setField(notaxamountField);
					fpa1.getItems().add(fieldAp);
				}
			} else if (getTEXT_FEILD()[i].equals(ResManager.loadKDString("税额", "OnlieBustalkEditPlugin_21", "scm-ten-formplugin", new Object[0]))) {
				if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
					DecimalField taxField = new DecimalField();
					taxField.setId(key);
					taxField.setKey(key);
					taxField.setDataScope("[0,]");
					taxField.setZeroShow(true);

					//税额是算出来的小数位数和币别小数位数一致
					taxField.setScale(amtPrecision);
					taxField.setMustInput(true);
					taxField.setZeroShow(true);
					taxField.setDefValue(BigDecimal.ZERO);
					entityMeta.getItems().add(taxField);

					fieldAp.setField(taxField);
					fpa1.getItems().add(fieldAp);
				}
			} else if (getTEXT_FEILD()[i].equals(ResManager.loadKDString("项目经理", "OnlieBustalkEditPlugin_22", "scm-ten-formplugin", new Object[0]))) {
				MuliLangTextField field = new MuliLangTextField();
				field.setId(key);
				field.setKey(key);
				field.setMustInput(false);
				// The project manager name is limited to 20 characters and is optional.
				field.setMaxLength(20);

				fieldAp.setField(field);
				fpa1.getItems().add(fieldAp);
			} else if (getTEXT_FEILD()[i].equals(ResManager.loadKDString("综合税率(%)", "OnlieBustalkEditPlugin_23", "scm-ten-formplugin", new Object[0]))) {
				if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
					//综合税率
					FieldAp pricevatAp = new FieldAp();
					String pricevatKey = TEXT_PRICEVAT + setcionId;
					pricevatAp.setId(pricevatKey);
					pricevatAp.setKey(pricevatKey);
					pricevatAp.setName(new LocaleString(ResManager.loadKDString("综合税率(%)", "OnlieBustalkEditPlugin_23", "scm-ten-formplugin", new Object[0])));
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
					pricevatField.setZeroShow(true);
					pricevatAp.setField(pricevatField);
					fpa1.getItems().add(pricevatAp);
				}
			}
		}

		FieldAp fieldAp = new FieldAp();
		String key = TEXT_TENDERSTATE + setcionId;
		fieldAp.setId(key);
		fieldAp.setKey(key);
		fieldAp.setName(new LocaleString(ResManager.loadKDString("报价说明", "OnlieBustalkEditPlugin_24", "scm-ten-formplugin", new Object[0])));
		fieldAp.setBackColor("#FFFFFF");
		fieldAp.setFireUpdEvt(true);
		// The tender state takes a full line as an optional multi-line text of up to 800
		// characters.
		fieldAp.setFullLine(true);
		fieldAp.setFieldStyle(0);
		MuliLangTextField muField = new MuliLangTextField();
		muField.setId(key);
		muField.setKey(key);
		muField.setMustInput(false);
		muField.setMutiLine(true);
		muField.setMaxLength(800);
		fieldAp.setField(muField);
		fpa1.getItems().add(fieldAp);

		fpa.getItems().add(fpa1);

		for (int i = 0; i < getATTACH_FEILD().length; ++i) {
			// attatech (index 0) is left out for the business-only doc type, and attacommerce
			// (index 1) for the technical-only doc type. attaother is always added.
			if (i != 0 || !BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
				if (i != 1 || !BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {
					AttachmentPanelAp attaAp = new AttachmentPanelAp();
					String attaKey = ATTACH_FEILD_ID[i] + setcionId;
					attaAp.setId(attaKey);
					attaAp.setKey(attaKey);
					attaAp.setMaxAtmSize(1048);
					attaAp.setLock("view");
					attaAp.setCollapsible(true);
					attaAp.setWidth(new LocaleString("100%"));
					attaAp.setName(new LocaleString(this.getATTACH_FEILD()[i]));
					attaAp.setBackColor("#ffffff");
					fpa.getItems().add(attaAp);
				}
			}
		}

		tpa.getItems().add(fpa);
		return tpa;
	}

	/**
	 * Key prefixes that are index-aligned with the getATTACH_FEILD labels. onGetControl recognizes
	 * them by their shared atta prefix.
	 */
	private static final String[] ATTACH_FEILD_ID = new String[]{"attatech", "attacommerce", "attaother"};

	private String[] getATTACH_FEILD() {
		return new String[]{ResManager.loadKDString("技术标书", "OnlieBustalkEditPlugin_27", "scm-ten-formplugin", new Object[0]), ResManager.loadKDString("商务标书", "OnlieBustalkEditPlugin_28", "scm-ten-formplugin", new Object[0]), ResManager.loadKDString("商务谈判附件", "OnlieBustalkEditPlugin_29", "scm-ten-formplugin", new Object[0])};
	}

	private void setDisPlaySectionID(String sectionId) {
		// Skipped when no view is attached. The stored id is read by the import and recalculation
		// code to build the header field keys.
		if (this.getView() != null) {
			this.getPageCache().put("displaySetcionId", sectionId);
		}

	}

	private String getDisPlaySectionID() {
		return this.getPageCache().get("displaySetcionId");
	}

	public String getAppId() {
		// Takes the third package segment, so kd.scm.ten.formplugin.edit gives ten. It is used to
		// build entity names such as ten_onlie_bustalk, and a subclass in another package gets its
		// own prefix.
		String appName = this.getClass().getPackage().getName().split("\\.")[2];
		return appName;
	}

	public String getBidAppId() {
		// ten maps to bid, and any other app id maps to rebm.
		return this.getAppId().equals("ten") ? "bid" : "rebm";
	}
}
