/*
 * Runs every InstallClient call once under Robolectric and prints each result. The setup comes
 * first: it registers the service binder for the app, adds the package that uninstallApk will
 * remove, and writes the APK file that installApk and handleApk are given. Then init() starts the
 * bind, and idling the main looper delivers the connection before any call is made. The run ends
 * by releasing the binding.
 */
package com.braroro.ystframework.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.tv.icntv.SilentInstallService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A caller of InstallClient, run under Robolectric against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class InstallClientExample {

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // This must come before init(), so that the bind intent resolves to a service binder for this
    // application.
    SilentInstallService.register(app);
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.example.tvapp";
    // The package is added to Robolectric's package manager so that the later uninstallApk call
    // has an installed package to remove.
    shadowOf(app.getPackageManager()).installPackage(installed);
    File apk = new File(app.getCacheDir(), "tvapp.apk");
    // The path must name an existing file for installApk and handleApk to report success.
    Files.write(apk.toPath(), new byte[] {'P', 'K'});

    InstallClient client = InstallClient.getInstance(app);
    System.out.println("init() = " + client.init());
    // init() only starts the bind. The connection callback is posted to the main looper, so every
    // call made before this idle would fail.
    shadowOf(Looper.getMainLooper()).idle();

    System.out.println("installApk = " + client.installApk(apk.getPath()));
    System.out.println("uninstallApk = " + client.uninstallApk("com.example.tvapp"));
    System.out.println("handleKeyEvent(HOME) = " + client.handleKeyEvent(KeyEvent.KEYCODE_HOME));
    System.out.println("setSystemProperties = " + client.setSystemProperties("persist.tv.mode", "hotel"));
    System.out.println("getSystemProperties = " + client.getSystemProperties("persist.tv.mode"));
    System.out.println("doReBootOrShutDown(REBOOT) = "
        + client.doReBootOrShutDown(Contants.ACTION_REBOOT_KEYCODE, "update"));
    System.out.println("setSettingSecureValue = " + client.setSettingSecureValue(
        Contants.STR_TABLE_SYSTEM, "screen_brightness", "128", Contants.STR_TYPE_INT));
    System.out.println("getSettingSecureValue = " + client.getSettingSecureValue(
        Contants.STR_TABLE_SYSTEM, "screen_brightness", Contants.STR_TYPE_INT));
    System.out.println("handleApk = " + client.handleApk(apk.getPath(), "com.example.tvapp"));
    // Releases the binding that init() made, leaving the client with no connection.
    client.unbindServiceImpl();
  }
}
