/*
 * Builds a protected quotation-detail Excel workbook from a collection of bid entry rows and
 * returns a temporary download URL for it. exportEntry creates a streaming workbook and calls
 * createRow. createRow picks one of four caption/field array pairs from the project's bid type and
 * rate-bidding flag, writes a header row, then writes one row per entry. In each row the field key
 * decides whether a cell gets a locked value, an unlocked editable number or a formula. Formulas
 * refer to sibling columns by letter, found through getCellColumn and getColumnIndex from the
 * chosen field array, so caption and field arrays must stay aligned by position. For material and
 * resource bids, a hidden bd_taxrate sheet of enabled tax rates backs a drop-down on the
 * tax-rate-name column, and lookup formulas read the rate value and id from it.
 */
package kd.scm.ten.formplugin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BidTypeEnum;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;

/**
 * Holds the header captions and field keys as parallel arrays. Only the caption arrays are
 * instance fields, so createRow builds an instance to read them.
 */
public class TenBiddingExportUtil {

    /**
     * Captions for the plain tender list. Each caption sits at the same index as its key in
     * tenDataField, and createRow relies on that pairing to put values and formulas under the
     * right caption.
     */
    public final String[] tenHeadArray = ResManager
            .loadKDString("id,招标内容,采购项目,含税价,税率(%),税额,不含税价", "TenBiddingExportUtil_0", "scm-ten-formplugin",
                    new Object[0]).split(",");

    /**
     * Keys read from each entry row, in column order A to G. The formula builders find a column's
     * letter by looking up its key here, so taxrate is E and inclutaxamount is D.
     */
    public static final String[] tenDataField = "id,purentrycontent,purentryproject,inclutaxamount,taxrate,taxamount,excepttaxamount"
            .split(",");

    // 物料采购招标执行清单表头及字段
    public final String[] materialpurHeadArray = ResManager
            .loadKDString("id,采购项目,产品编码,产品名称,规格型号,计量单位,产品描述,数量,含税单价,含税总价,税率名称ID,税率名称Value,税率名称,税率(%),税额,不含税价", "TenBiddingExportUtil_8", "scm-ten-formplugin", new Object[0]).split(",");

    /**
     * Sixteen keys for columns A to P. bd_taxrate lands in column M (index 12), which is why
     * createRow puts the drop-down on index 12. bd_taxrate_id and bd_taxrate_value are not read
     * from the entry; lookup formulas fill them.
     */
    public static final String[] materialpurDataField = "id,purentryproject,materialid,name,modelnum,baseunit,materialdes,qty,inclutaxprice,inclutaxamount,bd_taxrate_id,bd_taxrate_value,bd_taxrate,taxrate,taxamount,excepttaxamount".split(",");

    // 资源采购表头极其字段
    public final String[] resourcepurHeadArray = ResManager
            .loadKDString("id,采购项目,资源编码,资源名称,规格型号,计量单位,产品描述,数量,含税单价,含税总价,税率名称ID,税率名称Value,税率名称,税率(%),税额,不含税价", "TenBiddingExportUtil_9", "scm-ten-formplugin", new Object[0]).split(",");

    /**
     * Same positions as the material keys, with resource fields in columns C to F, so bd_taxrate
     * again sits at index 12 and the formulas reference the same letters.
     */
    public static final String[] resourcepurDataField = "id,purentryproject,resourceitem,resitemname,resourcemodel,measureunit,materialdes,qty,inclutaxprice,inclutaxamount,bd_taxrate_id,bd_taxrate_value,bd_taxrate,taxrate,taxamount,excepttaxamount".split(",");

    /**
     * Captions for rate bidding, used only when the project's bid type is PROJECT.
     */
    public final String[] rateHeadArray = ResManager.loadKDString("id,招标内容,采购项目,费率(%)",
            "TenBiddingExportUtil_10", "scm-ten-formplugin", new Object[0]).split(",");
    /**
     * costrate in column D is written as an unlocked two-decimal number the supplier can edit.
     */
    public static final String[] rateDataField = "id,purentrycontent,purentryproject,costrate"
            .split(",");

    /**
     * 导出执行清单
     *
     * @return
     */
    public static String exportEntry(DynamicObjectCollection collection, DynamicObject bidPeoject) {
        // The current time in milliseconds is put into the name, so repeated exports get distinct
        // file names.
        String fileName = String.format(
                ResManager.loadKDString("报价明细%s.xlsx", "TenBiddingExportUtil_3", "scm-ten-formplugin",
                        new Object[0]), Long.valueOf(System.currentTimeMillis()));
        // The streaming workbook keeps at most 5000 rows in memory and flushes older ones, so rows
        // must be written top to bottom and not revisited.
        SXSSFWorkbook wb = new SXSSFWorkbook(5000);
        createRow(wb, collection, bidPeoject);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // A write failure is only logged; the URL is still produced from whatever bytes reached
        // the buffer.
        try {
            wb.write(os);
        } catch (IOException e1) {
            BizLog.log(e1.getMessage());
        }
        byte[] content = os.toByteArray();
        // The whole workbook is held in memory as bytes and handed to the platform temp-file
        // cache, whose returned URL is the method's result.
        InputStream in = new ByteArrayInputStream(content);
        // 保存到临时文件，返回临时文件url
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, in, 5000);
        // The workbook is closed only after its bytes are captured; a close failure is logged and
        // does not stop the URL from being returned.
        if (wb != null) {
            try {
                wb.close();
            } catch (IOException e2) {
                BizLog.log(e2.getMessage());
            }
        }
        return url;
    }

    /**
     * Fills the first sheet of wb: row 0 holds captions, and each following row holds one element
     * of collection, in order. Rate bidding with any bid type other than PROJECT yields empty
     * arrays, so only empty rows are produced. Cells meant for supplier input get an unlocked
     * style while the sheet is protected, so only those stay editable in Excel. Amount and price
     * formats come from the project's currency precisions, which default to zero decimals when no
     * currency is set.
     */
    protected static void createRow(SXSSFWorkbook wb,
                                    DynamicObjectCollection collection, DynamicObject bidProject) {

        XSSFDataFormat format = (XSSFDataFormat) wb.createDataFormat();
        SXSSFSheet sheet = wb.createSheet("sheet1");
        sheet.trackAllColumnsForAutoSizing();
        // Protection makes every cell read-only except those whose style has locked set to false.
        sheet.protectSheet("");
        int index = 0;
        CellStyle secondeStyle = wb.createCellStyle();        // 表头样式设置
        secondeStyle.setFillForegroundColor(IndexedColors.TAN.getIndex());
        secondeStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        SXSSFRow row = sheet.createRow(index);
        String bidType = bidProject.getString("bidtype");
        boolean isRateBidding = bidProject.getBoolean("isratebidding");
        String[] headArray = null;
        String[] dataField = null;
        TenBiddingExportUtil tenBiddingExportUtil = new TenBiddingExportUtil();
        if (isRateBidding) {
            if (BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                headArray = tenBiddingExportUtil.rateHeadArray;
                dataField = rateDataField;
            } else {
                headArray = new String[0];
                dataField = new String[0];
            }
        } else {
            if (BidTypeEnum.MATERIAL.getValue().equals(bidType)) {
                headArray = tenBiddingExportUtil.materialpurHeadArray;
                dataField = materialpurDataField;
            } else if (BidTypeEnum.RESOURCE.getValue().equals(bidType)) {
                headArray = tenBiddingExportUtil.resourcepurHeadArray;
                dataField = resourcepurDataField;
            } else {
                headArray = tenBiddingExportUtil.tenHeadArray;
                dataField = tenDataField;
            }
        }
        String bdTaxRateIdName = ResManager.loadKDString("税率名称ID", "TenBiddingExportUtil_5", "scm-ten-formplugin", new Object[0]);
        String bdTaxRateValueName = ResManager.loadKDString("税率名称Value", "TenBiddingExportUtil_6", "scm-ten-formplugin", new Object[0]);
        // Width becomes 1.8 times the auto-sized width. 255*256 is the largest width Excel
        // accepts, counted in 1/256 of a character.
        for (int i = 0; i < headArray.length; i++) {
            sheet.autoSizeColumn(i);
            sheet.setColumnWidth(i,
                    Math.min(255 * 256, sheet.getColumnWidth(i) * 18 / 10));
            // 表头单元格样式
            CellStyle mustFillColumnStyle = wb.createCellStyle();
            mustFillColumnStyle.setAlignment(HorizontalAlignment.CENTER);
            mustFillColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            mustFillColumnStyle.setFillForegroundColor(IndexedColors.TAN.getIndex());
            mustFillColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            Font mheadFont;
            mheadFont = wb.createFont();
            mheadFont.setColor(IndexedColors.BLACK1.getIndex());
            mustFillColumnStyle.setFont(mheadFont);
            Cell cell = row.createCell(i);
            // ID不允许显示、也不允许导出
            String headName = headArray[i];
            // Column 0 carries the entry id, and the tax-rate id and value columns only feed
            // formulas, so all three are hidden. The latter two are matched by localized caption,
            // which must equal the text used in the header arrays.
            if (i == 0 || (bdTaxRateIdName.equals(headName) || bdTaxRateValueName.equals(headName))) {
                sheet.setColumnHidden(i, true);
            }
            cell.setCellStyle(mustFillColumnStyle);
            cell.setCellValue(headName);
        }

        // Only the material and resource layouts have the bd_taxrate column, at index 12 (column
        // M) in both.
        if (BidTypeEnum.MATERIAL.getValue().equals(bidType)) {
            // 第12列为税率名称列，数据来自隐藏的bd_taxrate下拉数据表
            createDataDropDownListSheet(sheet, wb, "bd_taxrate", 12);
        } else if (BidTypeEnum.RESOURCE.getValue().equals(bidType)) {
            createDataDropDownListSheet(sheet, wb, "bd_taxrate", 12);
        }

        // Both locked styles behave the same way: values in them cannot be edited once the sheet
        // is protected.
        CellStyle commonAlterableStyle = wb.createCellStyle();
        commonAlterableStyle.setLocked(true);

        CellStyle alterableStyle = wb.createCellStyle();
        alterableStyle.setLocked(true);

        // Every editable numeric cell shares this one style object, so each setDataFormat call
        // below changes the format of every cell that carries it.
        CellStyle nolockedStyle = wb.createCellStyle();
        nolockedStyle.setLocked(false);
        nolockedStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("0.00"));
        // Zero precision turns into the format "0" and rounding to whole numbers when the project
        // has no currency.
        int pricePrecision = 0, amtPrecision = 0;
        // 金额小数位数
        DynamicObject currency = bidProject.getDynamicObject("currency");
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
            pricePrecision = currency.getInt("priceprecision");
        }
        //金额数据精度
        String amtPrecisionScaleStr = getFormatScale(amtPrecision);
        //价格精度
        String pricePrecisionScaleStr = getFormatScale(pricePrecision);
        // index continues from the header row, so entry i goes on sheet row i+1, which the formula
        // builders reference as Excel row i+2.
        for (int i = 0; i < collection.size(); i++) {
            index++;
            SXSSFRow row1 = sheet.createRow(index);
            DynamicObject dynamicObject = collection.get(i);

            // material and resourceitem are captured when their code columns are read and reused
            // by the later name, model and unit columns of the same row. Both reset for each
            // entry.
            DynamicObject material = null;
            DynamicObject resourceitem = null;
            for (int j = 0; j < headArray.length; j++) {
                Cell cell = row1.createCell(j);
                String value = "";
                String function = "";
                Double doubleValue = 0d;
                DynamicObject bdTaxRate = null;
                // Each column's treatment is chosen by its field key, not by its position, so the
                // same switch serves all four layouts.
                switch (dataField[j]) {
                    case "id":
                    case "purentrycontent":
                    case "materialdes":
                        cell.setCellStyle(commonAlterableStyle);
                        value = dynamicObject.getString(dataField[j]);
                        cell.setCellValue(value);
                        break;
                    case "purentryproject":
                        cell.setCellStyle(commonAlterableStyle);
                        DynamicObject purentryproject = dynamicObject.getDynamicObject(dataField[j]);
                        if (purentryproject != null) {
                            value = purentryproject.getLocaleString("name").getLocaleValue();
                        }
                        cell.setCellValue(value);
                        break;
                    case "materialid":
                        cell.setCellStyle(commonAlterableStyle);
                        material = dynamicObject.getDynamicObject(dataField[j]);
                        value = material.getString("number");
                        cell.setCellValue(value);
                        break;
                    case "name":
                    case "modelnum":
                        cell.setCellStyle(commonAlterableStyle);
                        if (material != null) {
                            value = material.getString(dataField[j]);
                        }
                        cell.setCellValue(value);
                        break;
                    // The unit name comes from the entry's own baseunit, but only after a material
                    // was found in column C of this row.
                    case "baseunit":
                        cell.setCellStyle(commonAlterableStyle);
                        if (material != null) {
                            if (dynamicObject.getDynamicObject(dataField[j]) != null) {
                                value = dynamicObject.getDynamicObject(dataField[j]).getString("name");
                            } else {
                                value = "";
                            }
                        }
                        cell.setCellValue(value);
                        break;
                    case "resourceitem":
                        cell.setCellStyle(commonAlterableStyle);
                        resourceitem = dynamicObject.getDynamicObject(dataField[j]);
                        value = resourceitem.getString("number");
                        cell.setCellValue(value);
                        break;
                    case "resitemname":
                        cell.setCellStyle(commonAlterableStyle);
                        if (resourceitem != null) {
                            value = resourceitem.getString("name");
                        }
                        cell.setCellValue(value);
                        break;
                    case "resourcemodel":
                        cell.setCellStyle(commonAlterableStyle);
                        if (resourceitem != null) {
                            value = resourceitem.getString("model");
                        }
                        cell.setCellValue(value);
                        break;
                    // Resource rows also read the unit from the entry's baseunit field, since the
                    // resource layout has no baseunit key of its own.
                    case "measureunit":
                        cell.setCellStyle(commonAlterableStyle);
                        if (resourceitem != null) {
                            value = dynamicObject.getDynamicObject("baseunit") == null ? "" : dynamicObject.getDynamicObject("baseunit").getString("name");
                        }
                        cell.setCellValue(value);
                        break;
                    case "inclutaxamount":
                        // For PROJECT bids the total is an editable number. For other bid types it
                        // is a locked formula of quantity times unit price.
                        if (BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                            nolockedStyle.setDataFormat(format.getFormat(amtPrecisionScaleStr));
                            cell.setCellStyle(nolockedStyle);
                            BigDecimal inclutaxamount = dynamicObject.getBigDecimal(dataField[j]);
                            if (inclutaxamount == null) {
                                inclutaxamount = BigDecimal.ZERO;
                            }
                            // Rounding is half up, so 1.005 at two places
                            // gives 1.01.
                            doubleValue = inclutaxamount.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP).doubleValue();
                            cell.setCellValue(doubleValue);
                        } else {
                            alterableStyle.setDataFormat(format.getFormat(amtPrecisionScaleStr));
                            cell.setCellStyle(alterableStyle);
                            // In the material layout with price and amount precision 2, sheet row
                            // 1 gets ROUND(ROUND(H2,4)*ROUND(I2,2),2).
                            function = getInclutAxamount(dataField, cell, pricePrecision, amtPrecision);
                            cell.setCellFormula(function);
                        }
                        break;
                    case "inclutaxprice":
                        // Unit price is the editable input. For example, 12.345 at price precision
                        // 2 is stored as 12.35.
                        nolockedStyle.setDataFormat(format.getFormat(pricePrecisionScaleStr));
                        cell.setCellStyle(nolockedStyle);
                        BigDecimal inclutaxprice = dynamicObject.getBigDecimal(dataField[j]);
                        if (inclutaxprice == null) {
                            inclutaxprice = BigDecimal.ZERO;
                        }
                        doubleValue = inclutaxprice.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP).doubleValue();
                        cell.setCellValue(doubleValue);
                        break;
                    case "costrate":
                        nolockedStyle.setDataFormat(format.getFormat("0.00"));
                        cell.setCellStyle(nolockedStyle);
                        // The cost rate is always written with two decimals, whatever the currency
                        // precision.
                        doubleValue = dynamicObject.getBigDecimal(dataField[j]).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        cell.setCellValue(doubleValue);
                        break;
                    case "bd_taxrate_value":
                        // 税率值：按税率名称在隐藏表bd_taxrate第二列中查找
                        cell.setCellStyle(commonAlterableStyle);
                        // Looks up the name entered in column M on the hidden sheet and gives 0.0
                        // when that name is blank or unknown.
                        function = getExceptValueFormula(dataField, cell);
                        cell.setCellFormula(function);
                        break;
                    // 税率id
                    case "bd_taxrate_id":
                        cell.setCellStyle(commonAlterableStyle);
                        // 按税率名称在隐藏表bd_taxrate第三列中查找税率id
                        function = getExceptIdFormula(dataField, cell);
                        cell.setCellFormula(function);
                        break;
                    // The tax-rate name cell is unlocked so the supplier can pick from the
                    // drop-down. It starts with the entry's current tax-rate name, or an empty
                    // string.
                    case "bd_taxrate":
                        cell.setCellStyle(nolockedStyle);
                        bdTaxRate = dynamicObject.getDynamicObject(dataField[j]);
                        String cellValue = "";
                        if (bdTaxRate != null) {
                            cellValue = bdTaxRate.getString("name");
                        }
                        cell.setCellValue(cellValue);
                        break;
                    case "taxrate":
                        // For material and resource bids the percentage follows the chosen
                        // tax-rate name through the hidden lookup column. Otherwise it is an
                        // editable number, and a stored rate of zero or below is written as 0.
                        if (BidTypeEnum.MATERIAL.getValue().equals(bidType) || BidTypeEnum.RESOURCE.getValue().equals(bidType)) {
                            // 税率(%)
                            cell.setCellStyle(commonAlterableStyle);
                            function = getExceptTaxRate(dataField, cell);
                            cell.setCellFormula(function);
                        } else {
                            cell.setCellStyle(nolockedStyle);
                            if (dynamicObject.getBigDecimal(dataField[j]).compareTo(BigDecimal.ZERO) > 0) {
                                doubleValue = dynamicObject.getBigDecimal(dataField[j]).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                            }
                            cell.setCellValue(doubleValue);
                        }
                        break;
                    case "qty":
                        // 保留小数
                        cell.setCellStyle(commonAlterableStyle);
                        // Quantity is written as text, rounded to the unit's precision, or to 4
                        // places when there is no unit. For example, 2.5 with unit precision 2
                        // becomes 2.50. A quantity of zero or below leaves an empty string.
                        if (dynamicObject.getBigDecimal(dataField[j]).compareTo(BigDecimal.ZERO) > 0) {
                            DynamicObject baseunit = dynamicObject.getDynamicObject("baseunit");
                            if (baseunit != null) {
                                value = dynamicObject.getBigDecimal(dataField[j]).setScale(baseunit.getInt("precision"), BigDecimal.ROUND_HALF_UP).toString();
                            } else {
                                value = dynamicObject.getBigDecimal(dataField[j]).setScale(4, BigDecimal.ROUND_HALF_UP).toString();
                            }
                        }
                        cell.setCellValue(value);
                        break;
                    case "taxamount":
                        // With amount 113 and rate 13 the formula yields 113*0.13/1.13 = 13.00 at
                        // precision 2.
                        function = getTaxamount(dataField, cell, amtPrecision);
                        alterableStyle.setDataFormat(format.getFormat(amtPrecisionScaleStr));
                        cell.setCellStyle(alterableStyle);
                        cell.setCellFormula(function);
                        break;
                    case "excepttaxamount":
                        // Continuing that example, 113 minus 13 gives 100.00.
                        function = getExcepttAxamount(dataField, cell, amtPrecision);
                        alterableStyle.setDataFormat(format.getFormat(amtPrecisionScaleStr));
                        cell.setCellStyle(alterableStyle);
                        cell.setCellFormula(function);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * @param sheet
     * @param wb
     * @param newSheetName 创建新的sheet表为数据字典sheet
     * @param columnIndex  数据有效性对应的列
     */
    public static void createDataDropDownListSheet(SXSSFSheet sheet,
                                                   SXSSFWorkbook wb, String newSheetName, int columnIndex) {
        // The workbook name doubles as a guard: only the first call for a given newSheetName
        // creates the hidden sheet, its rows and the validation. Later calls with the same name do
        // nothing, even for another sheet or column.
        Name categoryName = wb.getName(newSheetName);
        if (null == categoryName) {
            SXSSFSheet hidden = wb.createSheet(newSheetName);
            int hiddenSheetIndex = wb.getSheetIndex(newSheetName);
            // Tax rates are written before the sheet is hidden. The drop-down and the lookups read
            // only rows 1 to 500 of it.
            hidden.enableLocking();
            setTaxRateData(hidden);
            categoryName = wb.createName();
            categoryName.setNameName(newSheetName);
            categoryName.setRefersToFormula(newSheetName + "!$A$1:" + newSheetName + "!$A$" + 500);
            wb.setSheetHidden(hiddenSheetIndex, true);
            dataValidate(sheet, newSheetName, columnIndex);
        }
    }

    /**
     * Writes one row per enabled tax rate, in load order: the name in A, the rate in B as a
     * number, and the primary key in C as text. That is the layout the INDEX/MATCH formulas on the
     * entry sheet expect. An entry with no object writes 0 in both B and C.
     */
    public static void setTaxRateData(SXSSFSheet hidden) {
        Map<String,DynamicObject> taxRateMap=getTaxRates();
        int i = 0;
        for(Map.Entry<String,DynamicObject> taxRateMapData:taxRateMap.entrySet()){
            // 每行依次为：税率名称、税率值、税率id
            SXSSFRow newRow = hidden.createRow(i);
            newRow.createCell(0).setCellValue(taxRateMapData.getKey());
            DynamicObject bdTaxRate=taxRateMapData.getValue();
            if(bdTaxRate!=null){
                newRow.createCell(1).setCellValue(bdTaxRate.getBigDecimal("taxrate").doubleValue());
                newRow.createCell(2).setCellValue(bdTaxRate.getPkValue().toString());
            }else{
                newRow.createCell(1).setCellValue(0d);
                newRow.createCell(2).setCellValue(0d);
            }

            i++;
        }
    }

    /**
     * Loads enabled bd_taxrate records with their name and taxrate fields and keys them by name.
     * The LinkedHashMap keeps load order. When two records share a name, the later one replaces
     * the value but keeps the earlier position, so each name is listed once.
     */
    private static Map<String, DynamicObject> getTaxRates() {
        DynamicObject[] taxrates=BusinessDataServiceHelper.load(
                "bd_taxrate", "name,taxrate", new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        Map<String,DynamicObject> taxRateMap=new LinkedHashMap<>(16);
        for(int i = 0 ;i<taxrates.length;i++){
            DynamicObject taxRate=taxrates[i];
            String taxRateName=taxRate.getString("name");
            taxRateMap.put(taxRateName,taxRate);
        }
        return taxRateMap;
    }

    // 设置单元格的下拉列表有效性
    public static void dataValidate(SXSSFSheet sheet,
                                    String newSheetName, int columnIndex) {
        // The list is read directly from column A of the hidden sheet, rows 1 to 500.
        String strFormula = newSheetName + "!$A$1:$A$" + 500; // 数据有效性指定列范围
        //指定下拉数据
        XSSFDataValidationConstraint constraint = new XSSFDataValidationConstraint(XSSFDataValidationConstraint.ValidationType.LIST, strFormula);
        // Covers rows 1 to 65535 of the given column, leaving header row 0 without validation.
        CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(1, 65535, columnIndex, columnIndex); // 数据有效性对应的列
        DataValidationHelper help = sheet.getDataValidationHelper();
        DataValidation validation = help.createValidation(constraint, cellRangeAddressList);
        // A value that is not in the list is rejected through the error box, while an empty cell
        // is still allowed.
        validation.createErrorBox(ResManager.loadKDString("输入错误，只能下拉选择。", "TenBiddingExportUtil_11", "scm-ten-formplugin", new Object[0]), "");
        validation.setEmptyCellAllowed(true);
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    /**
     * 含税总价计算公式：数量(ROUND(qty,4)) * 含税单价(ROUND(inclutaxprice,价格精度))
     *
     * @param dataField
     * @param cell
     * @param pricePrecision 价格小数精度
     * @param amtPrecision 金额小数精度
     * @return
     */
    protected static String getInclutAxamount(String[] dataField, Cell cell, int pricePrecision, int amtPrecision) {
        // Column letters come from the given field array, so the formula follows wherever qty and
        // inclutaxprice sit in that layout.
        String qty = getCellColumn(dataField, "qty");
        String inclutaxprice = getCellColumn(dataField, "inclutaxprice");

        // POI row indexes start at 0 and Excel row numbers at 1, so sheet row 1 is referenced as
        // row 2.
        int index = cell.getRowIndex() + 1;
        // 数量精度4，单价精度取动态精度
        return "ROUND(" + "ROUND(" + qty + index + ",4)" + "*ROUND(" + inclutaxprice + index + "," + pricePrecision + ")," + amtPrecision + ")";
    }

    /**
     * 税率公式：取税率名称对应的税率值
     *
     * @param dataField
     * @param cell
     * @return
     */
    protected static String getExceptTaxRate(String[] dataField, Cell cell) {
        // The percentage is the looked-up rate in the bd_taxrate_value column, rounded to 2
        // places. For example, L2 holding 13 gives ROUND(ROUND(L2,2), 2) = 13.
        String bdTaxRate = getCellColumn(dataField, "bd_taxrate_value");
        int index = cell.getRowIndex() + 1;
        return "ROUND(ROUND(" + bdTaxRate + index + ",2)" + ", 2)";
    }

    /**
     * MATCH finds the row of the chosen name in column A of the hidden sheet, and INDEX returns
     * column B of that row. For sheet row 1 in the material layout this gives
     * IFERROR(INDEX(bd_taxrate!A1:B500,MATCH(M2,bd_taxrate!A:A,0),2),0.0), so a missing or unknown
     * name yields 0.0.
     */
    public static String getExceptValueFormula(String[] dataField, Cell cell) {
        String position = getCellColumn(dataField, "bd_taxrate") + (cell.getRowIndex() + 1);
        return "IFERROR(INDEX(bd_taxrate!A1:B500,MATCH(" + position + ",bd_taxrate!A:A,0),2),0.0)";
    }

    /**
     * Uses the same lookup as getExceptValueFormula but returns column C, the tax-rate primary key
     * as text, and the text 0 when the name is not found.
     */
    public static String getExceptIdFormula(String[] dataField, Cell cell) {
        String position = getCellColumn(dataField, "bd_taxrate") + (cell.getRowIndex() + 1);
        return "IFERROR(INDEX(bd_taxrate!A1:C500,MATCH(" + position + ",bd_taxrate!A:A,0),3),\"0\")";
    }

    /**
     * 不含税金额计算公式：含税总价-税额；含税总价(ROUND(inclutaxamount,2))-税额（taxamount）
     *
     * @param dataField
     * @param cell
     * @return
     */
    protected static String getExcepttAxamount(String[] dataField, Cell cell, int amtPrecision) {
        // For sheet row 1 in the material layout with precision 2 this gives
        // ROUND(ROUND(J2,2)-ROUND(O2,2), 2), the total minus the tax.
        String inclutaxamount = getCellColumn(dataField, "inclutaxamount");
        String taxamount = getCellColumn(dataField, "taxamount");
        int index = cell.getRowIndex() + 1;
        return "ROUND(" + "ROUND(" + inclutaxamount + index + "," + amtPrecision + ")" + "-" + "ROUND(" + taxamount + index + "," + amtPrecision + "), " + amtPrecision + ")";
    }

    /**
     * 税额计算公式:含税总价 * 税率 / 1+税率
     * inclutaxamount * taxrate / 1+taxrate
     *
     * @param dataField
     * @param cell
     * @return
     */
    protected static String getTaxamount(String[] dataField, Cell cell, int amtPrecision) {
        // Takes the tax out of a tax-inclusive total as total*r/100/(1+r/100). For sheet row 1 in
        // the material layout with precision 2 the result is
        // ROUND(ROUND(J2,2)*ROUND(N2,2)/100/(1+ROUND(N2,2)/100), 2).
        String inclutaxamount = getCellColumn(dataField, "inclutaxamount");
        String taxrate = getCellColumn(dataField, "taxrate");
        int index = cell.getRowIndex() + 1;
        return "ROUND(" + "ROUND(" + inclutaxamount + index + "," + amtPrecision + ")" + "*" + "ROUND(" + taxrate + index + ",2)" + "/100" + "/(1+ROUND(" + taxrate + index + ",2)/100), " + amtPrecision + ")";
    }

    /**
     * 获取单元格对应的列是A、B、C等
     *
     * @param list     数组列表
     * @param cellname 名称
     * @return
     */
    public static String getCellColumn(String[] list, String cellname) {
        // Returns the letter of the first position whose key equals cellname, or null when the key
        // is absent. For example, taxrate in tenDataField is at index 4 and gives E.
        String col = "";
        for (int i = 0; i < list.length; i++) {
            String name = list[i];
            if (name.equals(cellname)) {
                col = getColumnIndex(i);
                return col;
            }
        }
        return null;
    }

    /**
     * 数字转换为对应的A、B、C、D等
     *
     * @param i
     * @return
     */
    public static String getColumnIndex(int i) {
        // Maps 0 to 25 onto A to Z and 26 to 51 onto AA to AZ. For example, 27 becomes "A" + yw[1]
        // = AB, and any index of 52 or more gives null.
        String str = "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z";
        String[] yw = str.split(",");
        if (i <= 25) {
            return yw[i];
        } else if (i >= 26 && i < 52) {//目前只考虑52列，无需到104列
            i = i - 26;
            return "A" + yw[i];
        } else {
            return null;
        }
    }

    /**
     * Reads a cell back as text. Numeric cells, and formulas whose cached result is numeric,
     * become the double's string form such as 13.0. Other cells are read as strings, and a missing
     * cell gives an empty string.
     */
    public String getCellStringValue(Row row, int index) {
        String value = "";
        Cell cell = row.getCell(index);
        if (cell != null) {
            CellType cellType = cell.getCellType();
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
     * Builds an Excel number format with i decimal places: 0 gives "0", 1 gives "0.0", and 3 gives
     * "0.0" plus two more zeros, "0.000". Both amount and price cells take their format from this.
     */
    public static String getFormatScale(int i){
        if(i==0){
            return "0";
        }
        StringBuilder stringBuilder=new StringBuilder();
        stringBuilder.append("0.0");
        for(int k=1;k<i;k++){
            stringBuilder.append("0");
        }
        return stringBuilder.toString();
    }
}
