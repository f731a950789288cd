/*
 * Stand-in for the TV box's silent-install service (package com.tv.icntv, a privileged system app
 * that is not rebuilt here). It answers InstallClient's calls from their input and from the Android
 * state that Robolectric keeps, and register() does Android's part of binding it.
 */
package com.tv.icntv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.braroro.ystframework.client.Contants;
import com.tv.icntv.aidl.ISilentInstall;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * The binder answers each call only from its arguments and the emulated Android state, never from
 * a real device: installApk only checks that the path is an existing file, and uninstallApk drops
 * a known package from the emulated package manager. handleKeyEvent only range-checks the code,
 * and reboot or shutdown only sends a broadcast. Properties and settings read and write the
 * emulated stores, and a bad table, type or number gives false or null.
 */
public class SilentInstallService extends Service {

  /** Hands the stand-in's binder to the intent that InstallClient binds, for this application. */
  public static void register(Application app) {
    Intent intent = new Intent("com.ysten.action.silent_installex").setPackage("com.tv.icntv");
    IBinder binder = Robolectric.setupService(SilentInstallService.class).onBind(intent);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, new ComponentName("com.tv.icntv", SilentInstallService.class.getName()), binder);
  }

  private final ISilentInstall.Stub mBinder = new ISilentInstall.Stub() {

    public boolean installApk(String path) {
      return path != null && new File(path).isFile();
    }

    public boolean uninstallApk(String packageName) {
      PackageManager pm = getPackageManager();
      try {
        pm.getPackageInfo(packageName, 0);
      } catch (PackageManager.NameNotFoundException e) {
        return false;
      }
      shadowOf(pm).deletePackage(packageName);
      return true;
    }

    public boolean handleKeyEvent(int keyCode) {
      return keyCode > KeyEvent.KEYCODE_UNKNOWN && keyCode <= KeyEvent.getMaxKeyCode();
    }

    public boolean setSystemProperties(String key, String value) {
      SystemProperties.set(key, value);
      return true;
    }

    public String getSystemProperties(String key) {
      return SystemProperties.get(key);
    }

    public boolean doReBootOrShutDown(int key, String reason) {
      String action;
      if (key == Contants.ACTION_REBOOT_KEYCODE) {
        action = Contants.ACTION_REBOOT;
      } else if (key == Contants.ACTION_SHUTDOWN_KEYCODE) {
        action = Contants.ACTION_REQUEST_SHUTDOWN;
      } else {
        return false;
      }
      sendBroadcast(new Intent(action).putExtra(Intent.EXTRA_REASON, reason));
      return true;
    }

    public boolean setSettingSecureValue(String tableType, String key, String value, String type) {
      ContentResolver cr = getContentResolver();
      boolean system = Contants.STR_TABLE_SYSTEM.equals(tableType);
      if (!system && !Contants.STR_TABLE_SECURE.equals(tableType)) {
        return false;
      }
      try {
        switch (type) {
          case Contants.STR_TYPE_INT:
            int i = Integer.parseInt(value);
            return system ? Settings.System.putInt(cr, key, i) : Settings.Secure.putInt(cr, key, i);
          case Contants.STR_TYPE_STRING:
            return system ? Settings.System.putString(cr, key, value)
                : Settings.Secure.putString(cr, key, value);
          case Contants.STR_TYPE_FLOAT:
            float f = Float.parseFloat(value);
            return system ? Settings.System.putFloat(cr, key, f) : Settings.Secure.putFloat(cr, key, f);
          case Contants.STR_TYPE_LONG:
            long l = Long.parseLong(value);
            return system ? Settings.System.putLong(cr, key, l) : Settings.Secure.putLong(cr, key, l);
          default:
            return false;
        }
      } catch (NumberFormatException | NullPointerException e) {
        return false;
      }
    }

    public String getSettingSecureValue(String tableType, String key, String type) {
      ContentResolver cr = getContentResolver();
      boolean system = Contants.STR_TABLE_SYSTEM.equals(tableType);
      if (!system && !Contants.STR_TABLE_SECURE.equals(tableType)) {
        return null;
      }
      try {
        switch (type) {
          case Contants.STR_TYPE_INT:
            return String.valueOf(system ? Settings.System.getInt(cr, key) : Settings.Secure.getInt(cr, key));
          case Contants.STR_TYPE_STRING:
            return system ? Settings.System.getString(cr, key) : Settings.Secure.getString(cr, key);
          case Contants.STR_TYPE_FLOAT:
            return String.valueOf(system ? Settings.System.getFloat(cr, key) : Settings.Secure.getFloat(cr, key));
          case Contants.STR_TYPE_LONG:
            return String.valueOf(system ? Settings.System.getLong(cr, key) : Settings.Secure.getLong(cr, key));
          default:
            return null;
        }
      } catch (Settings.SettingNotFoundException | NullPointerException e) {
        return null;
      }
    }

    public boolean handleApk(String path, String packageName) {
      return installApk(path) && !TextUtils.isEmpty(packageName);
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }
}
