/*
 * Exports the supplier detail entries of an online quotation to a spreadsheet and imports an
 * edited spreadsheet back into those entries. Export runs inside beforeDoOperation. Import starts
 * there by opening an upload form, whose close callback passes the cached file to loadXLSXFile.
 * loadXLSXFile checks the header row against the template for the project's bid type and rate
 * flag, then hands the sheet to loadRatebidding or loadNotRatebidding. Those loaders match each
 * data row to the entry at the same position and write the quote fields; they return true to stop
 * the import after a failure and false when every row has been loaded.
 */
package kd.scm.ten.formplugin.onlinebid;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidTypeEnum;
import kd.scm.ten.formplugin.util.TenBiddingExportUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * description: 网上报价导出导入
 */
public class TenOnlineBidExportPlugin extends AbstractFormPlugin {

    /**
     * Supplies the expected header arrays and the cell-to-text reader used during import; export
     * goes through the static exportEntry instead.
     */
    private final TenBiddingExportUtil tenBiddingExportUtil = new TenBiddingExportUtil();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = ((FormOperate) args.getSource());
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("exportlist_expt", operateKey)) {
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            // Requires the bidproject field to be filled, since a null reference here fails on
            // getPkValue.
            Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
            // Loads only the bidtype, isratebidding and currency fields of the project, and passes
            // the project to exportEntry together with the entries.
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
                    FormTypeConstants.getFormConstant("project", this.getClass()), "bidtype, isratebidding, currency");
            DynamicObjectCollection supplierDetailCol = dataEntity.getDynamicObjectCollection("supplierdetail");
            String url = TenBiddingExportUtil.exportEntry(supplierDetailCol, bidProject);
            // A blank URL from exportEntry counts as a failed export; otherwise the file at that
            // URL is downloaded.
            if (StringUtils.isNotBlank(url)) {
                this.getView().download(url);
                this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。",
                        "TenOnlineBidExportPlugin_0", "scm-ten-formplugin", new Object[0]));
            } else {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("导出失败：url生成失败。",
                        "TenOnlineBidExportPlugin_7", "scm-ten-formplugin", new Object[0]));
            }
        } else if (StringUtils.equals("uploadentry", operateKey)) {
            // Opens the upload form modally in add-new state. The action id given to the
            // CloseCallBack must match the one checked in closedCallBack, or the uploaded file is
            // never imported.
            Map<String, Object> map = new HashMap<>();
            map.put("formId", "ten_entry_upload");
            FormShowParameter para = FormShowParameter.createFormShowParameter(map);
            OpenStyle openStyle = para.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            para.setStatus(OperationStatus.ADDNEW);
            CloseCallBack callBack = new CloseCallBack(this, "ten_entry_upload");
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("ten_entry_upload".equals(actionId)) {
            // The upload form returns a map that holds the temp-cache URL and the original file
            // name; a null return does nothing.
            if (closedCallBackEvent.getReturnData() != null) {
                Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
                String fileUrl = (String) map.get("fileUrl");
                String fileName = (String) map.get("fileName");
                if (StringUtils.isNotEmpty(fileUrl)) {
                    // NumberFormatException comes from numeric cells that hold non-numeric text,
                    // through BigDecimal or Long.parseLong in the loaders. Entries written by
                    // earlier rows keep their new values.
                    try {
                        loadXLSXFile(fileName, fileUrl);
                    } catch (NumberFormatException e) {
                        this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，请在“报价明细”当前页面导出数据。",
                                "TenOnlineBidExportPlugin_11", "scm-ten-formplugin", new Object[0]));
                    }
                    // Refreshes the entry grid after every attempt, so rows written before a
                    // failure are shown.
                    this.getView().updateView("supplierdetail");
                }
            }
        }
    }

    /**
     * Reads the uploaded workbook from the temp file cache, using the URL as the cache key, and
     * imports its first sheet. Each failure shows a tip and stops before the remaining rows.
     */
    public void loadXLSXFile(String fileName, String url) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream = cache.getInputStream(url);
        Workbook workbook = null;
        if (inputStream != null) {
            // Names ending in xlsx are read as OOXML by XSSFWorkbook and all others as the older
            // binary format by HSSFWorkbook. A parse failure is only printed and leaves workbook
            // null.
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
        // Also reached for a missing stream or an unreadable file, not only for a truly empty one.
        if (workbook == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("导入文件内容为空。",
                    "TenOnlineBidExportPlugin_8", "scm-ten-formplugin", new Object[0]));
            return;
        }
        // Only sheet 0 is read; the loop bound of 1 keeps any further sheets out of the import.
        for (int numSheet = 0; numSheet < 1; numSheet++) {
            Sheet sheet = workbook.getSheetAt(numSheet);
            if (sheet == null) {
                continue;
            }
            // getLastRowNum is zero-based, so a value below 1 means the sheet has at most the
            // header row and no quote rows.
            if (sheet.getLastRowNum() < 1) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("模板使用有误，请在“报价明细”导出模板。",
                        "TenOnlineBidExportPlugin_9", "scm-ten-formplugin", new Object[0]));
                return;
            }
            Row headRow = sheet.getRow(0);
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
            // Loads the full project here, with no field list, unlike the export branch.
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
                    FormTypeConstants.getFormConstant("project", this.getClass()));
            String bidType = bidProject.getString("bidtype");
            boolean isRateBidding = bidProject.getBoolean("isratebidding");
            String[] headArray;
            // Rate bidding on a project bid uses the rate template. Rate bidding on any other bid
            // type gets an empty header, so the count check below fails for any header row that
            // has cells. Non-rate bids pick the material, resource or default template by bid
            // type.
            if (isRateBidding) {
                if (BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                    headArray = this.tenBiddingExportUtil.rateHeadArray;
                } else {
                    headArray = new String[0];
                }
            } else if (BidTypeEnum.MATERIAL.getValue().equals(bidType)) {
                headArray = this.tenBiddingExportUtil.materialpurHeadArray;
            } else if (BidTypeEnum.RESOURCE.getValue().equals(bidType)) {
                headArray = this.tenBiddingExportUtil.resourcepurHeadArray;
            } else {
                headArray = this.tenBiddingExportUtil.tenHeadArray;
            }
            // getLastCellNum is one past the last cell index, which is the column count. A
            // five-column header has cells 0 to 4 and returns 5, and that number must equal the
            // template length.
            if (headArray.length != headRow.getLastCellNum()) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("导入数据模板错误，请在“报价明细”导出模板。",
                        "TenOnlineBidExportPlugin_10", "scm-ten-formplugin", new Object[0]));
                return;
            }
            // Each header cell must equal the template text exactly and in order, so a renamed or
            // reordered column rejects the file.
            for (int i = 0; i < headArray.length; i++) {
                if (!headArray[i].equals(headRow.getCell(i).getStringCellValue())) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("导入数据模板错误，请在“报价明细”导出模板。",
                            "TenOnlineBidExportPlugin_10", "scm-ten-formplugin", new Object[0]));
                    return;
                }
            }
            // Amounts are rounded to the amount precision of the project currency, or to 2 places
            // when the project has no currency.
            int amtPrecision = 2;
            DynamicObject currency = bidProject.getDynamicObject("currency");
            if (currency != null) {
                amtPrecision = currency.getInt("amtprecision");
            }
            DynamicObjectCollection supplierDetailEntry
                    = dataEntity.getDynamicObjectCollection("supplierdetail");
            // A sheet with more data rows than supplier detail entries is rejected before any
            // entry is written.
            if (sheet.getLastRowNum() > supplierDetailEntry.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，请在“报价明细”当前页面导出数据。",
                        "TenOnlineBidExportPlugin_11", "scm-ten-formplugin", new Object[0]));
                return;
            }

            // Both loaders return true to stop: after a reported row error, or, in
            // loadRatebidding, for a non-project bid type. True ends the sheet loop at once.
            if (isRateBidding) {
                boolean loadRatebiddingFlag = loadRatebidding(sheet, bidType, supplierDetailEntry, amtPrecision);
                if (loadRatebiddingFlag) {
                    break;
                }
            } else {
                boolean loadVerifyFlag = loadNotRatebidding(sheet, bidType, supplierDetailEntry, amtPrecision);
                if (loadVerifyFlag) {
                    break;
                }
            }
            // Reached only after a loader returned false.
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 导入费率报价
     */
    protected boolean loadRatebidding(Sheet sheet, String bidType, DynamicObjectCollection supplierDetailEntry,
                                      int amtPrecision) {
        // Data starts at row 1; loadXLSXFile has checked that every data row has its supplier
        // detail entry.
        for (int rowNum = 1; rowNum <= sheet.getLastRowNum(); rowNum++) {
            // A non-project bid type stops on the first data row, before any entry is changed and
            // without a message.
            if (!BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                // 费率报价暂不支持
                return true;
            }
            Row row = sheet.getRow(rowNum);
            // Sheet row n maps to entry n-1, so the file must keep the order in which the entries
            // were exported.
            DynamicObject supplierDetail = supplierDetailEntry.get(rowNum - 1);
            // Columns: 0 is the entry id, 1 the content text, 2 the project name and 3 the cost
            // rate.
            String id = tenBiddingExportUtil.getCellStringValue(row, 0);
            String purentryproject = tenBiddingExportUtil.getCellStringValue(row, 2);
            String purentrycontent = tenBiddingExportUtil.getCellStringValue(row, 1);

            DynamicObject purEntryProjectObj = supplierDetail.getDynamicObject("purentryproject");

            String purEntryProjectName = null;
            if (purEntryProjectObj != null) {
                purEntryProjectName = purEntryProjectObj.getLocaleString("name").getLocaleValue();
            }

            // The project name is compared only when the entry has a project with a non-empty
            // localized name; otherwise only id and content must match.
            if (purEntryProjectName != null && !StringUtils.isEmpty(purEntryProjectName)) {
                if (!supplierDetail.getString("id").equals(id) ||
                        !supplierDetail.getString("purentrycontent").equals(purentrycontent)
                        || !purEntryProjectName.equals(purentryproject)) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("导入数据错误，请在“报价明细”当前页面导出数据。",
                            "TenOnlineBidExportPlugin_11", "scm-ten-formplugin", new Object[0]));
                    return true;
                }
            } else {
                if (!supplierDetail.getString("id").equals(id) ||
                        !supplierDetail.getString("purentrycontent").equals(purentrycontent)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("导入数据错误，请在“报价明细”当前页面导出数据。",
                            "TenOnlineBidExportPlugin_11", "scm-ten-formplugin", new Object[0]));
                    return true;
                }
            }
            String costrateValue = tenBiddingExportUtil.getCellStringValue(row, 3);
            BigDecimal costrate = BigDecimal.ZERO;
            // A blank cell or the literal text null becomes zero. Any other text must parse as a
            // decimal, or it throws NumberFormatException up to closedCallBack.
            if (StringUtils.isNotBlank(costrateValue) && !"null".equals(costrateValue)) {
                costrate = new BigDecimal(costrateValue);
            }
            supplierDetail.set("costrate", costrate);
        }
        return false;
    }

    /**
     * 导入非费率报价
     */
    protected boolean loadNotRatebidding(Sheet sheet, String bidType, DynamicObjectCollection supplierDetailEntry,
                                         int amtPrecision) {
        // Running totals over all rows of the tax-inclusive amount and the tax amount. They reach
        // the header fields only after every row has passed.
        BigDecimal sumIncludeTaxPrice = BigDecimal.ZERO;
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        for (int rowNum = 1; rowNum <= sheet.getLastRowNum(); rowNum++) {
            Row row = sheet.getRow(rowNum);
            DynamicObject supplierDetail = supplierDetailEntry.get(rowNum - 1);
            String id = tenBiddingExportUtil.getCellStringValue(row, 0);
            // Material and resource bids: column 0 is the id, 2 the item number, 8 the
            // tax-inclusive unit price, 10 the tax-rate record id and 13 the tax rate in percent.
            if (!BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                String purId = tenBiddingExportUtil.getCellStringValue(row, 2);
                String purName = "";
                // Material rows compare the number of materialid; every other non-project row
                // compares the number of resourceitem.
                if (BidTypeEnum.MATERIAL.getValue().equals(bidType)) {
                    purName = "materialid";
                } else {
                    purName = "resourceitem";
                }
                if (!supplierDetail.getString("id").equals(id) ||
                        !supplierDetail.getDynamicObject(purName).getString("number").equals(purId)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("导入数据错误，请在“报价明细”当前页面导出数据。",
                            "TenOnlineBidExportPlugin_11", "scm-ten-formplugin", new Object[0]));
                    return true;
                }
                BigDecimal includeTaxPrice = BigDecimal.ZERO;
                String includeTaxPriceValue = tenBiddingExportUtil.getCellStringValue(row, 8);
                if (StringUtils.isNotBlank(includeTaxPriceValue) && !"null".equals(includeTaxPriceValue)) {
                    includeTaxPrice = new BigDecimal(includeTaxPriceValue);
                }
                BigDecimal qty = supplierDetail.getBigDecimal("qty");
                // Amount is qty times price, rounded half-up to the currency precision. For qty 3,
                // price 12.345 and precision 2, this gives 37.035, stored as 37.04.
                BigDecimal includeTaxAmount = qty.multiply(includeTaxPrice).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);

                BigDecimal taxRate = BigDecimal.ZERO;
                String taxRateValue = tenBiddingExportUtil.getCellStringValue(row, 13);
                if (StringUtils.isNotBlank(taxRateValue) && !"null".equals(taxRateValue)) {
                    taxRate = new BigDecimal(taxRateValue);
                }
                // An out-of-range rate stops the import; validTaxRate has already shown the tip.
                boolean validTaxrateFlag = validTaxRate(taxRate);
                if (validTaxrateFlag) {
                    return true;
                }
                String bdTaxRateId = tenBiddingExportUtil.getCellStringValue(row, 10);
                // A non-blank cell must hold a numeric record id and replaces the entry's
                // bd_taxrate reference; a blank cell keeps the current reference.
                if (StringUtils.isNotBlank(bdTaxRateId)) {
                    DynamicObject bdTaxRate = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(bdTaxRateId), "bd_taxrate");
                    supplierDetail.set("bd_taxrate", bdTaxRate);
                }
                // Tax is taken out of the tax-inclusive amount as amount × r / (1 + r), where r =
                // rate / 100. For 113.00 at 13: 113.00 × 0.13 = 14.69, divided by 1.13 gives
                // 13.00, which leaves 100.00 without tax.
                BigDecimal taxAmount = includeTaxAmount.multiply(taxRate.divide(new BigDecimal("100")))
                        .divide(new BigDecimal(1).add(taxRate.divide(new BigDecimal("100"))), amtPrecision, BigDecimal.ROUND_HALF_UP);

                sumIncludeTaxPrice = sumIncludeTaxPrice.add(includeTaxAmount);
                sumTaxAmount = sumTaxAmount.add(taxAmount);
                supplierDetail.set("inclutaxprice", includeTaxPrice);
                supplierDetail.set("inclutaxamount", includeTaxAmount);
                supplierDetail.set("taxrate", taxRate);
                supplierDetail.set("taxamount", taxAmount);
                supplierDetail.set("excepttaxamount", includeTaxAmount.subtract(taxAmount));
            } else {
                // Project bids: column 1 is the content, 2 the project name, 3 the tax-inclusive
                // amount and 4 the tax rate in percent.
                String purEntryContent = tenBiddingExportUtil.getCellStringValue(row, 1);
                String purEntryProject = tenBiddingExportUtil.getCellStringValue(row, 2);
                // Without a project reference only id and content are compared; with one, the
                // localized project name must also equal column 2.
                if (supplierDetail.getDynamicObject("purentryproject") == null) {
                    if (!supplierDetail.getString("id").equals(id) ||
                    !supplierDetail.getString("purentrycontent").equals(purEntryContent)) {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("导入数据错误，请在“报价明细”当前页面导出数据。",
                                "TenOnlineBidExportPlugin_11", "scm-ten-formplugin", new Object[0]));
                        return true;
                    }
                } else {
                    String detailCompareProject = supplierDetail.getDynamicObject("purentryproject") == null ? "" : supplierDetail.getDynamicObject("purentryproject").getLocaleString("name").getLocaleValue();
                    if (!supplierDetail.getString("id").equals(id) || !supplierDetail.getString("purentrycontent").equals(purEntryContent) || !StringUtils.equals(detailCompareProject, purEntryProject)) {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("导入数据错误，请在“报价明细”当前页面导出数据。",
                                "TenOnlineBidExportPlugin_11", "scm-ten-formplugin", new Object[0]));
                        return true;
                    }
                }
                BigDecimal inclutaxamount = new BigDecimal(0);
                // Only an empty cell counts as zero here. The amount is taken as given and rounded
                // to the currency precision, not derived from qty and price.
                if (StringUtils.isNotEmpty(tenBiddingExportUtil.getCellStringValue(row, 3))) {
                    inclutaxamount = new BigDecimal(tenBiddingExportUtil.getCellStringValue(row, 3)).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                }
                BigDecimal taxrate = new BigDecimal(0);
                if (StringUtils.isNotEmpty(tenBiddingExportUtil.getCellStringValue(row, 4))) {
                    // The rate is rounded to 2 places before the 0 to 100 check; a blank rate
                    // stays zero and skips the check.
                    taxrate = new BigDecimal(tenBiddingExportUtil.getCellStringValue(row, 4)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    boolean validTaxrateFlag = validTaxRate(taxrate);
                    if (validTaxrateFlag) {
                        return true;
                    }
                }

                supplierDetail.set("inclutaxamount", inclutaxamount);
                supplierDetail.set("taxrate", taxrate);
                BigDecimal taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))
                        .divide(new BigDecimal(1).add(taxrate.divide(new BigDecimal("100"))), amtPrecision, BigDecimal.ROUND_HALF_UP);
                sumIncludeTaxPrice = sumIncludeTaxPrice.add(inclutaxamount);
                sumTaxAmount = sumTaxAmount.add(taxamount);
                supplierDetail.set("taxamount", taxamount);
                supplierDetail.set("excepttaxamount", inclutaxamount.subtract(taxamount));
            }
        }
        // The overall rate is tax divided by the amount without tax, to 4 places, stored in
        // percent. Tax 13.00 over 100.00 gives 0.1300, stored as 13.0000. When the base amount is
        // not positive the rate stays zero, which avoids a division by zero.
        BigDecimal sumExceptTaxAmount = sumIncludeTaxPrice.subtract(sumTaxAmount);
        BigDecimal sumTaxRate = BigDecimal.ZERO;
        if (sumExceptTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
            sumTaxRate = sumTaxAmount.divide(sumExceptTaxAmount, 4, BigDecimal.ROUND_HALF_UP);
        }
        // tenderprice and pricevat get explicit view refreshes; notaxtenderprice and tax are only
        // set on the model.
        this.getModel().setValue("tenderprice", sumIncludeTaxPrice);
        this.getModel().setValue("pricevat", sumTaxRate.multiply(new BigDecimal("100")));
        this.getView().updateView("tenderprice");
        this.getView().updateView("pricevat");
        // 不含税总价总税额计算
        this.getModel().setValue("notaxtenderprice", sumExceptTaxAmount);
        this.getModel().setValue("tax", sumTaxAmount);
        return false;
    }

    /**
     * Returns true after showing a tip when the rate lies outside 0 to 100. Both bounds are
     * allowed, so 0 and 100 return false.
     */
    public boolean validTaxRate(BigDecimal taxRate) {
        boolean flag = false;
        if (taxRate.compareTo(new BigDecimal(0)) < 0 || taxRate.compareTo(new BigDecimal(100)) > 0) {
            flag = true;
            this.getView().showTipNotification(ResManager.loadKDString("导入数据错误，税率超出数字范围：0≤税率≤100。",
                    "TenOnlineBidExportPlugin_12", "scm-ten-formplugin", new Object[0]));
            return flag;
        } else {
            return flag;
        }
    }
}
