/*
 * Wraps a remote ISilentInstall service, found by an explicit action and package, in one
 * process-wide instance that holds a Context and a cached binder proxy. init asks Android to bind,
 * and the proxy arrives later in the connection callback. Each public call first checks the proxy;
 * if it is missing, the call starts a new bind and returns false or null this time. Remote calls
 * are synchronized on the instance, and a RemoteException discards the proxy so that the next call
 * binds again. unbindServiceImpl releases the binding.
 */
package com.braroro.ystframework.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.tv.icntv.aidl.ISilentInstall;

/**
 * 静默安装API实现
 */
public class InstallClient {

  /**
   * Created lazily under the class lock in getInstance and kept for the life of the process.
   */
  private static InstallClient mInstallClient = null;
  private Context mContext = null;
  /**
   * Volatile because the connection callback writes it on the main thread while synchronized
   * methods read it from callers' threads; null means not connected or discarded after an error.
   */
  private volatile ISilentInstall mSilentInstallService = null;
  private static final String TAG = "InstallClient";

  /**
   * Cleared when a bind starts and set once the callback reports a connect or a disconnect.
   */
  private boolean isBindEnd=false;
  

  /**
   * 获取InstallClient单例
   * @param context， 外部传入的Context，不能为NULL 
   * @return，InstallClient单例
   */
  public static synchronized InstallClient getInstance(Context context) {
    // A null context yields null rather than an instance, so callers must check the result.
    if (context == null) {
      Log.e(TAG, "getInstance context is NULL!");
      return null;
    }
      
    // Only the first call with a non-null context constructs the instance; contexts passed later
    // are ignored and the first one is kept.
    if (mInstallClient == null) {
      mInstallClient = new InstallClient(context);
    }
    return mInstallClient;
  }

  /**
   * 构造函数，开放给getInstance用
   * @param context，外部传入的Context，不能为NULL 
   *
   */
  private InstallClient(Context context) {
    mContext = context;
  }

  /**
   * 绑定静默安装服务 
   * @return TRUE表示绑定成功；FALSE表示绑定失败 
   */
  private boolean bindService() {

    boolean ret;
    if (mContext == null) {

      Log.d(TAG, "Not found context.");
      return false;

    }
    isBindEnd = false;
    // The action alone could match several apps; setPackage limits resolution to that one
    // package's service.
    final Intent intent = new Intent("com.ysten.action.silent_installex");
    intent.setPackage("com.tv.icntv");
    Log.d(TAG, "bindService: startTime ");
    // True only means Android accepted the request, and BIND_AUTO_CREATE starts the service if it
    // is not running; the proxy is still null until onServiceConnected runs.
    ret = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    Log.d(TAG, "bindService: endTime ");
    Log.d(TAG, "bindService: ret " + ret);

    return ret;
  }

  /**
   * 解绑定静默安装服务 
   */
  private void unbindService() {

    if (mContext == null) {

      Log.d(TAG, "Not found context.");
      return;
    }

    // Android does not call onServiceDisconnected after an explicit unbind, so the proxy is dropped
    // here and the next call binds again. Unbinding when no binding exists throws
    // IllegalArgumentException, which is ignored.
    try {
      mContext.unbindService(mServiceConn);
    } catch (IllegalArgumentException e) {
      Log.d(TAG, "unbindService: not bound");
    }
    mSilentInstallService = null;
  }

  private ServiceConnection mServiceConn = new ServiceConnection() {

    // Android calls this when the service's process goes away; clearing the proxy makes the next
    // public call start a fresh bind.
    public void onServiceDisconnected(ComponentName name) {
      Log.d(TAG, "onServiceDisconnected");
      mSilentInstallService = null;
      isBindEnd = true;
    }


    public void onServiceConnected(ComponentName name, IBinder service) {

      Log.d(TAG, "onServiceConnected");
      // asInterface turns the raw binder into the typed interface, returning a local object if the
      // service runs in this process.
      mSilentInstallService = ISilentInstall.Stub.asInterface(service);
      isBindEnd = true;
      Log.d(TAG, "onServiceConnected");
    }
  };


  private void throwIfOnMainThread() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("InstallClient must NOT be invoked from the main thread.");
    }
      
  }

 /**
   * 初始化静默安装
   * @return ture表示初始化成功；false表示初始化失败 
   */
  public synchronized boolean init() {
    // Success means only that the bind request was accepted; calls made before the connection
    // callback arrives still return false or null.
    return this.bindService();
  }

  /**
   * 解绑定静默安装服务
   */
  public synchronized void unbindServiceImpl(){

    this.unbindService();

  }

  //判断静默安装服务是否存活，未存活时重新绑定
  private boolean checkBindService() {

    // When a bind had to be started, the method returns false; binding finishes asynchronously, so
    // the caller's null check right after still fails, and only a later call can use the new
    // proxy.
    if (mSilentInstallService ==null) {
      this.bindService();
      return false;
    }
    return true;
    
  }
  


  /**
   * 用静默安装的方式安装APK
   * @param path，待安装的APK文件路径 
   * @return ture表示安装命令发送成功；false表示安装命令发送失败 
   */
  public synchronized boolean installApk(String path) {

    Log.d(TAG, "installApk: path " + path);
    // The returned flag is ignored; the null check below decides whether the call proceeds.
    checkBindService();
    if (mSilentInstallService == null) {
      Log.e(TAG, "installApk: mSilentInstallService is NULL!");
      return false;
    }

    boolean ret = false;
    try {
      // The result is whatever the service reports for sending the install command, not proof that
      // installation finished.
      ret = mSilentInstallService.installApk(path);
    } catch (RemoteException e) {
      e.printStackTrace();
      // Discarding the proxy makes checkBindService rebind on the next call; this call returns
      // false.
      mSilentInstallService = null;
    }

    return ret;
  }

  /**
   * 用静默卸载的方式卸载APK
   * @param packageName，待卸载的APK包名 
   * @return ture表示卸载命令发送成功；false表示卸载命令发送失败 
   */
  public synchronized boolean uninstallApk(String packageName) {

    Log.d(TAG, "uninstallApk: packageName " + packageName);
    checkBindService();
    if (mSilentInstallService == null) {
      Log.e(TAG, "uninstallApk: mSilentInstallService is NULL!");
      return false;
    }

    boolean ret = false;
    try {
      // The package name is forwarded unchanged; any failure inside the service is reported only
      // through the returned flag.
      ret = mSilentInstallService.uninstallApk(packageName);
    } catch (RemoteException e) {
      e.printStackTrace();
      mSilentInstallService = null;
    }
    return ret;
  }

  /**
   * 通过静默安装服务发送按键事件
   * @param keyCode，发送的按键 
   * @return ture表示发送命令成功;false表示发送失败
   */
  public synchronized boolean handleKeyEvent(int keyCode) {

    Log.d(TAG, "handleKeyEvent: keyCode " + keyCode);
    checkBindService();
    if (mSilentInstallService == null) {
      Log.e(TAG, "handleKeyEvent: mSilentInstallService is NULL!");
      return false;
    }

    boolean ret = false;
    try {
      // The key code goes to the service as a plain int, so the service decides how to inject it.
      ret = mSilentInstallService.handleKeyEvent(keyCode);
    } catch (RemoteException e) {
      e.printStackTrace();
      mSilentInstallService = null;
    }
    return ret;
  }

  /**
   * 调用setSystemProperties对System properties进行写操作
   * @return true表示成功，false表示失败
   */
  public synchronized boolean setSystemProperties(String key,String value) {
    Log.d(TAG, "setSystemProperties: key " + key + ", value " + value);
    checkBindService();
    if (mSilentInstallService == null) {
      Log.e(TAG, "setSystemProperties: mSilentInstallService is NULL!");
      return false;
    }

    boolean ret = false;
    try {
      // Key and value are passed through unchanged in a single remote call.
      ret = mSilentInstallService.setSystemProperties(key,value);
    } catch (RemoteException e) {
      e.printStackTrace();
      mSilentInstallService = null;
    }

    return ret;
  }

  /**
   * 调用system properties进行读操作
   * @return操作System properties的返回key对应的值
   */
  public synchronized String getSystemProperties(String key) {

    Log.d(TAG, "getSystemProperties: key "+ key);
    checkBindService();
    if (mSilentInstallService == null) {
      Log.e(TAG, "getSystemProperties: mSilentInstallService is NULL!");
      // Null here means not connected, but the service may also return null itself, so the two
      // cases cannot be told apart.
      return null;
    }

    String value = null;
    try {
      value = mSilentInstallService.getSystemProperties(key);
    } catch (RemoteException e) {
      e.printStackTrace();
      mSilentInstallService = null;
    }

    return value;
  }

  /**
   * do关机或重启 操作
   * @return ture表示操作成功;false表示操作失败
   */
  public synchronized boolean doReBootOrShutDown(int key, String reason) {
    Log.d(TAG, "handleKeyEvent: key " + key);
    checkBindService();
    if (mSilentInstallService == null) {
      Log.e(TAG, "handleKeyEvent: mSilentInstallService is NULL!");
      return false;
    }
    boolean ret = false;
    try {
      // key is forwarded as is; Contants defines the two codes named for shutdown and reboot, and
      // reason is passed through unchanged.
      ret = mSilentInstallService.doReBootOrShutDown(key, reason);
    } catch (RemoteException e) {
      e.printStackTrace();
      mSilentInstallService = null;
    }
    return ret;
  }

  /**
   * 设置系统system 或 secure 表数据
   * @return 服务返回的设置结果
   */
  public synchronized boolean setSettingSecureValue(String tableType, String key, String value, String type) {
    Log.d(TAG, "setSettingSecureValue: key " + key + ", value " + value + ",type "+type);
    checkBindService();
    if (mSilentInstallService == null) {
      Log.e(TAG, "setSettingSecureValue: mSilentInstallService is NULL!");
      return false;
    }

    boolean ret = false;
    try {
      // tableType and type are plain strings; Contants holds the table names System and Secure and
      // the type names int, String, float and long.
      ret = mSilentInstallService.setSettingSecureValue(tableType, key, value, type);
    } catch (RemoteException e) {
      e.printStackTrace();
      mSilentInstallService = null;
    }
    return ret;
  }


  /**
   * 获取系统system 或 secure 表数据
   * @return 对应的数据
   */
  public synchronized String getSettingSecureValue(String tableType, String key, String type) {
    Log.d(TAG, "getSettingSecureValue: key "+ key);
    checkBindService();
    if (mSilentInstallService == null) {
      Log.e(TAG, "getSettingSecureValue: mSilentInstallService is NULL!");
      return null;
    }
    String value = null;
    try {
      // As with getSystemProperties, a null result can mean not connected, a remote error or a
      // null reply from the service.
      value = mSilentInstallService.getSettingSecureValue(tableType, key, type);
    } catch (RemoteException e) {
      e.printStackTrace();
      mSilentInstallService = null;
    }
    return value;
  }

  /**
   * 通过静默安装服务处理APK
   * @return ture表示命令发送成功；false表示命令发送失败 
   */
  public synchronized boolean handleApk(String path, String packageName) {
    Log.d(TAG, "installApk: path " + path);
    checkBindService();
    if (mSilentInstallService == null) {
        Log.e(TAG, "installApk: mSilentInstallService is NULL!");
        return false;
    }
    boolean ret = false;
    try {
        // Both the file path and the package name go to the service in one call, which returns a
        // single success flag.
        ret = mSilentInstallService.handleApk(path, packageName);
    } catch (RemoteException e) {
        e.printStackTrace();
        mSilentInstallService = null;
    }
    return ret;
  }

}
