package ZalteTra.util;

import java.io.File;

/**
 * Path, previous path and file name pattern of one {@link ZalteTra.Key}.
 */
public class DataAccess {

  private String path = "";
  private String oldPath = "";
  private String pattern = "";

  public String getPath() {
    return path;
  }

  public String getOldPath() {
    return oldPath;
  }

  public String getPattern() {
    return pattern;
  }

  /**
   * @return name of the previous folder, the title of the image window read from it
   */
  public String getOldTitle() {
    return new File(oldPath).getName();
  }

  /**
   * Sets the path, keeping the previous one.
   * @param path new path
   */
  public void setPath(String path) {
    this.oldPath = this.path;
    this.path = path;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }
}
