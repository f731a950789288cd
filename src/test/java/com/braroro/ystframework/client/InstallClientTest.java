/*
 * Tests InstallClient against the registered service binder. Each test resets the shared client,
 * registers the binder and writes an APK file; connect() then binds and idles the main looper so
 * the binder arrives. The success tests check one call each and read back what they set. The
 * failure tests cover a bind that is refused, a call made before the connection exists, and a
 * binder that throws RemoteException. In each failure case the call returns false or null and
 * starts a new bind, which a later looper idle completes.
 */
package com.braroro.ystframework.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.tv.icntv.SilentInstallService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallClientTest {

  /**
   * This must match the action that register() and InstallClient bind with. The tests use it to
   * make the bind fail or to route it to another binder.
   */
  private static final String ACTION = "com.ysten.action.silent_installex";

  private Application app;
  private InstallClient client;
  private String apk;

  @Before
  public void setUp() throws Exception {
    // The singleton outlives the Application that each Robolectric test makes anew.
    java.lang.reflect.Field shared = InstallClient.class.getDeclaredField("mInstallClient");
    shared.setAccessible(true);
    // Clearing the field makes getInstance below build a new client for this test's app. Otherwise
    // the client would keep an earlier test's context and binder.
    shared.set(null, null);
    app = RuntimeEnvironment.getApplication();
    // Registration is per Application, and Robolectric makes a new one for each test, so it is
    // repeated here.
    SilentInstallService.register(app);
    client = InstallClient.getInstance(app);
    File file = new File(app.getCacheDir(), "app.apk");
    Files.write(file.toPath(), new byte[] {'P', 'K'});
    apk = file.getPath();
  }

  /**
   * init() returns true once the bind request is accepted. The idle then delivers the connection,
   * so calls after connect() reach the binder.
   */
  private void connect() {
    assertTrue(client.init());
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void getInstanceSharesOneClientAndRefusesNullContext() {
    // Once the client exists, another context gives back the same object. A null context gives
    // null instead of a client.
    assertSame(client, InstallClient.getInstance(new ContextWrapper(app)));
    assertNull(InstallClient.getInstance(null));
  }

  @Test
  public void initBindsAndUnbindServiceImplUnbinds() {
    connect();
    // After init() there is exactly one bound connection. After unbinding, that connection moves
    // to the unbound list.
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    client.unbindServiceImpl();
    assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    // As on a device, a connection that is no longer bound can't be unbound.
    shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
    client.unbindServiceImpl();
    // The second unbind throws inside the client but does not escape it. With no binder, this call
    // fails and starts a fresh bind, which the next idle completes, so the call after it succeeds.
    assertFalse(client.installApk(apk));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(client.installApk(apk));
  }

  @Test
  public void installApk() {
    connect();
    assertTrue(client.installApk(apk));
  }

  @Test
  public void uninstallApk() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.example.tvapp";
    shadowOf(app.getPackageManager()).installPackage(info);
    connect();
    assertTrue(client.uninstallApk("com.example.tvapp"));
    // The first call deleted the package, so the second finds nothing to remove and returns false.
    assertFalse(client.uninstallApk("com.example.tvapp"));
  }

  @Test
  public void handleKeyEvent() {
    connect();
    assertTrue(client.handleKeyEvent(KeyEvent.KEYCODE_HOME));
  }

  @Test
  public void systemPropertyReadsBack() {
    connect();
    assertTrue(client.setSystemProperties("persist.tv.mode", "hotel"));
    assertEquals("hotel", client.getSystemProperties("persist.tv.mode"));
  }

  @Test
  public void rebootBroadcastsWithReason() {
    connect();
    assertTrue(client.doReBootOrShutDown(Contants.ACTION_REBOOT_KEYCODE, "update"));
    // This reboot is the only broadcast in the test, so index 0 is its intent. The reason travels
    // as EXTRA_REASON.
    Intent sent = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals(Contants.ACTION_REBOOT, sent.getAction());
    assertEquals("update", sent.getStringExtra(Intent.EXTRA_REASON));
  }

  @Test
  public void secureSettingReadsBack() {
    connect();
    assertTrue(client.setSettingSecureValue(
        Contants.STR_TABLE_SECURE, "tv_volume", "7", Contants.STR_TYPE_INT));
    assertEquals("7",
        client.getSettingSecureValue(Contants.STR_TABLE_SECURE, "tv_volume", Contants.STR_TYPE_INT));
  }

  @Test
  public void handleApk() {
    connect();
    assertTrue(client.handleApk(apk, "com.example.tvapp"));
  }

  @Test
  public void initFailsWhenTheServiceCannotBeBound() {
    // Marking the action unbindable makes bindService refuse it, so init() reports false.
    shadowOf(app).declareActionUnbindable(ACTION);
    assertFalse(client.init());
  }

  @Test
  public void callBeforeConnectionFailsAndStartsABind() {
    // Without connect() the client has no binder. Both calls fail, one as false and one as null,
    // but they start a bind, so after the idle the same install succeeds.
    assertFalse(client.installApk(apk));
    assertNull(client.getSystemProperties("persist.tv.mode"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(client.installApk(apk));
  }

  @Test
  public void remoteExceptionDropsTheBinderAndTheNextCallBindsAgain() {
    // Every transaction on this binder throws, so each client call made through it hits a
    // RemoteException.
    Binder broken = new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
          throws RemoteException {
        throw new RemoteException("service died");
      }
    };
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(ACTION).setPackage("com.tv.icntv"),
        new ComponentName("com.tv.icntv", "Broken"), broken);
    connect();
    // The RemoteException makes the call return false and the client drops the broken binder.
    assertFalse(client.installApk(apk));
    // Re-registering maps the action back to the working binder.
    SilentInstallService.register(app);
    // This call still fails because the new bind's connection has not been delivered yet. It is
    // delivered only when the looper idles on the next line.
    assertFalse(client.installApk(apk));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(client.installApk(apk));
  }
}
