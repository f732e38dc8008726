/*
 * Reads peripheral rows from each authority in DmsProviderContract.PERIPHERAL_AUTHORITIES and
 * sends print-test requests to them through ContentResolver. getAllPrinters visits the authorities
 * in order, logs whether each resolves, and passes one shared targetId set to queryPrinters, which
 * converts rows with cursorToPrinter. print tries the same authorities in order and stops at the
 * first insert that returns a Uri. Failures are logged instead of thrown, so callers see fewer
 * rows or false rather than an exception.
 */
package com.selvero.xyxpos.deviceprovidor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrinterProviderHelper {
    private static final String TAG = "PrinterProviderHelper";

    /**
     * 查询所有打印设备
     *
     * @return Provider返回的打印设备列表；无效行被跳过，context为空时返回空列表
     */
    public static List<PrinterReportBean> getAllPrinters(Context context) {
        // Created before the null check so a missing context still returns an empty list rather
        // than null.
        List<PrinterReportBean> printers = new ArrayList<>();
        if (context == null) {
            Log.w(TAG, "外设列表查询失败: context为空");
            return printers;
        }
        // Shared across all authorities, so the authority order decides which row wins when two
        // providers report the same targetId.
        Set<String> targetIds = new HashSet<>();
        for (String authority : DmsProviderContract.PERIPHERAL_AUTHORITIES) {
            // Only logs the result; an authority that does not resolve is still queried, and any
            // failure is caught inside queryPrinters.
            logProviderResolveState(context, authority);
            Uri uri = DmsProviderContract.buildUri(authority, "peripherals");
            queryPrinters(context, uri, printers, targetIds);
        }
        return printers;
    }

    /**
     * 从目标应用Provider逐行转换外设事实。
     *
     * @param context 当前进程的Android上下文；用于ContentResolver
     * @param uri 目标应用外设Provider的peripherals Uri
     * @param printers 转换结果列表
     * @param targetIds 已收纳targetId集合；用于跨authority去重
     */
    private static void queryPrinters(Context context,
                                      Uri uri,
                                      List<PrinterReportBean> printers,
                                      Set<String> targetIds) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // A null projection asks for all columns; the fields are then looked up by name in
            // cursorToPrinter.
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor == null) {
                Log.w(TAG, "外设Provider返回cursor为空 uri=" + uri);
                return;
            }
            // Zero rows are only logged; the loop below then does nothing.
            if (cursor.getCount() == 0) {
                Log.w(TAG, "外设Provider返回0行 uri=" + uri + "，请继续查看目标应用Provider侧日志");
            }
            while (cursor.moveToNext()) {
                // This inner try confines a bad row, such as a missing targetId or an unknown
                // deviceType, to itself, so the following rows are still read.
                try {
                    PrinterReportBean printer = cursorToPrinter(cursor);
                    String targetId = printer.getTargetId();
                    // Set.add returns false for an id already seen, so if authorities A and B both
                    // report "P1", only A's row is kept.
                    if (targetIds.add(targetId)) {
                        printers.add(printer);
                        continue;
                    }
                    Log.w(TAG, "外设Provider行被去重跳过 targetId=" + targetId + ", uri=" + uri);
                } catch (Exception exception) {
                    // describeRow reads the row the cursor is still on, so the logged values
                    // belong to the failing position.
                    Log.e(TAG, "外设Provider行无效 uri=" + uri
                            + " position=" + cursor.getPosition()
                            + " row=" + describeRow(cursor), exception);
                }
            }
        } catch (Exception exception) {
            // Rows added before the exception stay in the caller's list; only the remaining rows
            // of this authority are lost.
            Log.w(TAG, "查询外设列表异常 uri=" + uri
                    + ", errorType=" + exception.getClass().getName()
                    + ", error=" + exception.getMessage(), exception);
        } finally {
            // Runs on every path, including the early return for an empty cursor and the exception
            // path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 下发指定外设打印测试。
     *
     * @param context 当前进程的Android上下文；用于ContentResolver辅助动作
     * @param targetId 外设设备标识
     * @return true表示至少一个Provider确认收到；false表示没有authority可消费该事件
     */
    public static boolean print(Context context, String targetId) {
        if (context == null || targetId == null || targetId.length() == 0) {
            Log.w(TAG, "打印测试下发失败: context或targetId为空 targetId=" + targetId);
            return false;
        }
        // Later authorities are not contacted once one accepts, so at most one provider receives
        // each test print.
        for (String authority : DmsProviderContract.PERIPHERAL_AUTHORITIES) {
            if (insertPrintAction(context, DmsProviderContract.buildUri(authority, "print"), targetId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 插入单个authority的打印动作。
     *
     * @param context 当前进程的Android上下文；用于ContentResolver
     * @param uri 打印动作Uri
     * @param targetId 外设设备标识
     * @return true表示目标应用Provider接收；false表示该authority无法消费
     */
    private static boolean insertPrintAction(Context context, Uri uri, String targetId) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("targetId", targetId);
            Uri result = contentResolver.insert(uri, values);
            // A null Uri means this provider did not take the request, and print moves on to the
            // next authority.
            return result != null;
        } catch (Exception exception) {
            Log.w(TAG, "打印测试下发异常 targetId=" + targetId
                    + ", uri=" + uri
                    + ", error=" + exception.getMessage());
            // The exception is swallowed and false is returned so that the loop in print keeps
            // trying.
            return false;
        }
    }

    /**
     * 将单行外设Cursor转换成报告层对象。
     *
     * @param cursor 已命中的有效外设行
     * @return 外设报告对象
     */
    private static PrinterReportBean cursorToPrinter(Cursor cursor) {
        PrinterReportBean printer = new PrinterReportBean();
        String targetId = getString(cursor, "targetId");
        // getString gives "" for a missing column, a null value or an empty value, so this one
        // check rejects all three.
        if (targetId.length() == 0) {
            throw new IllegalArgumentException("外设缺少当前 targetId");
        }
        printer.setSourceApp(getString(cursor, "sourceApp"));
        printer.setTargetId(targetId);
        // ExtraDeviceType.from throws for an empty or unknown type; the exception reaches the
        // per-row catch, which skips the row.
        printer.setDeviceType(ExtraDeviceType.from(
                getString(cursor, "deviceType")).getType());
        printer.setConnectionStatus(ExtraDeviceConnectionStatus.from(
                getString(cursor, "connectionStatus")).getStatus());
        // Unlike the device type, an unknown or missing connection type becomes NONE and the row
        // is kept.
        printer.setConnectionType(ExtraDeviceConnectionType.from(
                getString(cursor, "connectionType")).getType());
        printer.setDeviceModel(getString(cursor, "deviceModel"));
        printer.setDeviceName(getString(cursor, "deviceName"));
        printer.setIdCode(getString(cursor, "idCode"));
        printer.setInner(getBoolean(cursor, "inner"));
        printer.setRemark(getString(cursor, "remark"));
        printer.setInfo(getString(cursor, "info"));
        return printer;
    }

    /**
     * 将当前行压缩为可读日志，便于复现目标应用Provider回包。
     *
     * @param cursor 当前指向目标行的Cursor
     * @return 字段名到字段值的日志串
     */
    private static String describeRow(Cursor cursor) {
        StringBuilder builder = new StringBuilder("{");
        for (int index = 0; index < cursor.getColumnCount(); index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append(cursor.getColumnName(index)).append('=');
            // Blob columns are printed with Arrays.toString as a byte list; every other type is
            // read with getString, which may print null.
            if (cursor.getType(index) == android.database.Cursor.FIELD_TYPE_BLOB) {
                builder.append(Arrays.toString(cursor.getBlob(index)));
            } else {
                builder.append(cursor.getString(index));
            }
        }
        return builder.append('}').toString();
    }

    /**
     * @param cursor 当前Cursor指针
     * @param column 外设契约列名
     * @return 契约字段文本；缺列或空字段返回空串
     */
    private static String getString(Cursor cursor, String column) {
        // getColumnIndex returns -1 when the provider did not supply the column.
        int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex < 0 || cursor.isNull(columnIndex)) {
            return "";
        }
        String value = cursor.getString(columnIndex);
        return value == null ? "" : value;
    }

    /**
     * @param cursor 当前Cursor指针
     * @param column 外设契约列名
     * @return true表示目标应用真实回包为布尔真
    */
    private static boolean getBoolean(Cursor cursor, String column) {
        String value = getString(cursor, column);
        // Only "true" in any letter case or "1" count as true; "yes", "0" or a missing column give
        // false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * 记录authority解析状态。
     *
     * @param context 当前进程的Android上下文；用于PackageManager
     * @param authority 目标应用Provider authority
     */
    private static void logProviderResolveState(Context context, String authority) {
        try {
            android.content.pm.ProviderInfo providerInfo =
                    context.getPackageManager().resolveContentProvider(authority, 0);
            if (providerInfo == null) {
                Log.w(TAG, "外设Provider未解析到 authority=" + authority);
            }
        } catch (Exception e) {
            Log.w(TAG, "外设Provider解析异常 authority=" + authority + ", error=" + e.getMessage(), e);
        }
    }
}
