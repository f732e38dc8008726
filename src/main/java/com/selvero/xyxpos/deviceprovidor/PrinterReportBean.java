/*
 * Plain mutable bean for one peripheral report. It is filled through a no-argument constructor and
 * one setter per field, and only targetId can be read back through a getter.
 */
package com.selvero.xyxpos.deviceprovidor;

/**
 * 外设报告对象：Provider 一行外设事实转换后的结果。
 */
public class PrinterReportBean {
    /**
     * Each String field stays null until its setter runs, and no setter checks or changes its
     * argument.
     */
    private String sourceApp;
    private String targetId;
    private String deviceType;
    private String connectionStatus;
    private String connectionType;
    private String deviceModel;
    private String deviceName;
    private String idCode;
    /**
     * This field is a primitive, so it reads false rather than null when setInner is never called.
     */
    private boolean inner;
    private String remark;
    private String info;

    public PrinterReportBean() {
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setSourceApp(String sourceApp) {
        this.sourceApp = sourceApp;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setConnectionStatus(String connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public void setInner(boolean inner) {
        this.inner = inner;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
