package ZalteTra.util;

import ZalteTra.Key;
import ZalteTra.Parameters;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Writes CSV rows and images into the folder of a {@link Key}.
 */
public class ResultWriter {

  public enum ImgType { PNG, TIF }

  /**
   * @return folder of the key, created if missing; for a classifier the folder of its file
   */
  static Path folder(Key key) throws IOException {
    Path path = Paths.get(Parameters.getPath(key)).toAbsolutePath();
    if (key == Key.CLASSIFIER_NAME)
      path = path.getParent();
    return Files.createDirectories(path);
  }

  private static void append(List<?> row, CellProcessor[] processors, Key key, String fn) {
    try (ICsvListWriter writer = new CsvListWriter(
        new FileWriter(folder(key).resolve(fn).toFile(), true), CsvPreference.STANDARD_PREFERENCE)) {
      if (processors == null)
        writer.write(row);
      else
        writer.write(row, processors);
    } catch (IOException e) {
      IJ.error("Could not write " + fn + ": " + e.getMessage());
    }
  }

  /**
   * Appends the strings as one row to the file fn in the key's folder
   */
  public static void csvHeader(List<String> header, Key key, String fn) {
    append(header, null, key, fn);
  }

  /**
   * Appends one row, through the processors, to the file fn in the key's folder
   */
  public static void csvWrite(CellProcessor[] processors, List<Object> row, Key key, String fn) {
    append(row, processors, key, fn);
  }

  /**
   * Appends one row to the analysis results, {@link RiccordiCSV}
   */
  public static void csvWrite(CellProcessor[] processors, List<Object> row) {
    append(row, processors, Key.OUTPUT_A, RiccordiCSV.getFileName());
  }

  public static void saveImage(ImagePlus img, Key key, String suffix) {
    saveImage(img, key, suffix, ImgType.PNG);
  }

  /**
   * Saves the image as &lt;title&gt;_&lt;suffix&gt;.png or .tif into the key's folder
   */
  public static void saveImage(ImagePlus img, Key key, String suffix, ImgType type) {
    final String name = suffix.isEmpty() ? img.getTitle() : img.getTitle() + "_" + suffix;
    // a copy, as saving renames the image
    final FileSaver saver = new FileSaver(new ImagePlus(name, img.getProcessor()));
    try {
      final Path dir = folder(key);
      if (type == ImgType.TIF)
        saver.saveAsTiff(dir.resolve(name + ".tif").toString());
      else
        saver.saveAsPng(dir.resolve(name + ".png").toString());
    } catch (IOException e) {
      IJ.error("Could not save " + name + ": " + e.getMessage());
    }
  }
}
