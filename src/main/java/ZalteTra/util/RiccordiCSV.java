package ZalteTra.util;

import ZalteTra.IsletParameters;
import ZalteTra.Key;
import ZalteTra.Parameters;

import ij.IJ;
import ij.measure.ResultsTable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.supercsv.cellprocessor.FmtNumber;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

/**
 * The analysis results in the output folder, named after the input folder:
 * per image its validity, islet count, IEQ and islet count per diameter class.
 */
public class RiccordiCSV {

  static String getFileName() {
    return Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName() + ".csv";
  }

  /**
   * (Re)creates the file with its header
   */
  public static void csvWriteHeader() {
    try {
      Files.deleteIfExists(ResultWriter.folder(Key.OUTPUT_A).resolve(getFileName()));
    } catch (IOException e) {
      IJ.error("Could not rewrite " + getFileName() + ": " + e.getMessage());
    }
    List<String> header = new ArrayList<>(Arrays.asList("Image", "Valid", "Islets", "IEQ"));
    for (String diamClass : IsletParameters.DIAM_CLASSES)
      header.add(diamClass + " \u00B5m");
    ResultWriter.csvHeader(header, Key.OUTPUT_A, getFileName());
  }

  /**
   * Appends the image just evaluated
   */
  public static void saveDescriptors(String label, IsletParameters params) {
    ResultsTable rt = params.getOutputRT();
    rt.setLabel(label, rt.size() - 1);
    ResultWriter.csvWrite(csvCellProcessors(), csvData(label, rt, params.hDiam, true));
  }

  /**
   * Appends a row per image with its validity
   * @param labels image titles
   * @param rt table of the images' islet counts and IEQ, rows labelled with the titles
   * @param histograms histograms of the images, null for an image without islets
   * @param valid validity of the images
   */
  public static void saveDescriptors(String[] labels, ResultsTable rt, List<int[]> histograms, List<Boolean> valid) {
    for (int i = 0; i < valid.size(); i++)
      ResultWriter.csvWrite(csvCellProcessors(),
          csvData(labels[i], rt, i < histograms.size() ? histograms.get(i) : null, valid.get(i)));
  }

  public static CellProcessor[] csvCellProcessors() {
    CellProcessor[] processors = new CellProcessor[4 + IsletParameters.DIAM_CLASSES.length];
    for (int i = 0; i < processors.length; i++)
      processors[i] = new Optional();
    processors[3] = new Optional(new FmtNumber("0.###"));
    return processors;
  }

  /**
   * One row of the file; null data give empty cells
   * @param label image title
   * @param rt table with a row labelled with the title: islet count and IEQ
   * @param hist islet counts per diameter class
   * @param valid the image counts in the results
   */
  public static List<Object> csvData(String label, ResultsTable rt, int[] hist, boolean valid) {
    List<Object> row = new ArrayList<>();
    row.add(label);
    row.add(valid);
    int r = -1;
    for (int i = 0; rt != null && i < rt.size(); i++)
      if (label.equals(rt.getLabel(i)))
        r = i;
    row.add(r < 0 ? null : (int) rt.getValue("Islets", r));
    row.add(r < 0 ? null : rt.getValue("IEQ", r));
    for (int k = 0; k < IsletParameters.DIAM_CLASSES.length; k++)
      row.add(hist == null ? null : hist[k]);
    return row;
  }
}
