/*
 * Lists peripheral connection states, each pairing a status code with a display description. The
 * from method maps a status string back to a constant and falls back to NONE.
 */
package com.selvero.xyxpos.deviceprovidor;

public enum ExtraDeviceConnectionStatus {

    NONE("NONE", "未"),
    DEVICE_NOT_CONNECTED("DEVICE_NOT_CONNECTED", "未连接"),
    DEVICE_CONNECTED("DEVICE_CONNECTED", "已连接");

    private final String status;
    private final String desc;

    ExtraDeviceConnectionStatus(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    // Ai:ROLE=枚举转换；INPUT=字符串状态；OUTPUT=枚举；SIDE_EFFECTS=无
    public static ExtraDeviceConnectionStatus from(String status) {
        if (status == null || status.length() == 0) {
            return NONE;
        }
        // Matching is exact and case-sensitive, so "device_connected" or any unknown code also
        // returns NONE.
        for (ExtraDeviceConnectionStatus s : values()) {
            if (s.status.equals(status)) {
                return s;
            }
        }
        return NONE;
    }
}
