package com.tv.icntv.aidl;

interface ISilentInstall {
    boolean installApk(String path);
    boolean uninstallApk(String packageName);
    boolean handleKeyEvent(int keyCode);
    boolean setSystemProperties(String key, String value);
    String getSystemProperties(String key);
    boolean doReBootOrShutDown(int key, String reason);
    boolean setSettingSecureValue(String tableType, String key, String value, String type);
    String getSettingSecureValue(String tableType, String key, String type);
    boolean handleApk(String path, String packageName);
}
