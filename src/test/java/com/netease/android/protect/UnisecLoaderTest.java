/*
 * Robolectric tests that write small zip APKs into a temporary folder, point the app's sourceDir
 * and asset path at them, build a UnisecLoader and check its LoadConfig and the files it leaves in
 * the app's private ntp0 folder. setUp makes the app a 32-bit ARM one whose native folder ends in
 * lib/arm, and reads a real ELF library from target/native. One Application is reused across the
 * loads within a test, so files and changed static fields from an earlier load carry into the next
 * one.
 */
package com.netease.android.protect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UnisecLoaderTest {
  /**
   * The tests expect config.version and config.isOversea to be parsed from these two keys.
   */
  private static final String VERSION = "{\"version\":\"1.2.3\",\"isOversea\":true}";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Application app;
  private ApplicationInfo info;
  /**
   * Real ELF bytes, so that any library written from them passes the 0x7F 'E' 'L' 'F' check that
   * the "not elf" entries fail.
   */
  private byte[] so;
  /**
   * The loader's working folder; extracted files and the unzip and oat paths are all checked under
   * it.
   */
  private String absPath;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    info = app.getApplicationInfo();
    info.primaryCpuAbi = "armeabi-v7a";
    info.nativeLibraryDir = "/data/app/pkg/lib/arm";
    so = Files.readAllBytes(Paths.get("target/native/libunisec.so"));
    absPath = app.getDir("ntp0", Context.MODE_PRIVATE).getAbsolutePath();
  }

  /** Writes a zip of name and content pairs, content a String or a byte[]. */
  private File apk(File file, Object... entries) throws Exception {
    file.getParentFile().mkdirs();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      // Entries come in name and content pairs, so an odd count throws at entries[i + 1].
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry((String) entries[i]));
        zip.write(bytes(entries[i + 1]));
      }
    }
    return file;
  }

  private UnisecLoader.LoadConfig load(File apk) throws Exception {
    info.sourceDir = apk.getPath();
    app.getAssets().addAssetPath(apk.getPath());
    // A new loader is built on each call, so a second load in one test rereads the zip and sees
    // whatever files the previous load left behind.
    return new UnisecLoader(app, app, apk.getPath()).getConfig();
  }

  private static void write(File file, Object data) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes(data));
  }

  /**
   * Content is a String, written as UTF-8, or a byte[]; anything else fails the cast.
   */
  private static byte[] bytes(Object data) {
    return data instanceof String ? ((String) data).getBytes(StandardCharsets.UTF_8) : (byte[]) data;
  }

  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(Paths.get(absPath, name)), StandardCharsets.UTF_8);
  }

  @Test
  public void configHoldsAssetsDirsAndFixedValues() throws Exception {
    // unisec_guard holds "g7\nrest", and only its first line becomes config.guard.
    File apk = apk(tmp.newFile("base.apk"), "assets/__version", VERSION, "assets/unisec_guard", "g7\nrest");
    tmp.newFile("split.apk");
    UnisecLoader.LoadConfig config = load(apk);
    assertEquals("1.2.3", config.version);
    assertTrue(config.isOversea);
    assertEquals("g7", config.guard);
    assertEquals(absPath, config.absPath);
    assertEquals(absPath + "/.unzip/", config.unzipDir);
    assertEquals(absPath + "/.unzip/oat/armeabi-v7a", config.optDir);
    assertEquals("armeabi-v7a", config.cpuAbi);
    // This zip has no lib/ entry, so optSoPath stays empty.
    assertEquals("", config.optSoPath);
    assertEquals(1, config.flags);
    assertEquals(5000, config.timeoutMs);
    assertEquals(-1, config.maxRetry);
    assertTrue(config.multiDex);
    assertTrue(config.isMainProcess);
  }

  @Test
  public void dataAssetIsCopiedOnlyWhenChangedAndOnlyInMainProcess() throws Exception {
    File apk = new File(tmp.getRoot(), "base.apk");
    load(apk(apk, "assets/_ntcfg_.data", "one"));
    assertEquals("one", read(".ntp.dex"));
    assertTrue(new File(absPath, ".ntp2.dex").exists());

    // The asset is unchanged, so this edit to .ntp.dex survives the next load: the copy follows
    // changes to the asset, not the file's contents.
    write(new File(absPath, ".ntp.dex"), "kept");
    load(apk);
    assertEquals("kept", read(".ntp.dex"));

    // A changed asset brings a fresh copy and clears files under the oat folder.
    File stale = new File(absPath, ".unzip/oat/armeabi-v7a/stale");
    write(stale, "x");
    load(apk(apk, "assets/_ntcfg_.data", "two"));
    assertEquals("two", read(".ntp.dex"));
    assertFalse(stale.exists());

    // This process's pid listed under a :remote name makes isMainProcess false, and then the
    // changed asset is not copied.
    ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":remote", Process.myPid(), null);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));
    assertFalse(load(apk(apk, "assets/_ntcfg_.data", "three")).isMainProcess);
    assertEquals("two", read(".ntp.dex"));

    // With no _ntcfg_.data in the zip, a deleted .ntp2.dex is not created again.
    new File(absPath, ".ntp2.dex").delete();
    load(apk(apk, "assets/__version", VERSION));
    assertFalse(new File(absPath, ".ntp2.dex").exists());
  }

  @Test
  public void armPathTakesFirstValidCandidate() throws Exception {
    File apk = apk(tmp.newFile("base.apk"), "lib/armeabi-v7a/libunisec2.so", so);
    // The copy under lib/arm beside the APK fails the ELF check, so the library is taken out of
    // the APK into absPath.
    write(new File(tmp.getRoot(), "lib/arm/libunisec2.so"), "not elf");
    assertEquals(absPath + "/libunisec2.so", load(apk).optSoPath);

    // Once a valid copy sits under lib/arm64 beside the APK, its path is used ahead of the APK's
    // copy.
    File arm64 = new File(tmp.getRoot(), "lib/arm64/libunisec2.so");
    write(arm64, so);
    assertEquals(arm64.getPath(), load(apk).optSoPath);
  }

  @Test
  public void x86PathExtractsAndLoadsItsLibraries() throws Exception {
    ShadowBuild.setSupportedAbis(new String[] {"x86_64", "x86"});
    info.primaryCpuAbi = "x86_64";
    // The assets library is extracted under its own name; the non-ELF lib/x86 entry is passed over
    // and libunisec2_x86.so becomes optSoPath.
    File apk = apk(tmp.newFile("base.apk"), "assets/libunisec_x86_64.so", so, "lib/x86/libunisec_x86_64.so", "not elf", "lib/x86/libunisec2_x86.so", so);
    UnisecLoader.LoadConfig config = load(apk);
    assertArrayEquals(so, Files.readAllBytes(Paths.get(absPath, "libunisec_x86_64.so")));
    assertEquals(absPath + "/libunisec2_x86.so", config.optSoPath);
  }

  @Test
  public void unfixPatchApkIsRead() throws Exception {
    // A zip at unfix/base.apk turns the patch on, and its asset is copied in place of the
    // installed APK's.
    apk(new File(app.getDir("unfix", Context.MODE_PRIVATE), "base.apk"), "assets/_ntcfg_.data", "patched");
    load(apk(tmp.newFile("base.apk"), "assets/_ntcfg_.data", "original"));
    assertEquals("patched", read(".ntp.dex"));
  }

  @Test
  public void first64BitAbiIsDroppedForA32BitAppUnlessNativeDirIs64Bit() throws Exception {
    File apk = apk(tmp.newFile("base.apk"), "assets/__version", VERSION);
    // A 32-bit app with a lib/arm native folder on a device listing arm64-v8a first loses that
    // first entry.
    ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a", "armeabi"});
    load(apk);
    assertArrayEquals(new String[] {"armeabi-v7a", "armeabi"}, Build.SUPPORTED_ABIS);

    // Reset because the previous load rewrote the static field.
    ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a", "armeabi"});
    // A native folder ending in arm64 keeps the list unchanged.
    info.nativeLibraryDir = "/data/app/pkg/lib/arm64";
    load(apk);
    assertArrayEquals(new String[] {"arm64-v8a", "armeabi-v7a", "armeabi"}, Build.SUPPORTED_ABIS);
  }

  @Test
  public void versionWithoutIsOverseaIsKeptAndMissingGuardFallsBack() throws Exception {
    // Without isOversea the version still parses, and with no unisec_guard asset guard falls back
    // to g0_error.
    UnisecLoader.LoadConfig config = load(apk(tmp.newFile("base.apk"), "assets/__version", "{\"version\":\"2.0\"}"));
    assertEquals("2.0", config.version);
    assertEquals("g0_error", config.guard);
  }
}
