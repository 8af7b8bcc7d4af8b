package util;

import java.io.File;

public class FileUtil {
  public static void deleteRecursively(File file) {
    for (File child : listFiles(file.getPath())) {
      deleteRecursively(child);
    }
    file.delete();
  }

  /** The folder's entries, empty when it has none or is no folder. */
  public static File[] listFiles(String dir) {
    File[] files = new File(dir).listFiles();
    return files == null ? new File[0] : files;
  }
}
