/*
 * Keeps login flags, device policy switches, cached messages and static Wi-Fi settings as
 * key/value pairs in one SharedPreFile container, named by PRIVATE_DATA and opened through
 * EMMInternalUtil. getInstance lazily builds one shared instance from the first Context it is
 * given, and every accessor goes through the sp field that instance holds. Each getter passes a
 * fixed default that comes back when the key has never been written, so the first-run flags read
 * true until a caller stores false. Setters declared boolean pass on the result of the container's
 * put call, and the void ones drop it.
 */
package com.seldarex.emm.baseui.util;

import android.content.Context;

import com.seldarex.emm.sandbox.EMMInternalUtil;
import com.seldarex.emm.sandbox.container.SharedPreFile;

/**
 * 用于存储登录相关的数据
 */
public class EMMLoginDataUtil {

    /**
     * Name of the container passed to getShareFileContainer; renaming it points every instance at
     * a different container, so values written under the old name are no longer read.
     */
    public static final String PRIVATE_DATA = "emm_data";
    //用于存储是否自启动的字段
    public static final String FIRST_AUTO_START = "FIRST_AUTO_START";
    //用于存储是否首次登录
    public static final String FIRST_LOGIN = "FIRST_LOGIN";
    /**
     * Private key that only setDisableBack and isDisableBack use; an unset value reads as false,
     * meaning back is allowed.
     */
    private static final String DISABLE_BACK = "disable_back";
    //用于存储是否应用在应用组中
    public static final String IN_APP_GROUP = "IN_APP_GROUP";
    //用于存储登录状态的字段，任意Activity都可以通过该字段来知道是否已经登陆
    private static final String IS_LOGINED = "IS_LOGINED";
    //用于存储首次激活状态
    public static final String FIRST_ACTIVATE_AD = "FirstActivate";
    //登陆时是否需要重新设置PIN码，true为需要重新设置，false为不需要重新设置
    private static final String IS_NEED_SET_PIN_PASSWORD = "IS_NEED_SET_PIN_PASSWORD";
    //用于存储基础配置信息字段，存储json数据
    public static final String BASE_CONFIG = "base_config";
    //用于控制EMM是否更新
    public static final String IS_UPDATE_EMM = "is_update_emm";
    //用于控制病毒库是否更新
    public static final String IS_UPDATE_VIRUS = "is_update_virus";
    //当前EMM的版本
    public static final String EMM_VERSION = "emm_version";


    //用于设置是否启用USB
    public static final String IS_USE_USB = "is_use_usb";
    //设置是否启用蓝牙
    public static final String IS_USE_BLUETOOTH = "is_use_bluetooth";
    //设置是否使用WIFI
    public static final String IS_USE_WIFI = "is_use_wifi";

    /**
     * Both message caches hold plain strings and read back as an empty string when nothing has
     * been cached.
     */
    public static final String SYSTEM_MAINTAIN_MSG_CACHE = "system_maintain_msg_cache";
    public static final String SYSTEM_MSG_CACHE = "system_msg_cache";

    /**
     * Holds a package name, written by setDefaultSMS and read by getDefaultSMS, which returns an
     * empty string when it is unset.
     */
    public static final String DEFAULT_SMS = "default_sms";

    //设备白名单
    public static final String DEVICE_WHITE_LIST = "device_white_list";
    //设备版本更新
    public static final String EMM_UPDATE_STATUS = "emm_update_status";
    //设备版本更新详情
    public static final String EMM_UPDATE_VERSION_MESSAGE = "emm_update_version_message";
    //辅助功能是否开启提醒标志
    public static final String EMM_NOTIFICATION_ENABLE_NOTICE = "emm_notification_enable_notice";

    //是否需要展示引导页
    public static final String IS_SHOW_GUIDE_PAGES = "is_show_guide_pages";

    //是否需要流量提醒
    public static final String IS_NEED_FLOW_TIP_IN_TEN = "is_need_flow_tip_in_ten";
    //流量提醒时间，记录提醒那一时刻的时间
    public static final String FLOW_TIP_TIME = "flow_tip_time";

    //检测通知栏时间搓
    public static final String NOTIFIACTION_CHECK_TIME = "notification_check_time";

    //应用界面返回客户端列表数据
    public static final String APP_GO_BACK_LIST = "app_go_back_list";

    //应用界面填充的用户名
    public static final String APP_FILL_IN_USERNAME = "app_fill_in_username";
    //应用界面填充的密码
    public static final String APP_FILL_IN_PASSWORD = "app_fill_in_password";

    //免填充应用，设置默认主页应用包名
    public static final String DEFAULT_LAUNCHER_PACKAGE = "default_launcher_package";

    //免填充应用，设置默认主页应用Launcher的Activity名
    public static final String DEFAULT_LAUNCHER_CLASS = "default_launcher_class";

    //反馈邮箱
    public static final String FEEDBACK_MAIL = "FEEDBACK_MAIL";

    //设置是否使用基线配置文件里返回的系统密码期限
    public static final String USE_BASECONFIG_PWD_LENGTH = "use_baseconfig_pwd_length";

    //Wifi 网络配置
    public static final String WIFI_CONFIG_DHCP = "wifi_config_dhcp";
    public static final String WIFI_CONFIG_IP_ADDRESS = "wifi_config_ip_address";
    public static final String WIFI_CONFIG_GATEWAY = "wifi_config_gateway";
    public static final String WIFI_CONFIG_PREFIX = "wifi_config_prefix";
    public static final String WIFI_CONFIG_DNS_1 = "wifi_config_dns_1";
    public static final String WIFI_CONFIG_DNS_2 = "wifi_config_dns_2";

    //电话控制 开关
    public static final String CALL_CONTROL = "CALL_CONTROL";

    /**
     * Volatile, so a thread that sees a non-null value in the unlocked check of getInstance also
     * sees its sp field already assigned.
     */
    private volatile static EMMLoginDataUtil mDataUtil = null;

    /**
     * Container that every accessor reads and writes; it is assigned only by the Context
     * constructor.
     */
    private SharedPreFile sp;

    /**
     * Uses the application context, so the instance kept in the static field does not hold on to
     * the Activity or Service that was passed in. Calling this constructor directly gives a
     * separate instance, not the one getInstance returns.
     */
    public EMMLoginDataUtil(Context context) {
        sp = EMMInternalUtil.getShareFileContainer(context.getApplicationContext(), PRIVATE_DATA);
    }

    private EMMLoginDataUtil() {
    }

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second stops two threads that both saw null from each building one. Only the first call's
     * Context is used; later calls ignore their argument.
     */
    public static EMMLoginDataUtil getInstance(Context context) {
        if (mDataUtil == null) {
            synchronized (EMMLoginDataUtil.class) {
                if (mDataUtil == null) {
                    mDataUtil = new EMMLoginDataUtil(context);
                }
            }
        }
        return mDataUtil;
    }

    /**
     * 获取是否首次登录
     */
    public boolean isFirstLogin() {
        // Defaults to true, so a fresh install counts as a first login until setFirstLogin(false)
        // is stored.
        return sp.getBoolean(FIRST_LOGIN, true);
    }

    /**
     * 设置是否首次登录
     */
    public boolean setFirstLogin(boolean isLogined) {
        // The argument is stored under FIRST_LOGIN, and the boolean the container's putBoolean
        // gives back is returned as is.
        return sp.edit().putBoolean(FIRST_LOGIN, isLogined);
    }

    /**
     * 设置是否禁止返回
     *
     * @param isDisable 设置是否禁止返回的值：true为禁止返回，false为允许返回
     */
    public boolean setDisableBack(boolean isDisable) {
        return sp.edit().putBoolean(DISABLE_BACK, isDisable);
    }

    /**
     * 获取是否禁止返回
     */
    public boolean isDisableBack() {
        return sp.getBoolean(DISABLE_BACK, false);
    }

    /**
     * 获取是否应用在应用组中
     */
    public boolean isInApplicationGroup() {
        return sp.getBoolean(IN_APP_GROUP, false);
    }

    /**
     * 设置是否应用在应用组中
     *
     * @param isInAppGroup : true 应用在应用组中运行，false：应用单独运行
     */
    public boolean setApplicationGroup(boolean isInAppGroup) {
        return sp.edit().putBoolean(IN_APP_GROUP, isInAppGroup);
    }

    /**
     * 获取是否是首次自启动
     */
    public boolean isFirstAutoStart() {
        // Defaults to true until setFirstAutoStart(false) is stored.
        return sp.getBoolean(FIRST_AUTO_START, true);
    }

    /**
     * 设置是否是首次自启动
     */
    public boolean setFirstAutoStart(boolean flag) {
        return sp.edit().putBoolean(FIRST_AUTO_START, flag);
    }

    /**
     * 是否已经登录
     *
     * @return true:已经登录， false：未登录
     */
    public boolean isLogined() {
        // Unset reads as false, so every reader treats the user as logged out until
        // setLoginState(true) has been stored.
        return sp.getBoolean(IS_LOGINED, false);
    }

    /**
     * @param isLogined : true 已经登录，false：未登录
     */
    public boolean setLoginState(boolean isLogined) {
        return sp.edit().putBoolean(IS_LOGINED, isLogined);
    }

    /**
     * 获取首次激活广告的记录
     */
    public boolean isFirstActivateAd() {
        // Defaults to true until a value is stored.
        return sp.getBoolean(FIRST_ACTIVATE_AD, true);
    }

    /**
     * 设置首次激活广告的记录
     */
    public boolean setFirstActivateAd(boolean isFirstActivateAd) {
        return sp.edit().putBoolean(FIRST_ACTIVATE_AD, isFirstActivateAd);
    }

    /**
     * 获取是否需要重设PIN
     */
    public boolean isReSetPinPassword() {
        // Defaults to true, so a PIN reset is asked for until setReSetPinPassword(false) is
        // stored.
        return sp.getBoolean(IS_NEED_SET_PIN_PASSWORD, true);
    }

    /**
     * @param isNeed ：true为需要重设，false为不需要重设
     */
    public boolean setReSetPinPassword(boolean isNeed) {
        return sp.edit().putBoolean(IS_NEED_SET_PIN_PASSWORD, isNeed);
    }

    /**
     * 获取是否更新EMM，默认true
     */
    public boolean isUpdateEMM() {
        // Both update flags default to true, so updates count as wanted until a caller stores
        // false.
        return sp.getBoolean(IS_UPDATE_EMM, true);
    }

    /**
     * @param isUpdate 是否更新Emm，true：需要，false：不需要
     */
    public boolean setUpdateEMM(boolean isUpdate) {
        return sp.edit().putBoolean(IS_UPDATE_EMM, isUpdate);
    }

    /**
     * 获取是否更新病毒库，默认true
     */
    public boolean isUpdateVirus() {
        return sp.getBoolean(IS_UPDATE_VIRUS, true);
    }

    /**
     * @param isUpdate 是否更新病毒库，true：需要，false：不需要
     */
    public boolean setUpdateVirus(boolean isUpdate) {
        return sp.edit().putBoolean(IS_UPDATE_VIRUS, isUpdate);
    }


    /**
     * 获取EMM基础配置字段，json类型数据
     */
    public String getBaseConfig() {
        // The JSON comes back exactly as stored, without parsing; an empty string means nothing
        // has been saved.
        return sp.getString(BASE_CONFIG, "");
    }

    /**
     * 设置EMM基础配置字段
     */
    public boolean setBaseConfig(String config) {
        return sp.edit().putString(BASE_CONFIG, config);
    }

    /**
     * 获取是否启用USB
     */
    public boolean isUseUSB() {
        // The USB, Bluetooth and Wi-Fi switches all default to false when they were never set.
        return sp.getBoolean(IS_USE_USB, false);
    }

    /**
     * 设置是否启用USB
     *
     * @param isUse ：true设置为USB可用，false为不可用
     */
    public boolean setUseUSB(boolean isUse) {
        return sp.edit().putBoolean(IS_USE_USB, isUse);
    }

    /**
     * 获取是否启用蓝牙
     */
    public boolean isUseBluetooth() {
        return sp.getBoolean(IS_USE_BLUETOOTH, false);
    }

    /**
     * 设置是否启用蓝牙
     */
    public boolean setUseBluetooth(boolean isUse) {
        return sp.edit().putBoolean(IS_USE_BLUETOOTH, isUse);
    }

    /**
     * 获取是否使用Wifi
     */
    public boolean isUseWifi() {
        return sp.getBoolean(IS_USE_WIFI, false);
    }

    /**
     * 设置是否使用Wifi
     */
    public boolean setUseWifi(boolean isUse) {
        return sp.edit().putBoolean(IS_USE_WIFI, isUse);
    }

    /**
     * 设置系统维护消息缓存
     */
    public boolean setSystemMaintainMsgCache(String cache) {
        return sp.edit().putString(SYSTEM_MAINTAIN_MSG_CACHE, cache);
    }

    /**
     * 获取系统维护消息缓存
     */
    public String getSystemMaintainMsgCache() {
        return sp.getString(SYSTEM_MAINTAIN_MSG_CACHE, "");
    }

    /**
     * 设置系统消息缓存
     */
    public boolean setSysteMsgCache(String cache) {
        return sp.edit().putString(SYSTEM_MSG_CACHE, cache);
    }

    /**
     * 获取系统消息缓存
     */
    public String getSysteMsgCache() {
        return sp.getString(SYSTEM_MSG_CACHE, "");
    }

    /**
     * 设置短信默认应用的包名
     *
     * @param packageName 包名
     */
    public boolean setDefaultSMS(String packageName) {
        return sp.edit().putString(DEFAULT_SMS, packageName);
    }

    /**
     * 获取设置短信默认应用的包名,
     *
     * @return 包名
     */
    public String getDefaultSMS() {
        return sp.getString(DEFAULT_SMS, "");
    }

    /**
     * 设置EMM更新版本信息
     */
    public boolean setEMMUpdateVersionMsg(String status) {
        return sp.edit().putString(EMM_UPDATE_VERSION_MESSAGE, status);
    }

    /**
     * 获取EMM更新版本信息
     */
    public String getEMMUpdateVersionMsg() {
        return sp.getString(EMM_UPDATE_VERSION_MESSAGE, "");
    }

    /**
     * 设置辅助功能开启提醒标志
     *
     * @param isNotice true：提醒，false：不提醒
     */
    public boolean setEMMNotificationEnableNotice(boolean isNotice) {
        return sp.edit().putBoolean(EMM_NOTIFICATION_ENABLE_NOTICE, isNotice);
    }

    /**
     * 获取辅助功能开启提醒标志
     *
     * @return true：需要提醒，false：不需要
     */
    public boolean getEMMNotificationEnableNotice() {
        // Defaults to false.
        return sp.getBoolean(EMM_NOTIFICATION_ENABLE_NOTICE, false);
    }

    /**
     * 设置是否需要展示引导页
     * @param isNeed true：需要进入引导页，false：不需要进入引导页
     */
    public void setShowGuidePages(boolean isNeed) {
        // Unlike the boolean setters above, this one discards the put result, so callers do not
        // learn whether the write was accepted.
        sp.edit().putBoolean(IS_SHOW_GUIDE_PAGES,isNeed);
    }

    /**
     * 判断是否需要展示引导页
     */
    public boolean isShowGuidePages() {
        // Defaults to false, so guide pages count as needed only after setShowGuidePages(true).
        return sp.getBoolean(IS_SHOW_GUIDE_PAGES,false);
    }

    /**
     * 获取是否需要 流量提醒
     */
    public boolean isNeedFlowTip() {
        // Defaults to true until setNeedFlowTip(false) is stored.
        return sp.getBoolean(IS_NEED_FLOW_TIP_IN_TEN, true);
    }

    /**
     * 设置 是否需要 流量提醒
     *
     * @param isNeed ：true：需要，false：不需要
     */
    public boolean setNeedFlowTip(boolean isNeed) {
        return sp.edit().putBoolean(IS_NEED_FLOW_TIP_IN_TEN, isNeed);
    }

    /**
     * 获取 流量提醒 时间戳
     */
    public long getFlowTipTime() {
        // Returns 0 until setFlowTipTime has stored a timestamp, so 0 marks that no tip time was
        // recorded.
        return sp.getLong(FLOW_TIP_TIME, 0L);
    }

    /**
     * 设置 流量提醒 时间戳
     * @param timestamp 时间戳
     */
    public boolean setFlowTipTime(long timestamp) {
        return sp.edit().putLong(FLOW_TIP_TIME,timestamp);
    }

    /**
     * 设置 EMM通知栏检测到的时间
     */
    public void setNotificationCheckTime(long time) {
        // Stored under NOTIFIACTION_CHECK_TIME; getNotificationCheckTime returns 0 until this has
        // run.
        sp.edit().putLong(NOTIFIACTION_CHECK_TIME,time);
    }

    /**
     * 获取 EMM通知栏检测到的时间
     */
    public long getNotificationCheckTime() {
        return sp.getLong(NOTIFIACTION_CHECK_TIME,0L);
    }

    /**
     * 设置 应用界面返回客户端列表数据
     */
    public void setAppGoBackList(String goBackList) {
        sp.edit().putString(APP_GO_BACK_LIST,goBackList);
    }

    /**
     * 获取 应用界面返回客户端列表数据
     */
    public String getAppGoBackList() {
        // The list is kept as one string, so callers format it before storing and parse it after
        // reading.
        return sp.getString(APP_GO_BACK_LIST,"");
    }

    /**
     * 设置应用界面填充的用户名
     */
    public void setAppFillInUsername(String username) {
        sp.edit().putString(APP_FILL_IN_USERNAME,username);
    }

    /**
     * 获取应用界面填充的用户名
     */
    public String getAppFillInUsername() {
        return sp.getString(APP_FILL_IN_USERNAME,"");
    }

    /**
     * 设置应用界面填充的密码
     */
    public void setAppFillInPassword(String username) {
        sp.edit().putString(APP_FILL_IN_PASSWORD,username);
    }

    /**
     * 获取应用界面填充的密码
     */
    public String getAppFillInPassword() {
        // Returns the value written by setAppFillInPassword, or an empty string when none was
        // written.
        return sp.getString(APP_FILL_IN_PASSWORD,"");
    }

    /**
     * 设置 免填充应用，设置默认主页应用包名
     */
    public void setDefaultLauncherPackage(String defaultLauncherPackage) {
        sp.edit().putString(DEFAULT_LAUNCHER_PACKAGE,defaultLauncherPackage);
    }

    /**
     * 获取 免填充应用，设置默认主页应用包名
     */
    public String getDefaultLauncherPackage() {
        // Package and Activity names are stored under separate keys, and each reads as an empty
        // string until set.
        return sp.getString(DEFAULT_LAUNCHER_PACKAGE,"");
    }

    /**
     * 设置 免填充应用，设置默认主页应用Launcher的Activity名
     */
    public void setDefaultLauncherClass(String defaultLauncherClass) {
        sp.edit().putString(DEFAULT_LAUNCHER_CLASS,defaultLauncherClass);
    }

    /**
     * 获取 免填充应用，设置默认主页应用Launcher的Activity名
     */
    public String getDefaultLauncherClass() {
        return sp.getString(DEFAULT_LAUNCHER_CLASS,"");
    }

    /**
     * 设置反馈邮箱
     */
    public void setFeedbackMail(String mail) {
        sp.edit().putString(FEEDBACK_MAIL,mail);
    }

    /**
     * Returns the stored mail address, or an empty string when none was set.
     */
    public String getFeedbackMail() {
        return sp.getString(FEEDBACK_MAIL,"");
    }

    /**
     * 设置 是否使用基线配置文件里返回的系统密码期限
     */
    public void setUseBaseconfigPwdLength(boolean flag) {
        sp.edit().putBoolean(USE_BASECONFIG_PWD_LENGTH,flag);
    }

    /**
     * 获取 是否使用基线配置文件里返回的系统密码期限
     */
    public boolean getUseBaseconfigPwdLength() {
        // Defaults to true.
        return sp.getBoolean(USE_BASECONFIG_PWD_LENGTH,true);
    }

    /**
     * 设置 设备白名单
     */
    public void setDeviceWhiteList(String deviceWhiteList) {
        sp.edit().putString(DEVICE_WHITE_LIST,deviceWhiteList);
    }

    /**
     * 获取 设备白名单
     */
    public String getDeviceWhiteList() {
        return sp.getString(DEVICE_WHITE_LIST,"");
    }

    /**
     * 记录当前的EMM版本
     */
    public void setEMMVersion(String version) {
        sp.edit().putString(EMM_VERSION,version);
    }

    /**
     * 获取当前EMM版本
     */
    public String getEMMVersion() {
        return sp.getString(EMM_VERSION,"");
    }

    /**
     * 设置 电话控制 开关
     */
    public void setCallControl(boolean enable) {
        sp.edit().putBoolean(CALL_CONTROL,enable);
    }

    /**
     * 获取 电话控制 开关
     */
    public boolean getCallControl() {
        // Defaults to true, so call control reads as on until setCallControl(false) is stored.
        return sp.getBoolean(CALL_CONTROL,true);
    }

    /**
     * 设置 Wifi配置 是否是DHCP
     */
    public void setWifiConfigDhcp(boolean isDhcp) {
        sp.edit().putBoolean(WIFI_CONFIG_DHCP,isDhcp);
    }

    /**
     * 获取 Wifi配置 是否是DHCP
     * @return true：是，false：不是
     */
    public boolean isWifiConfigDhcp() {
        // Defaults to true when nothing is stored.
        return sp.getBoolean(WIFI_CONFIG_DHCP,true);
    }

    /**
     * 设置 静态IP地址,禁用DHCP时需要配置
     * @param ipAddress 禁用DHCP时IP地址
     */
    public void setWifiConfigIpAddress(String ipAddress) {
        sp.edit().putString(WIFI_CONFIG_IP_ADDRESS,ipAddress);
    }

    /**
     * 获取 静态IP地址,禁用DHCP时需要配置
     * @return 禁用DHCP时IP地址
     */
    public String getWifiConfigIpAddress() {
        return sp.getString(WIFI_CONFIG_IP_ADDRESS,"192.168.1.128");
    }

    /**
     * 设置 网关,禁用DHCP时需要配置
     * @param gateway 禁用DHCP时的网关地址
     */
    public void setWifiConfigGateway(String gateway) {
        sp.edit().putString(WIFI_CONFIG_GATEWAY,gateway);
    }

    /**
     * 获取 网关,禁用DHCP时需要配置
     * @return 禁用DHCP时的网关地址
     */
    public String getWifiConfigGateway() {
        return sp.getString(WIFI_CONFIG_GATEWAY,"192.168.1.1");
    }

    /**
     * 设置 子网前缀长度,禁用DHCP时需要配置
     */
    public void setWifiConfigPrefix(String prefix) {
        sp.edit().putString(WIFI_CONFIG_PREFIX,prefix);
    }

    /**
     * 获取 子网前缀长度,禁用DHCP时需要配置
     * @return 禁用DHCP时的子网前缀长度
     */
    public String getWifiConfigPrefix() {
        return sp.getString(WIFI_CONFIG_PREFIX,"24");
    }

    /**
     * 设置 首选DNS服务器,禁用DHCP时需要配置
     */
    public void setWifiConfigDns1(String dns1) {
        sp.edit().putString(WIFI_CONFIG_DNS_1,dns1);
    }

    /**
     * 获取 首选DNS服务器,禁用DHCP时需要配置
     * @return 禁用DHCP时的首选DNS服务器
     */
    public String getWifiConfigDns1() {
        // Both DNS getters fall back to fixed public resolver addresses when nothing is stored.
        return sp.getString(WIFI_CONFIG_DNS_1,"8.8.8.8");
    }

    /**
     * 设置 备选DNS服务器,禁用DHCP时需要配置
     */
    public void setWifiConfigDns2(String dns2) {
        sp.edit().putString(WIFI_CONFIG_DNS_2,dns2);
    }

    /**
     * 获取 备选DNS服务器,禁用DHCP时需要配置
     * @return 禁用DHCP时的备选DNS服务器
     */
    public String getWifiConfigDns2() {
        return sp.getString(WIFI_CONFIG_DNS_2,"8.8.4.4");
    }
}
