package util;

import android.app.Application;
import android.content.Context;

import java.io.File;

/** A patched APK installed as unfix/base.apk in the app's private storage, lib/<abi>/ beside it. */
public class UnfixPatch {
  private static final UnfixPatch INSTANCE = new UnfixPatch();

  public static UnfixPatch getInstance() {
    return INSTANCE;
  }

  public boolean isEnabled(Application app) {
    return new File(getApkPath(app)).exists();
  }

  public String getApkPath(Application app) {
    return new File(app.getDir("unfix", Context.MODE_PRIVATE), "base.apk").getPath();
  }
}
