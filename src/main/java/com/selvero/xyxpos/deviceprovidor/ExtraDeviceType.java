/*
 * Turns a device type string from the provider into one of the four supported constants. Unlike
 * the lenient connection-type parse, it throws IllegalArgumentException for null, empty or unknown
 * input, so a caller never receives a fallback value.
 */
package com.selvero.xyxpos.deviceprovidor;

/**
 * 外设类型契约。
 *
 */
public enum ExtraDeviceType {
    /** 电子秤设备。 */
    DEVICE_SCALE("DEVICE_SCALE"),
    /** 小票打印设备。 */
    DEVICE_PRINT_RECEIPT("DEVICE_PRINT_RECEIPT"),
    /** 标签打印设备。 */
    DEVICE_PRINT_LABEL("DEVICE_PRINT_LABEL"),
    /** 钱箱设备。 */
    CASH_DRAWER("CASH_DRAWER");

    private final String type;

    /**
     * 创建外设类型枚举。
     *
     * @param type 外设类型值
     */
    ExtraDeviceType(String type) {
        this.type = type;
    }

    /**
     * @return 外设类型值
     */
    public String getType() {
        return type;
    }

    /**
     * 从 Provider 返回的外设类型字符串解析出当前支持的枚举。
     *
     * @param deviceType 外设类型；空值或未知类型直接抛错，禁止兜底
     * @return 当前支持的外设类型
     */
    public static ExtraDeviceType from(String deviceType) {
        if (deviceType == null || deviceType.length() == 0) {
            throw new IllegalArgumentException("外设缺少设备类型");
        }
        // Matching is exact and case-sensitive: "DEVICE_SCALE" returns DEVICE_SCALE, while
        // "device_scale" falls through to the throw below.
        for (ExtraDeviceType type : values()) {
            if (type.type.equals(deviceType)) {
                return type;
            }
        }
        throw new IllegalArgumentException("外设设备类型不符合当前契约 type=" + deviceType);
    }
}
