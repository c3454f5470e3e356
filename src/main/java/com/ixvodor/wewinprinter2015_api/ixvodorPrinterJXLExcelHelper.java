/*
 * Reads and writes Excel workbooks in the older binary format through the JXL library. An instance
 * opens one workbook in its constructor and keeps it in the book field for readExcelColContent
 * until closeWorkbook releases it. Each static method opens the file itself for its own read or
 * write and shares no state with the instance. Errors are printed to standard output and returned
 * as an empty string, empty list, zero, null or false instead of being thrown. createExcel builds
 * a new file from nested per-sheet, per-column lists of typed-value maps, and updateExcelForCell
 * copies an existing workbook, changes one cell and writes the copy back to the same path.
 */
package com.ixvodor.wewinprinter2015_api;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * 类描述 利用JXL来操作Excel（JXL用Java实现，支持JAVA的平台，都支持JXL操作Excel）
 */
class ixvodorPrinterJXLExcelHelper {
    /**
     * Keys of the maps given to createExcel and updateExcelForCell; the key that is present picks
     * the kind of cell written, and the value's toString() supplies its text, number or date.
     */
    public enum cellType {
        /**
         * 数值类型
         */
        number,
        /**
         * 文本类型
         */
        label,
        /**
         * 日期类型
         */
        date
    }

    /**
     * Set by a constructor and left null if opening failed; readExcelColContent returns "" while
     * it is null, and closeWorkbook closes it and sets it back to null.
     */
    Workbook book = null;

    /**
     * 构造函数 根据路径初始化
     *
     * @param filepath 文件路径
     */
    public ixvodorPrinterJXLExcelHelper(String filepath) {
        // A missing or unreadable file does not stop construction: the exception is printed and
        // book stays null, so later reads return "".
        try {
            book = Workbook.getWorkbook(new File(filepath));
        } catch (Exception ex) {
            System.out.println("初始化Excel操作类异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 构造函数 根据文件对象初始化
     *
     * @param file 文件对象
     */
    public ixvodorPrinterJXLExcelHelper(File file) {
        // Same fallback as the path constructor: on failure book stays null.
        try {
            book = Workbook.getWorkbook(file);
        } catch (Exception ex) {
            System.out.println("初始化Excel操作类异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 获取指定列的内容
     *
     * @param sheetNum   sheet序数，从0开始
     * @param colNum     要读取的列数，从1开始
     * @param rowNum     要读取的行数，从1开始
     * @param hasColName 是否有列名
     * @return 返回的内容，出错返回""
     */
    public String readExcelColContent(int sheetNum, int colNum, int rowNum, boolean hasColName) {
        // The 1-based column is turned into JXL's 0-based index, but the row is shifted only when
        // there is no header row, so with hasColName the row number counts data rows below row 0.
        // Example: colNum 2, rowNum 3 reads getCell(1, 3) with a header and getCell(1, 2) without.
        String remsg = "";
        try {
            if (book == null) {
                return remsg;
            }
            int sheetCount = book.getNumberOfSheets();
            // A workbook without sheets, or a row or column number above the sheet's size, leaves
            // the result as "".
            if (sheetCount > 0) {
                Sheet sheet = book.getSheet(sheetNum);
                int Rows = sheet.getRows();
                int Cols = sheet.getColumns();
                if (rowNum <= Rows && colNum <= Cols) {
                    // 获取列内容
                    Cell cell = null;
                    if (hasColName) {
                        cell = sheet.getCell(colNum - 1, rowNum);
                    } else {
                        cell = sheet.getCell(colNum - 1, rowNum - 1);
                    }
                    remsg = cell.getContents();
                } else {
                    remsg = "";
                }
            }
        } catch (Exception ex) {
            System.out.println("获取Excel指定单元格内容异常，原因：" + ex.getMessage());
            remsg = "";
        }
        return remsg;
    }

    /**
     * Releases the instance's workbook; a second call does nothing, and readExcelColContent
     * returns "" afterwards.
     */
    public void closeWorkbook() {
        if (book != null) {
            book.close();
            book = null;
        }
    }

    /**
     * 获取列名
     *
     * @param filepath   文件路径
     * @param sheetNum   要读取的sheet数，从0开始
     * @param hasColName 是否有列名
     * @return 返回列名数组
     */
    public static ArrayList<String> readExcelColName(String filepath, int sheetNum, boolean hasColName) {
        // Builds one name per column of the sheet: from row 0 when hasColName is true, otherwise
        // all generated as "第N列" with N counted from 1. A blank header cell also gets the
        // generated name; for example row 0 holding "A", "", "C" gives ["A", "第2列", "C"]. On any
        // exception the list is cleared, so callers get either all names or none, and a workbook
        // without sheets also yields an empty list.
        Workbook book = null;
        ArrayList<String> list = new ArrayList<String>();
        try {
            book = Workbook.getWorkbook(new File(filepath));
            if (book != null) {
                // 获得工作表数
                int sheetCount = book.getNumberOfSheets();
                if (sheetCount > 0) {
                    // 获得指定的工作表对象
                    Sheet sheet = book.getSheet(sheetNum);
                    int Cols = 0;
                    Cols = sheet.getColumns();
                    if (hasColName) {
                        for (int x = 0; x < Cols; x++) {
                            String tempStr = sheet.getCell(x, 0).getContents();
                            if (tempStr.length() == 0) {
                                tempStr = "第" + (x + 1) + "列";
                            }
                            list.add(tempStr);
                        }
                    } else {
                        for (int x = 0; x < Cols; x++) {
                            list.add("第" + (x + 1) + "列");
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("获取列名异常，原因：" + e.getMessage());
            list.clear();
        } finally {
            if (book != null) {
                book.close();
                book = null;
            }
        }
        return list;
    }

    /**
     * 获取EXCEL所有的行列内容
     *
     * @param filepath 文件路径
     * @param sheetNum 要读取的sheet数，从0开始
     * @return 内容数组
     */
    public static ArrayList<ArrayList<String>> readExcelContent(String filepath, int sheetNum) {
        // Returns the sheet column by column: the outer list has one entry per column and each
        // inner list holds that column's rows, header row 0 included, so list1.get(c).get(r) is
        // the text of cell (c, r). Example: a 2-row, 3-column sheet gives 3 inner lists of 2
        // strings each. The result is cleared on any exception, so partial data is never returned.
        Workbook book = null;
        ArrayList<ArrayList<String>> list1 = new ArrayList<ArrayList<String>>();
        try {
            book = Workbook.getWorkbook(new File(filepath));
            if (book != null) {
                // 获得工作表数
                int sheetCount = book.getNumberOfSheets();
                if (sheetCount > 0) {
                    // 获得指定的工作表对象
                    Sheet sheet = book.getSheet(sheetNum);
                    int Rows = 0;
                    int Cols = 0;
                    // 获得指定的工作表的行数列数
                    Rows = sheet.getRows();
                    Cols = sheet.getColumns();
                    System.out.println("当前工作表的名字:" + sheet.getName());
                    System.out.println("总行数:" + Rows);
                    System.out.println("总列数:" + Cols);
                    // 对每列进行循环
                    for (int i = 0; i < Cols; i++) {
                        ArrayList<String> list2 = new ArrayList<String>();
                        // 循环当前列的每一行
                        for (int j = 0; j < Rows; j++) {
                            // getCell(Col,Row)获得单元格的值
                            Cell cell = sheet.getCell(i, j);
                            list2.add(cell.getContents());
                        }
                        list1.add(list2);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("获取Excel内容异常，原因：" + e.getMessage());
            list1.clear();
        } finally {
            if (book != null) {
                book.close();
                book = null;
            }
        }
        return list1;
    }

    /**
     * 获取excel行数
     *
     * @param filepath 文件路径
     * @param sheetNum 要读取的sheet数，从0开始
     * @return 返回行数
     */
    public static int getTotalRows(String filepath, int sheetNum) {
        // The count comes from getRows and includes a header row if the sheet has one; it is 0
        // both when the workbook has no sheets and when reading fails, so 0 does not tell an empty
        // sheet from an error.
        Workbook book = null;
        int Rows = 0;
        try {
            book = Workbook.getWorkbook(new File(filepath));
            if (book != null) {
                // 获得工作表数
                int sheetCount = book.getNumberOfSheets();
                if (sheetCount > 0) {
                    // 获得指定的工作表对象
                    Sheet sheet = book.getSheet(sheetNum);
                    // 获得指定的工作表的行数
                    Rows = sheet.getRows() > 0 ? sheet.getRows() : 0;
                }
            }
        } catch (Exception e) {
            System.out.println("获取Excel总行数异常，原因：" + e.getMessage());
            Rows = 0;
        } finally {
            if (book != null) {
                book.close();
                book = null;
            }
        }
        return Rows;
    }

    /**
     * 获取excel列数
     *
     * @param filepath 文件路径
     * @param sheetNum 要读取的sheet数，从0开始
     * @return 返回列数
     */
    public static int getTotalCols(String filepath, int sheetNum) {
        // Works like getTotalRows but with getColumns; 0 likewise covers both an empty sheet and a
        // failure.
        Workbook book = null;
        int Cols = 0;
        try {
            book = Workbook.getWorkbook(new File(filepath));
            if (book != null) {
                // 获得工作表数
                int sheetCount = book.getNumberOfSheets();
                if (sheetCount > 0) {
                    // 获得指定的工作表对象
                    Sheet sheet = book.getSheet(sheetNum);
                    // 获得指定的工作表的列数
                    Cols = sheet.getColumns() > 0 ? sheet.getColumns() : 0;
                }
            }
        } catch (Exception e) {
            System.out.println("获取Excel总列数异常，原因：" + e.getMessage());
            Cols = 0;
        } finally {
            if (book != null) {
                book.close();
                book = null;
            }
        }
        return Cols;
    }

    /**
     * 读取Excel工作表Sheet名称列表
     *
     * @param filepath 文件路径
     * @return Sheet名称列表
     */
    public static String[] readExcelSheetName(String filepath) {
        // Returns null rather than an empty array when the workbook has no sheets or cannot be
        // read, so callers must check for null before using the names.
        Workbook book = null;
        String[] tempSheetNames = null;
        try {
            book = Workbook.getWorkbook(new File(filepath));
            if (book != null) {
                // 获得工作表数
                int sheetCount = book.getNumberOfSheets();
                if (sheetCount > 0) {
                    // 获得所有Sheet名称
                    tempSheetNames = book.getSheetNames();
                }
            }
        } catch (Exception ex) {
            System.out.println("获取Excel的Sheet列表异常，原因：" + ex.getMessage());
            tempSheetNames = null;
        } finally {
            if (book != null) {
                book.close();
                book = null;
            }
        }
        return tempSheetNames;
    }


    /**
     * 创建EXCEL
     *
     * @param filepath  文件路径
     * @param sheetName Sheet表名称数组,格式为{{"Sheet1","1"}，...}，第二个元素为Sheet序数，从0开始
     * @param list      要填充的内容
     * @return true创建成功   false 创建失败
     */
    public static boolean createExcel(String filepath,
                                      String[][] sheetName,
                                      ArrayList<ArrayList<ArrayList<Map<cellType, Object>>>> list) {
        // Content is indexed as list.get(sheet).get(column).get(row), where the sheet position
        // follows the order of the sheetName array, not the index string in its second element.
        // Each non-null map writes at column x, row z; a null map leaves that cell empty.
        boolean createBool = true;
        try {
            WritableWorkbook book = Workbook.createWorkbook(new File(filepath));
            // Without sheet names, one sheet is named per content entry, e.g. three entries give
            // {"Sheet1","0"}, {"Sheet2","1"}, {"Sheet3","2"}; with no content either, a single
            // empty "Sheet1" is created.
            if (sheetName == null || sheetName.length == 0) {
                if (list != null && list.size() > 0) {
                    int sheetCount = list.size();
                    sheetName = new String[sheetCount][2];
                    for (int i = 0; i < sheetCount; i++) {
                        sheetName[i][0] = "Sheet" + (i + 1);
                        sheetName[i][1] = i + "";
                    }
                } else {
                    sheetName = new String[][]{{"Sheet1", "0"}};
                }
            }
            // The second element is parsed as the position passed to createSheet; non-numeric text
            // throws into the outer catch, so book.write() is never reached and false is returned.
            for (int i = 0; i < sheetName.length; i++) {
                WritableSheet sheet = book.createSheet(sheetName[i][0],
                        Integer.parseInt(sheetName[i][1]));
                // With null or empty content every named sheet is created empty.
                if (list != null && list.size() > 0) {
                    try {
                        // Throws when list has fewer entries than there are sheets; the continue
                        // below then leaves the sheet empty.
                        ArrayList<ArrayList<Map<cellType, Object>>> templist1 = list.get(i);
                        for (int x = 0; x < templist1.size(); x++) {
                            // A bad number or date inside a column is dropped together with the
                            // rest of that column, while the other columns are still written, and
                            // the call returns false.
                            try {
                                ArrayList<Map<cellType, Object>> templist2 = templist1.get(x);
                                for (int z = 0; z < templist2.size(); z++) {
                                    Map<cellType, Object> map = templist2.get(z);
                                    if (map != null) {
                                        if (map.containsKey(cellType.number)) {
                                            // The value's toString() is parsed, so a Number or a
                                            // numeric String both work; a null value or
                                            // unparseable text throws into the column-level catch.
                                            String numStr = map.get(cellType.number).toString();
                                            // 创建数值型
                                            jxl.write.Number number = new jxl.write.Number(x, z, Double.parseDouble(numStr));
                                            sheet.addCell(number);
                                        }
                                        if (map.containsKey(cellType.label)) {
                                            // 创建文本型
                                            String str = map.get(cellType.label).toString();
                                            Label label = new Label(x, z, str);
                                            sheet.addCell(label);
                                        }
                                        if (map.containsKey(cellType.date)) {
                                            // 创建日期格式
                                            String strDate = map.get(cellType.date).toString();
                                            // The date text is parsed with this pattern, which
                                            // puts a colon before the milliseconds, using
                                            // Locale.US.
                                            SimpleDateFormat sdf =
                                                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
                                            DateTime date = new DateTime(x, z, sdf.parse(strDate));
                                            sheet.addCell(date);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                createBool = false;
                            }
                        }
                    } catch (Exception ee) {
                        // 没有对应的内容时，不写入当前Sheet
                        continue;
                    }
                }
            }
            // Written once, after every sheet is filled: a second write does not add the later sheets.
            book.write();
            book.close();
        } catch (Exception e) {
            System.out.println("创建Excel异常，原因" + e.getMessage());
            // Reached for failures outside the per-sheet catches, such as creating the file, a bad
            // sheet index, or the write and close.
            createBool = false;
        }
        return createBool;
    }

    /**
     * 修改Excel指定单元格的内容
     *
     * @param filepath         文件路径
     * @param colNum           要修改的列数,从0开始
     * @param rowNum           要修改的行数，从0开始
     * @param sheetNameAndNum  Sheet名称数组，格式为{"Sheet名称","Sheet序数"}
     * @param contentMap       要填充的内容
     * @return true更新成功   false 更新失败
     */
    public static boolean updateExcelForCell(String filepath, int colNum, int rowNum,
                                             String[] sheetNameAndNum,
                                             Map<cellType, Object> contentMap) {
        // Column and row are 0-based here, unlike readExcelColContent. sheetNameAndNum is {name,
        // index}: an index below the sheet count selects that existing sheet and ignores the name,
        // while an index equal to or above it creates a new sheet with the name. Example: in a
        // two-sheet file, {"X","1"} edits the second sheet and {"X","2"} adds sheet "X".
        boolean updateBool = true;
        Workbook rwb = null;
        WritableWorkbook wwb = null;
        try {
            File file = new File(filepath);
            // A path that is not an existing regular file returns false before any workbook is
            // opened.
            if (file.isFile()) {
                // 获取原EXCEL表对象
                rwb = Workbook.getWorkbook(new File(filepath));
                if (rwb != null) {
                    // 创建EXCEL对象
                    wwb = Workbook.createWorkbook(new File(filepath), rwb);
                    WritableSheet ws = null;
                    // Sheet名称
                    String sheetName = sheetNameAndNum[0];
                    // 要获取第多少个SHEET
                    int sheetNum = Integer.parseInt(sheetNameAndNum[1]);
                    // 获得Sheet了的数量与要获取的不相符，就创建
                    if (sheetNum >= rwb.getNumberOfSheets()) {
                        ws = wwb.createSheet(sheetName, sheetNum);
                    } else {
                        // 获得要修改的sheet工作表
                        ws = wwb.getSheet(sheetNum);
                    }
                    // 当前要修改的单元格
                    WritableCell wc = ws.getWritableCell(colNum, rowNum);

                    // For an empty cell every key present in contentMap adds a cell of that kind
                    // at (colNum, rowNum), in the order label, number, date.
                    if (wc.getType() == CellType.EMPTY) {//里面啥也没有
                        if (contentMap.containsKey(cellType.label)) {
                            // 创建文本型
                            Label label = new Label(colNum, rowNum,
                                    contentMap.get(cellType.label).toString());
                            ws.addCell(label);
                        }
                        if (contentMap.containsKey(cellType.number)) {
                            // 创建数值型
                            jxl.write.Number number =
                                    new jxl.write.Number(colNum, rowNum,
                                            Double.parseDouble(contentMap.get(cellType.number).toString()));
                            ws.addCell(number);
                        }
                        if (contentMap.containsKey(cellType.date)) {
                            // 创建日期格式
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
                            DateTime date = new DateTime(colNum, rowNum,
                                    sdf.parse(contentMap.get(cellType.date).toString()));
                            ws.addCell(date);
                        }
                    } else {//已经有值了
                        // For an occupied cell only the key matching the cell's current type is
                        // applied, changing the cell in place. Example: a text cell given only a
                        // number key is left as it was, yet the file is rewritten and true is
                        // returned.
                        if (wc.getType() == CellType.LABEL) // 文本型
                        {
                            if (contentMap.containsKey(cellType.label)) {
                                Label label = (Label) wc;
                                label.setString(contentMap.get(cellType.label).toString());
                            }
                        }
                        if (wc.getType() == CellType.NUMBER) // 数字型
                        {
                            if (contentMap.containsKey(cellType.number)) {
                                String numStr = contentMap.get(cellType.number).toString();
                                jxl.write.Number number = (jxl.write.Number) wc;
                                number.setValue(Double.parseDouble(numStr));
                            }

                        }
                        if (wc.getType() == CellType.DATE) {
                            if (contentMap.containsKey(cellType.date)) {
                                // Uses the same pattern as createExcel; a parse failure lands in
                                // the catch and returns false.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
                                DateTime date = (DateTime) wc;
                                date.setDate(sdf.parse(contentMap.get(cellType.date).toString()));
                            }
                        }
                    }
                    // 写入EXCEL
                    wwb.write();
                    wwb.close();
                    // The source workbook is closed last, after the copy built from it has been
                    // written and closed.
                    rwb.close();
                } else {
                    updateBool = false;
                }
            } else {
                updateBool = false;
            }
        } catch (Exception e) {
            System.out.println("更新Excel异常，原因：" + e.getMessage());
            updateBool = false;
            // The writable copy has already emptied the file: it is written back with what it
            // holds, and both workbooks are closed.
            try {
                if (wwb != null) {
                    wwb.write();
                    wwb.close();
                }
                if (rwb != null) {
                    rwb.close();
                }
            } catch (Exception ignored) {
            }
        }
        return updateBool;
    }
}
