package com.fenravel.sdk.sysapi;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.fenravel.system.sysapiservice.ISysApiService;
import com.fenravel.system.sysapiservice.TimingSwitchInfo;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 系统接口，实现对 Android 系统层级的配置
 * <p>创建该类后，首先调用{@link #bind(ISysApiCallback) bind(SysApiCallback)}来绑定服务，绑定成功后会收到 {@link ISysApiCallback#onConnectedCallback} 的回调<br>
 * 此后就可以调用该类功能接口了，不再使用系统接口后，请调用 {@link #unbind() unbind()}<br>
 * <br>
 * 该类的功能接口大都会抛出异常 {@link Exception}，原因是使用接口前系统没有连接成功、或者中途被意外终止了<br>
 * 如果{@link #checkConnected()}方法能正常返回，说明系统处于连接状态，此时在使用接口方法产生的异常，都属于未知异常
 *
 * @see ISysApiCallback
 */
public class SysApi {
    /**
     * Tag shared by every log line this class writes.
     */
    private static final String TAG = "SysApi";
    /**
     * 接口库的版本号
     */
    private static final String API_VERSION = "1.0.1";

    /**
     * Used both as the package the bind intent is limited to and as the package whose version is
     * logged on connect.
     */
    private static final String SERVICE_NAME = "com.fenravel.system.sysapiservice";

    /**
     * Proxy built lazily from mBinder in getService and reused; cleared on every new connection so
     * it never wraps an older binder.
     */
    private ISysApiService mService;
    private IBinder mBinder;
    private Context mContext;
    /**
     * Becomes true only after the service callback is registered, and false on disconnect or
     * unbind; checkConnected reads only this flag.
     */
    private boolean mIsConnected = false;
    /**
     * True while a binding made by bind has not yet been released by unbind.
     */
    private boolean mIsBound = false;
    private ISysApiCallback mSysApiCallback;
    private SysApiCallbackImpl mServiceCallbackImpl;

    /**
     * 根据配置类型确定显示屏用
     * <p>没有外接副屏，建议使用 {@link #DISPLAY_ID_PRIMARY 主屏}，否则使用 {@link #DISPLAY_ID_EXTEND 副屏}
     */
    public static final int DISPLAY_ID_PRIMARY = 0;
    public static final int DISPLAY_ID_EXTEND = 1;

    /**
     * 星期的取值
     *
     * @see #setTimingSwitch
     */
    public static final int MONDAY = 1;
    public static final int TUESDAY = 2;
    public static final int WEDNESDAY = 4;
    public static final int THURSDAY = 8;
    public static final int FRIDAY = 16;
    public static final int SATURDAY = 32;
    public static final int SUNDAY = 64;

    /**
     * 开机动画播放时间类型的值
     *
     * @see #setBootVideo
     */
    public static final int BOOTVIDEO_TIME_BOOT_COMPIETE = -1;
    public static final int BOOTVIDEO_TIME_PLAYBACK_FULL = -2;

    /**
     * 软件安装（卸载）的回调状态值
     *
     * @see ISysApiCallback#onAppInstallResult(int)
     * @see ISysApiCallback#onAppUninstallResult(int)
     */
    public static final int APP_STATUS_CODE_SUCCESSED = 0;
    public static final int APP_STATUS_CODE_FAILED = 1;
    public static final int APP_STATUS_CODE_BLOCKED = 2;
    public static final int APP_STATUS_CODE_ABORTED = 3;
    public static final int APP_STATUS_CODE_INVALID = 4;
    public static final int APP_STATUS_CODE_CONFLICT = 5;
    public static final int APP_STATUS_CODE_STORAGE = 6;
    public static final int APP_STATUS_CODE_INCOMPATIBLE = 7;

    /**
     * 系统升级的状态的回调状态值
     *
     * @see ISysApiCallback#onSystemUpdateStatusChange(int)
     */
    public static final int UPDATE_STATUS_START = 1;
    public static final int UPDATE_STATUS_DOWNLOAD = 2;
    public static final int UPDATE_STATUS_VERIFY = 3;
    public static final int UPDATE_STATUS_POSTINSTALL = 4;
    public static final int UPDATE_STATUS_FINISH = 5;

    /**
     * 系统升级的故障的回调错误值
     *
     * @see ISysApiCallback#onSystemUpdateError(int)
     */
    public static final int UPDATE_ERROR_PARSE = 224;
    public static final int UPDATE_ERROR_APPLY = 225;

    /**
     * Android delivers these callbacks on the main thread, so the user callbacks fired here run
     * there too.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be stored first, because getService builds the proxy from mBinder.
            mBinder = service;
            // 重新连接时丢弃旧的服务代理
            mService = null;
            // A new wrapper is made for each connection around the callback given to bind; unbind
            // later unregisters this same instance.
            mServiceCallbackImpl = new SysApiCallbackImpl(mSysApiCallback);
            try {
                // If the service package is not installed, this throws out of onServiceConnected,
                // and the connected flag is never set.
                PackageInfo info = mContext.getPackageManager().getPackageInfo(SERVICE_NAME, 0);
                Log.d(TAG, "service version " + info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }
            try {
                // Registration happens before the flag is set, so service events have a receiver
                // before the app is told it is connected. If registration throws, the state stays
                // disconnected.
                getService().registerCallback(mServiceCallbackImpl);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
            // The flag is set before onConnectedCallback so that calls made from inside that
            // callback pass checkConnected.
            mIsConnected = true;
            if (mSysApiCallback != null) {
                mSysApiCallback.onConnectedCallback();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "disconnected");
            // The listener runs before the flag is cleared, so checkConnected does not reject
            // calls made from inside it.
            if (mSysApiCallback != null) {
                mSysApiCallback.onDisconnectCallback();
            }
            mIsConnected = false;
        }
    };

    /**
     * 构造函数
     *
     * @param context 上下文，内部使用其 ApplicationContext
     */
    public SysApi(Context context) {
        // The application context is kept so that the binding is not tied to the lifetime of an
        // Activity passed in.
        mContext = context.getApplicationContext();
    }

    /**
     * This checks only the flag. A dead binder is caught separately in getService.
     */
    private void checkConnected() throws Exception {
        if (!mIsConnected) {
            throw new Exception("service not connected");
        }
    }

    /**
     * A dead binder raises RuntimeException rather than RemoteException, so the public methods do
     * not rewrap it and it reaches the caller unchanged.
     */
    private ISysApiService getService() throws RemoteException {
        if (mService == null) {
            mService = ISysApiService.Stub.asInterface(mBinder);
        }

        if (!mService.asBinder().isBinderAlive()) {
            throw new RuntimeException("service die");
        }

        return mService;
    }

    /**
     * 启动连接服务，连接成功后会回调到ISysApiCallback的 onConnectedCallback 方法中，连接断开则回调 onDisconnectCallback 方法
     *
     * @param callback 服务连接的回调方法，连接成功后，去使用其他接口功能。服务连接断开后抛出异常
     * @see #unbind()
     * @see ISysApiCallback
     */
    public void bind(ISysApiCallback callback) {
        // Stored before binding because onServiceConnected reads it; it may be null, and every use
        // checks for that.
        mSysApiCallback = callback;

        // The intent is limited to one package, because Android rejects implicit intents for
        // starting or binding a service.
        Intent intent = new Intent("fenravel.intent.action.SYS_API_SERVICE_BIND");
        intent.setPackage(SERVICE_NAME);
        // If no service matches, nothing is started or bound and no callback ever fires; only an
        // error is logged.
        List<ResolveInfo> info = mContext.getPackageManager().queryIntentServices(intent, 0);
        if (!info.isEmpty()) {
            // The service is started as well as bound, so it keeps running after this client
            // unbinds.
            mContext.startService(intent);
            // BIND_NOT_FOREGROUND stops this binding from raising the service process to
            // foreground scheduling priority.
            mIsBound = mContext.bindService(intent, mServiceConnection, Context.BIND_NOT_FOREGROUND);
            Log.d(TAG, "bind");
        } else {
            Log.e(TAG, "service no found");
        }
    }

    /**
     * 解绑服务，此后将无法调用接口所有功能方法
     *
     * @see #bind(ISysApiCallback)
     */
    public void unbind() {
        // The callback is unregistered only if a connection has completed.
        if (mIsConnected) {
            Log.d(TAG, "unbind");
            try {
                // A failure to unregister is only logged, so the unbind below still runs.
                if (mServiceCallbackImpl != null){
                    getService().unregisterCallback(mServiceCallbackImpl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mIsBound) {
            mContext.unbindService(mServiceConnection);
            mIsBound = false;
        }
        // Android does not call onServiceDisconnected after an explicit unbind, so the flag is
        // cleared here and onDisconnectCallback is not fired.
        mIsConnected = false;
    }

    /**
     * 接口库的版本信息
     *
     * @return 版本号
     */
    public String getVersion() {
        return API_VERSION;
    }

    /**
     * 获取终端序列号
     *
     * @return 序列号字符串
     * @throws Exception 异常
     */
    public String getSerialNo() throws Exception {
        // Each method follows this pattern: a RemoteException is rewrapped as a plain Exception
        // that keeps only its message, so its type and stack trace are lost. Other exceptions pass
        // through as they are.
        try {
            checkConnected();
            return getService().getSerialNo();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 获取内存总大小，单位兆(MB)
     *
     * @return 兆(MB)
     * @throws Exception 异常
     */
    public int getTotalMemory() throws Exception {
        try {
            checkConnected();
            return getService().getTotalMemory();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 获取存储空间总大小，单位兆(MB)
     *
     * @return 兆(MB)
     * @throws Exception 异常
     */
    public int getTotalStorage() throws Exception {
        try {
            checkConnected();
            return getService().getTotalStorage();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 安装应用软件
     * <p>安装apk包时，安装成功或者失败都会回调{@link ISysApiCallback#onAppInstallResult(int)}，参考回调结果状态判断安装的结果
     *
     * @param path 需要安装的 APK 安装包路径
     * @throws Exception 异常
     * @see ISysApiCallback
     */
    public void installApp(String path) throws Exception {
        try {
            checkConnected();
            // The call returns before the install finishes; the result arrives later through
            // onAppInstallResult.
            getService().installApp(path);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 安装应用软件
     * <p>安装apk包时，安装成功或者失败都会回调{@link ISysApiCallback#onAppInstallResult(int)}，参考回调结果状态判断安装的结果
     *
     * @param path   device端路径
     * @param result 是否返回结果
     * @param reinstall 替换安装
     * @param grantPermissions 设置所有权限
     * @throws Exception 异常
     * @see ISysApiCallback
     * @see #installApp
     */
    public void installAppExtra(String path,boolean result, boolean reinstall, boolean grantPermissions) throws Exception {
        try {
            checkConnected();
            getService().installAppExtra(path, result, reinstall, grantPermissions);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 卸载指定包名的应用软件
     * <p>卸载成功或者失败都会回调{@link ISysApiCallback#onAppUninstallResult(int)}
     *
     * @param packageName android规定的包名，如 com.android.launcher
     * @throws Exception 异常
     * @see ISysApiCallback
     */
    public void uninstallApp(String packageName) throws Exception {
        try {
            checkConnected();
            // The call returns before the uninstall finishes; the result arrives later through
            // onAppUninstallResult.
            getService().uninstallApp(packageName);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置一个定时开关机的时间
     *
     * @param week     星期的取值可以使用{@link #MONDAY}，{@link #TUESDAY}，{@link #WEDNESDAY}，{@link #THURSDAY}，{@link #FRIDAY}，{@link #SATURDAY}， {@link #SUNDAY}其中多个进行位或运算
     * @param timeOn  格式名称 "08:10" 小时24制 + 冒号 + 分钟。定义开机的时间
     * @param timeOff 格式名称 "18:10" 小时24制 + 冒号 + 分钟。定义关机的时间
     * @throws Exception 异常
     * @see #getTimingSwitch
     */
    public void setTimingSwitch(int week, String timeOn, String timeOff) throws Exception {
        try {
            checkConnected();
            getService().setTimingSwitch(week, timeOn, timeOff);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 得到所有的定时开关机时间
     *
     * @return 定时开关机信息
     * @throws Exception 异常
     * @see #setTimingSwitch
     */
    public TimingSwitchInfo getTimingSwitch() throws Exception {
        try {
            checkConnected();
            return getService().getTimingSwitch();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 重启系统
     *
     * @throws Exception 异常
     */
    public void reboot() throws Exception {
        try {
            checkConnected();
            getService().reboot();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 关机
     *
     * @param confirm 是否需要确认
     * @throws Exception 异常
     */
    public void shutdown(boolean confirm) throws Exception {
        try {
            checkConnected();
            getService().shutdown(confirm);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置系统的时间格式
     *
     * @param is24Hour true设置为24时间制；false设置为12小时制
     * @throws Exception 异常
     */
    public void setTimeFormat24(boolean is24Hour) throws Exception {
        try {
            checkConnected();
            getService().setTimeFormat24(is24Hour);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 得到系统的时间格式
     *
     * @return true是24时间制；false是12小时制
     * @throws Exception 异常
     * @see #setTimeFormat24
     */
    public boolean getTimeFormat24() throws Exception {
        try {
            checkConnected();
            return getService().getTimeFormat24();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置当前系统的日期时间，设置前请把{@link #setTimeAutoSync}设为false
     *
     * @param year   年
     * @param month  月
     * @param day    日
     * @param hour   时（24小时制）
     * @param minute 分
     * @throws Exception 异常
     */
    @SuppressLint("SimpleDateFormat")
    public void setTimeDate(int year, int month, int day, int hour, int minute) throws Exception {
        try {
            checkConnected();
            // The fields are not zero-padded. Lenient SimpleDateFormat parsing still accepts
            // single digits, and it rolls out-of-range values over; for example, month 13 becomes
            // month 1 of the next year.
            String time = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day) + " " + String.valueOf(hour) + ":" + String.valueOf(minute) + ":00";
            // The string is parsed in this process's default time zone, so the same fields give a
            // different instant under a different zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A ParseException is not a RemoteException, so it leaves this method unwrapped.
            java.util.Date date = formatter.parse(time);
            // getTime gives milliseconds since the Unix epoch, and the service receives that
            // value.
            getService().setTimeDate(date.getTime());
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设定时区
     *
     * @param id android时区名称
     * @throws Exception 异常
     * @see java.util.TimeZone
     */
    public void setTimeZone(String id) throws Exception {
        try {
            checkConnected();
            getService().setTimeZone(id);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置系统时间使能从网络获取
     *
     * @param enable true 自动更新系统时间 ;false 手动设置系统时间
     * @throws Exception 异常
     */
    public void setTimeAutoSync(boolean enable) throws Exception {
        try {
            checkConnected();
            getService().setTimeAutoSync(enable);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 获取系统时间使能是否从网络获取
     *
     * @return true 自动更新系统时间 ;false 手动设置系统时间
     * @throws Exception 异常
     */
    public boolean getTimeAutoSync() throws Exception {
        try {
            checkConnected();
            return getService().getTimeAutoSync();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置系统时区使能从网络自动获取
     *
     * @param enable true 自动更新系统时区 ;false 手动设置系统时区
     * @throws Exception 异常
     */
    public void setTimeZoneAutoSync(boolean enable) throws Exception {
        try {
            checkConnected();
            getService().setTimeZoneAutoSync(enable);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 获取系统时区是否从网络自动获取
     *
     * @return true 自动更新系统时区 ;false 手动设置系统时区
     * @throws Exception 异常
     */
    public boolean getTimeZoneAutoSync() throws Exception {
        try {
            checkConnected();
            return getService().getTimeZoneAutoSync();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置屏幕背光
     *
     * @param brightness 亮度值
     * @throws Exception 异常
     */
    public void setScreenBrightness(int brightness) throws Exception {
        try {
            checkConnected();
            getService().setScreenBrightness(brightness);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置屏幕的开启关闭
     *
     * @param isOn true开启，false关闭
     * @throws Exception 异常
     * @see #getScreenOn
     */
    public void setScreenOn(boolean isOn) throws Exception {
        try {
            checkConnected();
            getService().setScreenOn(isOn);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 判断屏幕是否开启
     *
     * @return true开启，false关闭
     * @throws Exception 异常
     * @see #setScreenOn
     */
    public boolean getScreenOn() throws Exception {
        try {
            checkConnected();
            return getService().getScreenOn();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置屏幕的旋转角度
     *
     * @param displayId 显示屏的ID号 {@link #DISPLAY_ID_PRIMARY}是主屏, {@link #DISPLAY_ID_EXTEND}是副屏
     * @param degree    旋转的角度值
     * @throws Exception 异常
     */
    public void setScreenRotation(int displayId, int degree) throws Exception {
        try {
            checkConnected();
            getService().setScreenRotation(displayId, degree);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 获取当前屏幕的旋转角度
     *
     * @param displayId 显示屏的ID号 {@link #DISPLAY_ID_PRIMARY}是主屏, {@link #DISPLAY_ID_EXTEND}是副屏
     * @return 当前角度值
     * @throws Exception 异常
     */
    public int getScreenRotation(int displayId) throws Exception {
        try {
            checkConnected();
            return getService().getScreenRotation(displayId);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置屏幕的缩放密度
     *
     * @param displayId 显示屏的ID号 {@link #DISPLAY_ID_PRIMARY}是主屏, {@link #DISPLAY_ID_EXTEND}是副屏
     * @param density   密度
     * @throws Exception 异常
     */
    public void setScreenDensity(int displayId, int density) throws Exception {
        try {
            checkConnected();
            getService().setScreenDensity(displayId, density);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置屏幕的分辨率
     *
     * @param displayId 显示屏的ID号 {@link #DISPLAY_ID_PRIMARY}是主屏, {@link #DISPLAY_ID_EXTEND}是副屏
     * @param width     屏幕的宽
     * @param height    屏幕的高
     * @throws Exception 异常
     */
    public void setScreenSize(int displayId, int width, int height) throws Exception {
        try {
            checkConnected();
            getService().setScreenSize(displayId, width, height);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置开机Logo
     *
     * @param type     logo类型
     * @param logoFile logo文件
     * @param zipFile  动画zip文件
     * @return true 设置成功 false 设置失败
     * @throws Exception 异常
     */
    public boolean setBootLogo(int type, String logoFile, String zipFile) throws Exception {
        try {
            checkConnected();
            return getService().setBootLogo(type, logoFile, zipFile);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 恢复开机Logo
     *
     * @param type logo类型
     * @return true 恢复成功 false 恢复失败
     * @throws Exception 异常
     */
    public boolean resetBootLogo(int type) throws Exception {
        try {
            checkConnected();
            return getService().resetBootLogo(type);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置带进度条开机动画
     *
     * @param zipFile 进度条动画zip文件
     * @return true 设置成功 false 设置失败
     * @throws Exception 异常
     */
    public boolean setBootAnimation(String zipFile) throws Exception {
        try {
            checkConnected();
            return getService().setBootAnimation(zipFile);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 恢复带进度条开机动画
     *
     * @return true 恢复成功 false 恢复失败
     * @throws Exception 异常
     */
    public boolean resetBootAnimation() throws Exception {
        try {
            checkConnected();
            return getService().resetBootAnimation();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置开机视频动画
     *
     * @param playOnce 是否只播放一次 true-一次  false-多次
     * @param length   设置播放方式 {@link #BOOTVIDEO_TIME_PLAYBACK_FULL}-播完  {@link #BOOTVIDEO_TIME_BOOT_COMPIETE}-开机完成  其他-按设置时间
     * @param volume   音量
     * @param videoZip 开机视频zip包
     * @return true 设置成功 false 设置失败
     * @throws Exception 异常
     */
    public boolean setBootVideo(boolean playOnce, int length, int volume, String videoZip) throws Exception {
        try {
            checkConnected();
            return getService().setBootVideo(playOnce, length, volume, videoZip);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 恢复开机视频动画
     *
     * @return true 恢复成功 false 恢复失败
     * @throws Exception 异常
     */
    public boolean resetBootVideo() throws Exception {
        try {
            checkConnected();
            return getService().resetBootVideo();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 控制导航栏的显示和隐藏
     *
     * @param isShow true显示，false隐藏
     * @throws Exception 异常
     */
    public void setNavigationBar(boolean isShow) throws Exception {
        try {
            checkConnected();
            getService().setNavigationBar(isShow);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 获取导航栏的显示或隐藏状态
     *
     * @return true显示，false隐藏
     * @throws Exception 异常
     * @see #setNavigationBar
     */
    public boolean getNavigationBar() throws Exception {
        try {
            checkConnected();
            return getService().getNavigationBar();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 控制顶部状态条的显示和隐藏
     *
     * @param isShow true显示，false隐藏
     * @throws Exception 异常
     */
    public void setStatusBar(boolean isShow) throws Exception {
        try {
            checkConnected();
            getService().setStatusBar(isShow);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 获取顶部显示状态的状态值
     *
     * @return true显示，false隐藏
     * @throws Exception 异常
     * @see #setStatusBar
     */
    public boolean getStatusBar() throws Exception {
        try {
            checkConnected();
            return getService().getStatusBar();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 控制从上方下滑出的面板的显示和隐藏
     *
     * @param isShow true显示，false隐藏
     * @throws Exception 异常
     */
    public void setQsPanel(boolean isShow) throws Exception {
        try {
            checkConnected();
            getService().setQsPanel(isShow);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 获取从上方下滑出的面板的显示或隐藏状态
     *
     * @return true显示，false隐藏
     * @throws Exception 异常
     * @see #setQsPanel
     */
    public boolean getQsPanel() throws Exception {
        try {
            checkConnected();
            return getService().getQsPanel();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置系统下的launcher
     *
     * @param packageName 软件的包名
     * @param active      true设置为默认桌面，false为选择的桌面
     * @throws Exception 异常
     */
    public void setLauncher(String packageName, boolean active) throws Exception {
        try {
            checkConnected();
            getService().setLauncher(packageName, active);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置系统使用的语言
     *
     * @param language 语言 zh en
     * @param country  国家 CN US
     * @throws Exception 异常
     */
    public void setLocale(String language, String country) throws Exception {
        try {
            checkConnected();
            getService().setLocale(language, country);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 系统升级
     *
     * @param zipFile 升级的zip文件
     * @throws Exception 异常
     */
    public void systemUpgrade(String zipFile) throws Exception {
        try {
            checkConnected();
            // Progress, status and errors for this upgrade arrive through the registered callback,
            // not through a return value.
            getService().systemUpgrade(zipFile);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 系统恢复
     *
     * @throws Exception 异常
     */
    public void systemRecovery() throws Exception {
        try {
            checkConnected();
            getService().systemRecovery();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 设置系统开机自启动软件
     *
     * @param packageName 软件的包名
     * @throws Exception 异常
     * @see #getAutorunApp
     */
    public void setAutorunApp(String packageName) throws Exception {
        try {
            checkConnected();
            getService().setAutorunApp(packageName);
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 获取设置的启动App的包名
     *
     * @return 软件包名
     * @throws Exception 异常
     * @see #setAutorunApp
     */
    public String getAutorunApp() throws Exception {
        try {
            checkConnected();
            return getService().getAutorunApp();
        } catch (RemoteException e) {
            throw new Exception(e.getMessage());
        }
    }
}
