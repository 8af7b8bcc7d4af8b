package util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DeviceUtil {
  /** The device's first ABI. */
  public static String getCpuAbi() {
    return Build.SUPPORTED_ABIS[0];
  }

  /** The ABI that the app was installed for, such as armeabi-v7a or arm64-v8a. */
  public static String getAppAbi(Context context) {
    return context.getApplicationInfo().primaryCpuAbi;
  }

  public static String getBitness(Context context) {
    return getAppAbi(context).contains("64") ? "64" : "32";
  }

  /** True when this process's name is the package name. */
  public static boolean isMainProcess(Context context) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
      if (info.pid == Process.myPid()) {
        return context.getPackageName().equals(info.processName);
      }
    }
    return false;
  }

  /** True when the file is an ELF shared object: it starts with 0x7F 'E' 'L' 'F'. */
  public static boolean isValidLibrary(String path) {
    byte[] magic = new byte[4];
    try (InputStream in = new FileInputStream(path)) {
      return in.read(magic) == 4 && magic[0] == 0x7F && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F';
    } catch (IOException e) {
      return false;
    }
  }
}
