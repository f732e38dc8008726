package com.fenravel.sdk.sysapi;

/**
 * 系统的控制回调类
 * <p>通过该类的回调，将 App install 和系统 OTA 升级的结果返回到 App 中<br>
 * 同时将系统服务建立连接或者断开连接的状态通知到App的进程中
 *
 * @see SysApi
 */
public interface ISysApiCallback {

    /**
     * 软件安装的结果回调
     * <p>App安装某个路径的apk包时，监听该回调的安装结果
     *
     * @param status 安装结果状态 {@link SysApi#APP_STATUS_CODE_SUCCESSED},{@link SysApi#APP_STATUS_CODE_FAILED},{@link SysApi#APP_STATUS_CODE_BLOCKED},{@link SysApi#APP_STATUS_CODE_ABORTED},{@link SysApi#APP_STATUS_CODE_INVALID},{@link SysApi#APP_STATUS_CODE_CONFLICT},{@link SysApi#APP_STATUS_CODE_STORAGE},{@link SysApi#APP_STATUS_CODE_INCOMPATIBLE}
     */
    void onAppInstallResult(int status);

    /**
     * 软件卸载的结果回调
     * <p>App卸载指定包名的软件时，监听该回调的卸载结果
     *
     * @param status 卸载结果状态 {@link SysApi#APP_STATUS_CODE_SUCCESSED},{@link SysApi#APP_STATUS_CODE_FAILED},{@link SysApi#APP_STATUS_CODE_BLOCKED},{@link SysApi#APP_STATUS_CODE_ABORTED},{@link SysApi#APP_STATUS_CODE_INVALID},{@link SysApi#APP_STATUS_CODE_CONFLICT},{@link SysApi#APP_STATUS_CODE_STORAGE},{@link SysApi#APP_STATUS_CODE_INCOMPATIBLE}
     */
    void onAppUninstallResult(int status);

    /**
     * 系统升级的状态
     * <p>App更新一个升级zip包时，监听该回调的升级状态
     *
     * @param status 当前状态 {@link SysApi#UPDATE_STATUS_START},{@link SysApi#UPDATE_STATUS_DOWNLOAD},{@link SysApi#UPDATE_STATUS_VERIFY},{@link SysApi#UPDATE_STATUS_POSTINSTALL},{@link SysApi#UPDATE_STATUS_FINISH}
     */
    void onSystemUpdateStatusChange(int status);

    /**
     * 系统升级的错误结果
     * <p>App更新一个升级zip包过程中，监听该回调的失败原因
     *
     * @param status 进程停止的错误状态 {@link SysApi#UPDATE_ERROR_APPLY},{@link SysApi#UPDATE_ERROR_PARSE}
     */
    void onSystemUpdateError(int status);

    /**
     * 系统升级的进度
     * <p>App更新一个升级zip包过程中，监听该回调得到升级的进度,可以绘制一个ProgressBar反馈进度
     *
     * @param progress 当前进度
     */
    void onSystemUpdateProgress(int progress);

    /**
     * 系统服务连接成功
     * <p>App 绑定系统服务连接成功，才能使用其他方法
     */
    void onConnectedCallback();

    /**
     * 系统服务断开了
     * <p>App 绑定的系统服务断开了连接，此时再使用其他方法会抛出异常
     */
    void onDisconnectCallback();

}
