package com.selvero.xyxpos.deviceprovidor;

/**
 * 外设连接类型契约。
 *
 */
public enum ExtraDeviceConnectionType {
    /** 无效连接类型。 */
    NONE("NONE"),
    /** 蓝牙连接。 */
    DEVICE_BLUETOOTH("DEVICE_BLUETOOTH"),
    /** 无线连接。 */
    DEVICE_WIRELESS("DEVICE_WIRELESS"),
    /** USB 连接。 */
    DEVICE_USB("DEVICE_USB"),
    /** 串口连接。 */
    DEVICE_SERIAL("DEVICE_SERIAL"),
    /** 网络端口连接。 */
    DEVICE_NETWORK_PORT("DEVICE_NETWORK_PORT");

    private final String type;

    /**
     * 创建连接类型枚举。
     *
     * @param type 连接类型值
     */
    ExtraDeviceConnectionType(String type) {
        this.type = type;
    }

    /**
     * @return 连接类型值
     */
    public String getType() {
        return type;
    }

    /**
     * 从 Provider 返回的连接类型字符串解析出枚举。
     *
     * @param connectionType 外设连接类型
     * @return 连接类型枚举；空值或未知值按无效连接处理
     */
    public static ExtraDeviceConnectionType from(String connectionType) {
        // Null, empty and unrecognised values all map to NONE and never throw, so a row with an
        // odd connection type is still kept.
        if (connectionType == null || connectionType.length() == 0) {
            return NONE;
        }
        for (ExtraDeviceConnectionType type : values()) {
            // Matching is exact and case-sensitive, so "device_usb" resolves to NONE.
            if (type.type.equals(connectionType)) {
                return type;
            }
        }
        return NONE;
    }
}
