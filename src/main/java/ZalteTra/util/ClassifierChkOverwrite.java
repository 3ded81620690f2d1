package ZalteTra.util;

import ZalteTra.Parameters;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * Asks before an existing classifier file is overwritten.
 */
public class ClassifierChkOverwrite {

  /**
   * @param file chosen classifier file
   * @return path to use, empty when the user does not want to overwrite the file
   */
  public static String checkFile(File file) {
    if (Parameters.classifierOwriteCheck && file.exists()) {
      int answer = JOptionPane.showConfirmDialog(null,
          "The classifier " + file.getName() + " exists. Overwrite it?",
          "Classifier exists", JOptionPane.YES_NO_OPTION);
      if (answer != JOptionPane.YES_OPTION)
        return "";
      Parameters.classifierConfirmed = true;
    }
    return file.getPath();
  }
}
