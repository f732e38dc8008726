/*
 * Shared contract for the DMS content providers: authority strings for each app module, path
 * segments, column names for each table, and value sets for peripheral rows. Helpers combine an
 * authority with a path through buildUri, pass a column interface's ALL array as the query
 * projection, and read single fields by the named constants. The authority arrays list the
 * providers a caller visits when iterating over modules, as ExternalErrorLogHelper does with the
 * error-log list.
 */
package com.selvero.xyxpos.deviceprovidor;

import android.net.Uri;

public final class DmsProviderContract {

    /**
     * Authority of the order-system app itself; both the catering-connection and the
     * device-registration lookups query it.
     */
    public static final String APP_AUTHORITY = "com.selvero.xyxpos.ordersystem.dms.provider";
    /**
     * The manager authority appears only in ERROR_LOG_AUTHORITIES, not in PERIPHERAL_AUTHORITIES.
     */
    public static final String APP_MANAGER_AUTHORITY = "com.selvero.xyxpos.manager.dms.provider";
    public static final String PUSH_POS_AUTHORITY = "com.selvero.xyxpos.pos.dms.provider";
    public static final String PUSH_MENU_AUTHORITY = "com.selvero.xyxpos.menu.dms.provider";
    public static final String PUSH_AD_AUTHORITY = "com.selvero.xyxpos.ad.dms.provider";
    public static final String PUSH_WAITER_AUTHORITY = "com.selvero.xyxpos.waiter.dms.provider";
    public static final String PUSH_KDS_AUTHORITY = "com.selvero.xyxpos.kds.dms.provider";
    public static final String PUSH_SELF_ORDER_AUTHORITY = "com.selvero.xyxpos.selforder.dms.provider";
    public static final String PUSH_MULTI_SCREEN_AUTHORITY = "com.selvero.xyxpos.multiscreen.dms.provider";
    public static final String PUSH_LOGIN_AUTHORITY = "com.selvero.xyxpos.login.dms.provider";
    public static final String PUSH_HANDOVER_AUTHORITY = "com.selvero.xyxpos.handover.dms.provider";
    public static final String PUSH_MEMBER_AUTHORITY = "com.selvero.xyxpos.member.dms.provider";
    public static final String PUSH_GOODS_AUTHORITY = "com.selvero.xyxpos.goods.dms.provider";
    public static final String PUSH_ORDER_AUTHORITY = "com.selvero.xyxpos.order.dms.provider";
    public static final String PUSH_SETTING_AUTHORITY = "com.selvero.xyxpos.setting.dms.provider";
    public static final String PUSH_TABLE_AUTHORITY = "com.selvero.xyxpos.table.dms.provider";
    public static final String PUSH_RESERVE_AUTHORITY = "com.selvero.xyxpos.reserve.dms.provider";
    public static final String PUSH_UPDATE_AUTHORITY = "com.selvero.xyxpos.app_update.dms.provider";

    public static final String PATH_PERIPHERALS = "peripherals";
    public static final String PATH_ERROR_LOG = "error_log";
    public static final String PATH_PRINT = "print";
    public static final String PATH_DEVICE_REGISTRATION = "device_registration";
    public static final String PATH_CATERING_CONNECTION = "catering_connection";
    public static final String SOURCE_APP = "app";
    public static final String SOURCE_APP_MANAGER = "appManager";
    /**
     * Seventeen authorities in this order; the array is written out by hand, so a new module
     * provider must be added here explicitly.
     */
    public static final String[] PERIPHERAL_AUTHORITIES = new String[]{
            APP_AUTHORITY,
            PUSH_POS_AUTHORITY,
            PUSH_AD_AUTHORITY,
            PUSH_WAITER_AUTHORITY,
            PUSH_KDS_AUTHORITY,
            PUSH_SELF_ORDER_AUTHORITY,
            PUSH_MULTI_SCREEN_AUTHORITY,
            PUSH_LOGIN_AUTHORITY,
            PUSH_HANDOVER_AUTHORITY,
            PUSH_MEMBER_AUTHORITY,
            PUSH_GOODS_AUTHORITY,
            PUSH_ORDER_AUTHORITY,
            PUSH_SETTING_AUTHORITY,
            PUSH_TABLE_AUTHORITY,
            PUSH_RESERVE_AUTHORITY,
            PUSH_MENU_AUTHORITY,
            PUSH_UPDATE_AUTHORITY
    };
    /**
     * Same entries as PERIPHERAL_AUTHORITIES with the manager authority inserted second, eighteen
     * in all; ExternalErrorLogHelper visits them in this order.
     */
    public static final String[] ERROR_LOG_AUTHORITIES = new String[]{
            APP_AUTHORITY,
            APP_MANAGER_AUTHORITY,
            PUSH_POS_AUTHORITY,
            PUSH_AD_AUTHORITY,
            PUSH_WAITER_AUTHORITY,
            PUSH_KDS_AUTHORITY,
            PUSH_SELF_ORDER_AUTHORITY,
            PUSH_MULTI_SCREEN_AUTHORITY,
            PUSH_LOGIN_AUTHORITY,
            PUSH_HANDOVER_AUTHORITY,
            PUSH_MEMBER_AUTHORITY,
            PUSH_GOODS_AUTHORITY,
            PUSH_ORDER_AUTHORITY,
            PUSH_SETTING_AUTHORITY,
            PUSH_TABLE_AUTHORITY,
            PUSH_RESERVE_AUTHORITY,
            PUSH_MENU_AUTHORITY,
            PUSH_UPDATE_AUTHORITY
    };

    private DmsProviderContract() {
        // static class
    }

    /**
     * Column names for rows served under the peripherals path; the sourceApp name is shared with
     * ErrorLogColumns.
     */
    public interface PeripheralColumns {
        String SOURCE_APP = "sourceApp";
        String TARGET_ID = "targetId";
        String DEVICE_TYPE = "deviceType";
        String CONNECTION_STATUS = "connectionStatus";
        String CONNECTION_TYPE = "connectionType";
        String DEVICE_MODEL = "deviceModel";
        String DEVICE_NAME = "deviceName";
        String ID_CODE = "idCode";
        String INNER = "inner";
        String REMARK = "remark";
        String INFO = "info";

        /**
         * Projection covering all eleven peripheral columns in declaration order.
         */
        String[] ALL = new String[]{
                SOURCE_APP,
                TARGET_ID,
                DEVICE_TYPE,
                CONNECTION_STATUS,
                CONNECTION_TYPE,
                DEVICE_MODEL,
                DEVICE_NAME,
                ID_CODE,
                INNER,
                REMARK,
                INFO
        };
    }

    public interface ErrorLogColumns {
        String SOURCE_APP = "sourceApp";
        String FILE_NAME = "fileName";
        String SIZE = "size";
        String LAST_MODIFIED = "lastModified";

        String[] ALL = new String[]{
                SOURCE_APP,
                FILE_NAME,
                SIZE,
                LAST_MODIFIED
        };
    }

    public interface DeviceRegistrationColumns {
        String ID = "id";
        String SN = "sn";

        String[] ALL = new String[]{
                ID,
                SN
        };
    }

    public interface CateringConnectionColumns {
        /**
         * The constant's name differs from the column name: readers must look up "cateringLink",
         * which CateringConnectionProviderHelper does through this constant.
         */
        String CONNECTED = "cateringLink";

        /**
         * Single-column projection passed by CateringConnectionProviderHelper, so a returned row
         * carries only the link flag.
         */
        String[] ALL = new String[]{
                CONNECTED
        };
    }

    /**
     * The prefixes build on APP, so APP_PRINTER is "ordersystem:printer:" and APP_CASH_DRAWER is
     * "ordersystem:cash_drawer:"; changing APP changes all three.
     */
    public interface TargetPrefix {
        String APP = "ordersystem:";
        String APP_PRINTER = APP + "printer:";
        String APP_CASH_DRAWER = APP + "cash_drawer:";
    }

    /**
     * Values are taken from ExtraDeviceType when the interface is initialized, so these strings
     * follow that enum's type codes.
     */
    public interface DeviceType {
        String DEVICE_SCALE = ExtraDeviceType.DEVICE_SCALE.getType();
        String DEVICE_PRINT_RECEIPT = ExtraDeviceType.DEVICE_PRINT_RECEIPT.getType();
        String DEVICE_PRINT_LABEL = ExtraDeviceType.DEVICE_PRINT_LABEL.getType();
        String CASH_DRAWER = ExtraDeviceType.CASH_DRAWER.getType();
    }

    public interface ConnectionType {
        String NONE = ExtraDeviceConnectionType.NONE.getType();
        String DEVICE_BLUETOOTH = ExtraDeviceConnectionType.DEVICE_BLUETOOTH.getType();
        String DEVICE_WIRELESS = ExtraDeviceConnectionType.DEVICE_WIRELESS.getType();
        String DEVICE_USB = ExtraDeviceConnectionType.DEVICE_USB.getType();
        String DEVICE_SERIAL = ExtraDeviceConnectionType.DEVICE_SERIAL.getType();
        String DEVICE_NETWORK_PORT = ExtraDeviceConnectionType.DEVICE_NETWORK_PORT.getType();
    }

    /**
     * Equal to the status codes of ExtraDeviceConnectionStatus: "NONE", "DEVICE_NOT_CONNECTED" and
     * "DEVICE_CONNECTED".
     */
    public interface ConnectionStatus {
        String NONE = ExtraDeviceConnectionStatus.NONE.getStatus();
        String DEVICE_NOT_CONNECTED = ExtraDeviceConnectionStatus.DEVICE_NOT_CONNECTED.getStatus();
        String DEVICE_CONNECTED = ExtraDeviceConnectionStatus.DEVICE_CONNECTED.getStatus();
    }

    // Ai:ROLE=Provider Uri构造；INPUT=authority+path；OUTPUT=系统Uri；SIDE_EFFECTS=无
    public static Uri buildUri(String authority, String path) {
        return Uri.parse("content://" + authority + "/" + path);
    }
}
