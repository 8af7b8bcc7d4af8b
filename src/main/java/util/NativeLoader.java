package util;

public class NativeLoader {
  /** Loads lib<name>.so from the library path, which the system lib directory serves. */
  public static void loadLibrary(String name) {
    System.loadLibrary(name);
  }
}
