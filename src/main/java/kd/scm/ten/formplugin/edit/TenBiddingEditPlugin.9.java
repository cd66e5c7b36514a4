package kd.scm.ten.formplugin.edit;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseBillPlugIn;
import kd.scm.ten.formplugin.util.TenBiddingExportUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TenBiddingEditPlugin extends TenBaseBillPlugIn implements TabSelectListener {

	/** 导出工具类 **/
	private final TenBiddingExportUtil tenBiddingExportUtil = new TenBiddingExportUtil();

	/**
	 * excel文件（xlsx/xls）导入事件
	 */
	protected void loadXLSXFile(String fileName, String url) {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		InputStream inputStream = cache.getInputStream(url);
		Workbook workbook = null;
		InputStream is = inputStream;
		if (is != null) {
			// The .xlsx extension selects XSSF, and anything else is read as HSSF. If parsing
			// fails, workbook stays null and the tip reports empty content.
			if (fileName.endsWith("xlsx")) {
				try {
					workbook = new XSSFWorkbook(is);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					workbook = new HSSFWorkbook(is);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (workbook == null) {
			this.getView().showTipNotification(ResManager.loadKDString("导入文件内容为空。", "TenBiddingEditPlugin_66", "scm-ten-formplugin", new Object[0]));
			return;
		}
		// 检测数据模板正确性
		for (int numSheet = 0; numSheet < 1; numSheet++) {
			Sheet sheet = workbook.getSheetAt(numSheet);
			if (sheet != null) {
				// At least one data row is needed after the header.
				if (sheet.getLastRowNum() < 1) {
					this.getView().showTipNotification(ResManager.loadKDString("请使用正确的模板，请在报价明细导出模板。", "TenBiddingEditPlugin_67", "scm-ten-formplugin", new Object[0]));
					return;
				}
				Row headRow = sheet.getRow(0);
				DynamicObject dataentity = this.getView().getModel().getDataEntity(true);
				DynamicObject bidProject = dataentity.getDynamicObject("bidproject");
				bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
				int bidType = bidProject.getInt("bidtype");

				// 设置对应文件头
				String[] headArray;
				// Bid type 1 uses the material header, 2 uses the resource header, and any other
				// value uses the tender header.
				if (bidType == 1) {
					headArray = tenBiddingExportUtil.materialpurHeadArray;
				} else if (bidType == 2) {
					headArray = tenBiddingExportUtil.resourcepurHeadArray;
				} else {
					headArray = tenBiddingExportUtil.tenHeadArray;
				}

				// 检查导入的excel文件表头是否合法
				if (headArray.length != headRow.getLastCellNum()) {
					this.getView().showTipNotification(ResManager.loadKDString("导入数据模板错误，请在报价明细导出模板。", "TenBiddingEditPlugin_68", "scm-ten-formplugin", new Object[0]));
					return;
				}
				for (int i = 0; i < headArray.length; i++) {
					if (!headArray[i].equals(headRow.getCell(i).getStringCellValue())) {
						this.getView().showTipNotification(ResManager.loadKDString("导入数据模板错误，请在报价明细导出模板。", "TenBiddingEditPlugin_68", "scm-ten-formplugin", new Object[0]));
						return;
					}
				}

				// 分标段处理
				boolean enablemultisection = bidProject.getBoolean("enablemultisection");
				DynamicObjectCollection entry = dataentity.getDynamicObjectCollection("entry");
				DynamicObject defaultEntry = null;
				// When multi-section is enabled and a section is selected (seq is not -1), that
				// section's entry is filled. Otherwise the first entry is used.
				if (enablemultisection && this.getEntrySeq() != -1) {
					defaultEntry = (DynamicObject) entry.get(this.getEntrySeq());
				} else {
					defaultEntry = (DynamicObject) entry.get(0);
				}
				DynamicObjectCollection supplierDetailEntry = defaultEntry.getDynamicObjectCollection("supplierdetail");
				BigDecimal sumInclutaxprice = BigDecimal.ZERO;
				BigDecimal sumtaxamount = BigDecimal.ZERO;
				// 检测模板内数据有效性
				for (int rowNum = 1; rowNum <= sheet.getLastRowNum(); rowNum++) {
					Row row = sheet.getRow(rowNum);
					// Sheet row n is matched by position to supplier detail n-1, because row 0 is
					// the header.
					DynamicObject supplierDetail = (DynamicObject) supplierDetailEntry.get(rowNum - 1);
					String id = this.getCellStringValue(row, 0); // ID
					// Types 1 and 2 read code, price (column 8) and rate (column 11). Type 0 reads
					// content, project, amount and rate instead.
					if (bidType != 0) {
						this.getCellStringValue(row, 1);
						String purId = this.getCellStringValue(row, 2); // 物料/资源编码
						String purName = "";
						if (bidType == 1) {
							purName = "materialid";
						} else {
							purName = "resourceitem";
						}
						// 校验id和物料或资源编码是否相同
						if (!supplierDetail.getString("id").equals(id) || !supplierDetail.getDynamicObject(purName).getString("number").equals(purId)) {
							this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，请在“报价明细”当前页面导出数据。", "TenBiddingEditPlugin_69", "scm-ten-formplugin", new Object[0]));
							return;
						}

						BigDecimal inclutaxprice = new BigDecimal(this.getCellStringValue(row, 8)); // 含税单价（元）
						BigDecimal qty = supplierDetail.getBigDecimal("qty"); // 供货数量
						// The amount is quantity × imported unit price, rounded half-up to 2
						// places. For example, 3 × 10.005 = 30.015, stored as 30.02.
						BigDecimal inclutaxamount = qty.multiply(inclutaxprice).setScale(2, RoundingMode.HALF_UP); // 含税金额
						BigDecimal taxrate = new BigDecimal(this.getCellStringValue(row, 11));
						if (validTaxrate(taxrate))
							return;
						// Tax is taken out of a tax-inclusive amount as amount × r / (1 + r),
						// rounded half-up to 2 places. For example, 113.00 at a rate of 13 gives
						// 113 × 0.13 / 1.13 = 13.00 tax, leaving 100.00 excluding tax.
						BigDecimal taxamount = (inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))).divide(new BigDecimal(1).add(taxrate.divide(new BigDecimal("100"))), 2, RoundingMode.HALF_UP); // 税额
						sumInclutaxprice = sumInclutaxprice.add(inclutaxamount);
						sumtaxamount = sumtaxamount.add(taxamount);
						supplierDetail.set("inclutaxprice", inclutaxprice);
						supplierDetail.set("inclutaxamount", inclutaxamount);
						supplierDetail.set("taxrate", taxrate);
						supplierDetail.set("taxamount", taxamount);
						supplierDetail.set("excepttaxamount", inclutaxamount.subtract(taxamount));
					} else {
						String purentrycontent = this.getCellStringValue(row, 1); // 采购内容
						String purentryproject = this.getCellStringValue(row, 2);
						String detailCompareproject = supplierDetail.getDynamicObject("purentryproject") == null ? ""
								: supplierDetail.getDynamicObject("purentryproject").getLocaleString("name").getLocaleValue();
						// 校验ID与采购内容
						if (!supplierDetail.getString("id").equals(id) || !supplierDetail.getString("purentrycontent").equals(purentrycontent) || !StringUtils.equals(detailCompareproject, purentryproject)) {
							this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，请在“报价明细”当前页面导出数据。", "TenBiddingEditPlugin_69", "scm-ten-formplugin", new Object[0]));
							return;
						}

						// A blank amount or rate cell counts as zero.
						BigDecimal inclutaxamount = new BigDecimal(0);
						if (StringUtils.isNotEmpty(this.getCellStringValue(row, 3))) {
							inclutaxamount = (new BigDecimal(this.getCellStringValue(row, 3))).setScale(2, RoundingMode.HALF_UP); // 含税金额
						}
						BigDecimal taxrate = new BigDecimal(0);
						if (StringUtils.isNotEmpty(this.getCellStringValue(row, 4))) {
							// The rate is rounded to 2 places before the 0–100 range check.
							taxrate = (new BigDecimal(this.getCellStringValue(row, 4))).setScale(2, RoundingMode.HALF_UP); // 税率
							if (validTaxrate(taxrate))
								return;
						}

						supplierDetail.set("inclutaxamount", inclutaxamount);
						supplierDetail.set("taxrate", taxrate);
						BigDecimal taxamount = (inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))).divide(new BigDecimal(1).add(taxrate.divide(new BigDecimal("100"))), 2, RoundingMode.HALF_UP); // 税额
						sumInclutaxprice = sumInclutaxprice.add(inclutaxamount);
						sumtaxamount = sumtaxamount.add(taxamount);

						supplierDetail.set("taxamount", taxamount);
						supplierDetail.set("excepttaxamount", inclutaxamount.subtract(taxamount));
					}

				}
				DynamicObject dataEntity = this.getModel().getDataEntity();
				BigDecimal sumexcepttaxamount = sumInclutaxprice.subtract(sumtaxamount);
				BigDecimal sumtaxrate = BigDecimal.ZERO;
				if (sumexcepttaxamount.compareTo(BigDecimal.ZERO) > 0) {
					// The overall rate is total tax divided by total excluding tax, kept to 4
					// places. Line 182 turns it into a percentage: 13.00 / 100.00 = 0.1300, shown
					// as 13.0000. The rate stays zero when the excluding-tax total is zero or
					// negative, so there is no division by zero.
					sumtaxrate = sumtaxamount.divide(sumexcepttaxamount, 4, RoundingMode.HALF_UP);
				}
				dataEntity.set("texttenderprice" + this.getDisPlaySectionID(), sumInclutaxprice);
				dataEntity.set("textpricevat" + this.getDisPlaySectionID(), sumtaxrate.multiply(new BigDecimal("100")));
				this.getView().updateView("texttenderprice" + this.getDisPlaySectionID());
				this.getView().updateView("textpricevat" + this.getDisPlaySectionID());
				this.getModel().setValue("textnotaxtenderprice" + this.getDisPlaySectionID(), sumexcepttaxamount);
				this.getModel().setValue("texttax" + this.getDisPlaySectionID(), sumtaxamount);
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 校验税率 **/
	private boolean validTaxrate(BigDecimal taxrate) {
		// 税率
		if (taxrate.compareTo(new BigDecimal(0)) < 0 || taxrate.compareTo(new BigDecimal(100)) > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，税率超出数字范围：0≤税率≤100。", "TenBiddingEditPlugin_70", "scm-ten-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * 取得Cell的string
	 */
	public String getCellStringValue(Row row, int index) {
		String value = "";
		Cell cell = row.getCell(index);
		if (cell != null) {
			CellType cellType = cell.getCellType();
			if (cellType.equals(CellType.NUMERIC)) {
				// A numeric cell becomes its double text, so 12 reads as "12.0", which BigDecimal
				// still parses.
				value = cell.getNumericCellValue() + "";
			} else {
				value = cell.getStringCellValue();
			}
		}
		return value;
	}

}
