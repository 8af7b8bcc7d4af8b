/*
 * Prepares the native protection runtime for this app and collects its start-up settings into a
 * LoadConfig. The constructor derives working paths under the private "ntp0" directory and may
 * swap in a patched APK path. prepareNative then refreshes the cached data file and directories,
 * loads the "unisec" library, adjusts the reported ABI list and picks the optimized library path.
 * After that, version and guard strings are read from assets. The fields unzipDir, optDir, cpuAbi
 * and optSoPath are shared between these steps, so prepareNative has to run before the config is
 * built.
 */
package com.netease.android.protect;

import util.DeviceUtil;
import util.FileUtil;
import util.Logger;
import util.NativeLoader;
import util.PrefsUtil;
import util.ReflectUtil;
import util.UnfixPatch;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class UnisecLoader {
  private Context context;
  private String unzipDir;
  private String optDir;
  private String optSoPath;
  private String cpuAbi;
  private LoadConfig config;

  /**
   * Throws IOException only from prepareNative. Failures while reading the version or guard assets
   * fall back to placeholder values instead.
   */
  public UnisecLoader(Context ctx, Application app, String apkPath) throws IOException {
    context = ctx;
    String absPath = context.getDir("ntp0", Context.MODE_PRIVATE).getAbsolutePath();
    cpuAbi = DeviceUtil.getAppAbi(context);
    optSoPath = "";
    unzipDir = String.format("%s/.unzip/", absPath);

    // On Android O and later, optDir sits inside unzipDir under oat/<abi>, so deleting unzipDir in
    // refreshOptData also removes it.
    optDir = String.format("%s/.opt", absPath);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      optDir = String.format("%s/.unzip/oat/%s", absPath, this.cpuAbi);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      UnfixPatch unfixPatch = UnfixPatch.getInstance();
      // The patched APK path replaces apkPath before prepareNative runs, so the data asset and the
      // lib/ lookups both use the patched APK.
      if (unfixPatch.isEnabled(app)) {
        apkPath = unfixPatch.getApkPath(app);
        Logger.info("Using unfix patch, apkpath:%s", apkPath);
      }
    }
    // This must come before LoadConfig is built because it fills optSoPath; otherwise the config
    // would receive the initial empty value.
    prepareNative(apkPath, absPath);

    String version;
    boolean isOversea = false;
    // A missing "isOversea" counts as false.
    try {
      String jsonString = readVersion();
      JSONObject json = new JSONObject(jsonString);
      version = json.getString("version");
      isOversea = json.optBoolean("isOversea");
    } catch (Exception ex) {
      // getString runs before optBoolean, so any failure (missing asset, bad JSON or a missing
      // "version" key) leaves isOversea false alongside this fallback version.
      version = "0.0.0";
    }

    String guardVersion;
    try {
      guardVersion = this.readGuardConfig();
    } catch (IOException ex) {
      // Only IOException is caught. An empty asset makes readGuardConfig return null, and that
      // null is passed on as the guard.
      guardVersion = "g0_error";
    }

    boolean multiDex = this.hasMultipleDex(this.context);

    boolean isMainProcess = DeviceUtil.isMainProcess(ctx);
    // The literals 1, 5000 and -1 become flags, timeoutMs and maxRetry.
    config = new LoadConfig(guardVersion, version, isMainProcess, absPath, unzipDir, optDir, optSoPath, cpuAbi, 1, 5000, -1, multiDex, isOversea);
  }

  public LoadConfig getConfig() {
    return this.config;
  }

  /**
   * Returns early, without creating the flag file or directories, when the APK has no data asset.
   * Otherwise the data is recopied when the stored CRC, SDK level or incremental build string
   * differs from the current one. For example, a system update that changes only INCREMENTAL still
   * triggers a recopy.
   */
  protected void refreshOptData(String apkPath, String optDataPath, String optFlagPath) throws IOException {
    ZipFile zipFile = new ZipFile(apkPath);
    ZipEntry dataFile = zipFile.getEntry("assets/_ntcfg_.data");
    if (dataFile == null) {
      zipFile.close();
      return;
    }
    long crc1 = PrefsUtil.getLong(this.context, "crc");
    long crc2 = dataFile.getCrc();
    long sdkIntOld = PrefsUtil.getLong(this.context, "sdk_int");
    long sdkIntNow = Build.VERSION.SDK_INT;
    String systemV = Build.VERSION.RELEASE;
    String incrementalOld = PrefsUtil.getString(this.context, "incremental");
    String incrementalNow = Build.VERSION.INCREMENTAL;

    Logger.info("crc1=%s,crc2=%s,sdkIntOld=%d,sdkIntNow=%d,incrementalOld=%s,incrementalNow=%s systemV=%s", Long.toHexString(crc1), Long.toHexString(crc2), sdkIntOld, sdkIntNow, incrementalOld, incrementalNow, systemV);

    // A missing stored incremental value is never equal to the current one, so that case also
    // forces a recopy.
    if (crc1 != crc2 || sdkIntNow != sdkIntOld || !incrementalNow.equals(incrementalOld)) {
      // only copy on the main process
      if (DeviceUtil.isMainProcess(context)) {
        Logger.info("found crc different, recopy data");
        InputStream in = zipFile.getInputStream(dataFile);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
        FileOutputStream fOut = new FileOutputStream(optDataPath);
        copyStream(bufferedInputStream, fOut);
        fOut.close();
        bufferedInputStream.close();

        // reset opt flag
        PrefsUtil.putBoolean(context, "opt-finish", false);
        PrefsUtil.putLong(context, "crc", crc2);
        PrefsUtil.putLong(context, "sdk_int", sdkIntNow);
        PrefsUtil.putString(context, "incremental", incrementalNow);
        // clean up unzipDir and optDir
        FileUtil.deleteRecursively(new File(unzipDir));
        FileUtil.deleteRecursively(new File(optDir));
      }
    }
    // The flag file and both directories are ensured in every process that gets here, whether or
    // not a copy happened.
    zipFile.close();
    File flagFile = new File(optFlagPath);
    if (!flagFile.exists()) {
      flagFile.createNewFile();
    }

    // make sure the directories exist
    File unzipDirFile = new File(unzipDir);
    unzipDirFile.mkdirs();
    File optDirFile = new File(optDir);
    optDirFile.mkdirs();
  }

  /**
   * Copies in 1 MiB chunks until read returns -1. Neither stream is closed here; the callers close
   * them.
   */
  private void copyStream(InputStream in, FileOutputStream fOut) throws IOException {
    Logger.info("begin copyTo");
    byte[] bytes = new byte[0x100000];
    while (true) {
      int readLen = in.read(bytes);
      if (readLen == -1) {
        break;
      }
      fOut.write(bytes, 0, readLen);
    }
    Logger.info("end copyTo");
  }

  private void prepareNative(String apkPath, String absPath) throws IOException {
    String optDataPath = String.format("%s/.ntp.dex", absPath);
    String optFlag = String.format("%s/.ntp2.dex", absPath);
    refreshOptData(apkPath, optDataPath, optFlag);
    Map<String, String> libPaths = getLibPaths(absPath);
    String soPath = libPaths.get("unisec");
    // The path is null unless getLibPaths extracted an x86 build. In that case the library is
    // loaded by name through NativeLoader instead.
    if (soPath == null) {
      NativeLoader.loadLibrary("unisec");
    } else {
      Logger.info("run on x86 platform, load x86 so!");
      System.load(soPath);
    }
    // Catching Throwable lets an UnsatisfiedLinkError for this optional library pass without
    // aborting start-up.
    try {
      Logger.info("load libandroidmainruns.so start!!");
      System.loadLibrary("androidmainruns");
    } catch (Throwable e) {
      Logger.info("androidmainruns not found!!");
    }

    this.fixSupportedAbis();
    // Candidates are tried in order and the first that exists and passes isValidLibrary wins. On
    // an ARM device the order is <apkDir>/lib/arm, then lib/arm64, then the extracted copy. If
    // none qualifies, optSoPath stays empty.
    List<String> pathList = new ArrayList<>();
    String apkDirPath = new File(apkPath).getParentFile().toString();
    String deviceAbi = DeviceUtil.getCpuAbi();
    if (deviceAbi.contains("arm")) {
      pathList.add(String.format("%s/lib/arm/libunisec2.so", apkDirPath));
      pathList.add(String.format("%s/lib/arm64/libunisec2.so", apkDirPath));
    } else if (deviceAbi.contains("x86")) {
      pathList.add(String.format("%s/lib/x86/libunisec2.so", apkDirPath));
      pathList.add(String.format("%s/lib/x86_64/libunisec2.so", apkDirPath));
    }
    pathList.add(libPaths.get("unisec2"));
    for (String path : pathList) {
      File f = new File(path);
      Logger.info("try path %s", f.toString());
      if (f.exists() && DeviceUtil.isValidLibrary(path)) {
        optSoPath = path;
        break;
      }
    }
    Logger.info("opt so path %s", optSoPath);
  }

  /**
   * Returns true when FileUtil.listFiles reports more than one entry in the directory that holds
   * the base APK.
   */
  private boolean hasMultipleDex(Context context) {
    String sourceDir = context.getApplicationInfo().sourceDir;
    String dexDir = new File(sourceDir).getParent();
    return FileUtil.listFiles(dexDir).length > 1;
  }

  /**
   * Runs only when the first supported ABI is 64-bit, the app ABI is not, and nativeLibraryDir is
   * not that 64-bit ABI's folder. In that case Build.SUPPORTED_ABIS is rewritten by reflection
   * without its first entry. Example: ["arm64-v8a","armeabi-v7a","armeabi"], app ABI
   * "armeabi-v7a", native dir ".../arm" becomes ["armeabi-v7a","armeabi"].
   */
  private void fixSupportedAbis() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // 去掉第一项（64 位）abi，保留其余各项
      String[] abis = Build.SUPPORTED_ABIS;
      String firstAbi = abis[0];
      int j = 0;
      if (firstAbi.contains("64") && !this.cpuAbi.contains("64")) {
        // A native dir named after the 64-bit ABI means the app already runs with those libraries,
        // so the list is kept.
        if (this.isNativeDirMatch(this.context, firstAbi)) {
          return;
        }
        String[] newAbis = new String[abis.length - 1];
        for (String abi : abis) {
          if (!abi.equals(firstAbi)) {
            newAbis[j] = abi;
            ++j;
          }
        }

        ReflectUtil.setStaticField(Build.class.getName(), "SUPPORTED_ABIS", newAbis);
      }
    }
  }

  /**
   * Only the first line of the "unisec_guard" asset is returned; it is null if the asset is empty.
   */
  private String readGuardConfig() throws IOException {
    InputStream is = this.context.getAssets().open("unisec_guard");
    InputStreamReader isr = new InputStreamReader(is);
    BufferedReader reader = new BufferedReader(isr);
    String line = reader.readLine();
    is.close();
    isr.close();
    reader.close();
    return line;
  }

  /**
   * Looks for assets/<soName> first, then lib/<abiType>/<soName>, and returns an empty string if
   * neither entry exists. An IOException is printed, and the destination path is still returned.
   */
  private String extractSo(String absPath, String abiType, String soName) {
    File fileDest = new File(absPath, soName);
    try {
      String sourceDir = this.context.getApplicationInfo().sourceDir;
      ZipFile zipFile = new ZipFile(sourceDir);
      ZipEntry zipEntry = zipFile.getEntry("assets/" + soName);
      if (zipEntry == null) {
        Logger.info("%s not in asset try lib", soName);
        zipEntry = zipFile.getEntry(String.format("lib/%s/%s", abiType, soName));
      }
      if (zipEntry == null) {
        Logger.warn("no suitable so find skip");
        zipFile.close();
        return "";
      }

      // The CRC is stored under the library's file name, so each extracted library tracks its own
      // copy. On a match the existing path is returned without checking that the file is present.
      long crc1 = PrefsUtil.getLong(this.context, soName);
      long crc2 = zipEntry.getCrc();
      if (crc1 == crc2) {
        zipFile.close();
        return fileDest.toString();
      }
      Logger.info("crc so not equal crc1=0x%08x crcEntry=0x%08x", crc1, crc2);
      FileOutputStream fOut = new FileOutputStream(fileDest);
      InputStream in = zipFile.getInputStream(zipEntry);
      BufferedInputStream bu = new BufferedInputStream(in);
      copyStream(bu, fOut);

      fOut.close();
      bu.close();
      zipFile.close();
      // The CRC is recorded only after a full copy, so an interrupted copy is repeated on the next
      // call.
      PrefsUtil.putLong(this.context, soName, crc2);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    Logger.info("after extract so");
    return fileDest.toString();
  }

  private String readVersion() throws IOException {
    InputStream is = this.context.getAssets().open("__version");
    InputStreamReader isr = new InputStreamReader(is);
    BufferedReader reader = new BufferedReader(isr);
    String jsonString = reader.readLine();
    is.close();
    isr.close();
    reader.close();
    return jsonString;
  }

  /**
   * Maps armeabi or armeabi-v7a to "arm", and arm64-v8a, x86 and x86_64 to folder names. Any other
   * ABI leaves an empty name. The result is then compared with the last segment of
   * nativeLibraryDir, so ".../lib/arm64" with "arm64-v8a" gives true.
   */
  private boolean isNativeDirMatch(Context context, String cpuAbi) {
    // 判断native_so so存放的文件夹
    String soAbi = "";
    if (!cpuAbi.equals("armeabi") && !cpuAbi.equals("armeabi-v7a")) {
      if (cpuAbi.equals("arm64-v8a")) {
        soAbi = "arm64";
      } else if (cpuAbi.equals("x86")) {
        soAbi = "x86";
      } else if (cpuAbi.equals("x86_64")) {
        soAbi = "x86_64";
      }
    } else {
      soAbi = "arm";
    }

    String nativePath = context.getApplicationInfo().nativeLibraryDir;
    Logger.info("** find native path :%s", nativePath);
    String[] paths = nativePath.split("/");
    return paths[paths.length - 1].equals(soAbi);
  }

  /**
   * The "unisec2" key is filled on every device, while "unisec" is set only on x86 devices whose
   * native dir is neither x86 nor x86_64.
   */
  private Map<String, String> getLibPaths(String absPath) {
    Map<String, String> libPaths = new HashMap<>();
    String dirName;
    String unisec2SoName;
    String deviceAbi = DeviceUtil.getCpuAbi();
    if (deviceAbi.contains("x86")) {
      dirName = "x86";
      unisec2SoName = "libunisec2_x86.so";

      if (!this.isNativeDirMatch(this.context, dirName) && !this.isNativeDirMatch(this.context, "x86_64")) {
        // A "64" bitness selects the x86_64 file, but the lib/ fallback still looks under the x86
        // folder, because dirName is "x86".
        String unisecSoName = DeviceUtil.getBitness(context).equals("64") ? "libunisec_x86_64.so" : "libunisec_x86.so";
        String libPath = this.extractSo(absPath, dirName, unisecSoName);
        libPaths.put("unisec", libPath);
        Logger.info("running on x86 platform, loading %s", libPath);
      }
    } else {
      unisec2SoName = "libunisec2.so";
      // On non-x86 devices libunisec2.so is taken from assets or lib/armeabi-v7a.
      dirName = "armeabi-v7a";
    }

    String unisec2LibPath = this.extractSo(absPath, dirName, unisec2SoName);
    libPaths.put("unisec2", unisec2LibPath);
    return libPaths;
  }

  /**
   * A plain holder with package-private fields. As a non-static inner class, each instance is tied
   * to the loader that built it.
   */
  public class LoadConfig {
    String guard;
    String version;
    boolean isMainProcess;
    String absPath;
    String unzipDir;
    String optDir;
    String optSoPath;
    String cpuAbi;
    int flags;
    int timeoutMs;
    int maxRetry;
    boolean multiDex;
    boolean isOversea;

    LoadConfig(String guard, String version, boolean isMainProcess, String absPath, String unzipDir, String optDir, String optSoPath, String cpuAbi, int flags, int timeoutMs, int maxRetry, boolean multiDex, boolean isOversea) {
      this.guard = guard;
      this.version = version;
      this.isMainProcess = isMainProcess;
      this.absPath = absPath;
      this.unzipDir = unzipDir;
      this.optDir = optDir;
      this.optSoPath = optSoPath;
      this.cpuAbi = cpuAbi;
      this.flags = flags;
      this.timeoutMs = timeoutMs;
      this.maxRetry = maxRetry;
      this.multiDex = multiDex;
      this.isOversea = isOversea;
    }
  }
}
