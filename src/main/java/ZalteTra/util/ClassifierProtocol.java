package ZalteTra.util;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.ImagePlus;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

/**
 * Writes a protocol/log file of applied classifier.
 *
 */
public class ClassifierProtocol {

  /**
   * Helper to write Strings to file that consists of one line in format: [String1],[String2]
    * @param String1 first String on a line
   * @param String2 second String on a line
   * @param fn filename to be written to
   */
  private static void writeString(String String1, String String2, String fn){
      // Every protocol line goes through ResultWriter with the same Key and file name fn.
      List<String> row = new ArrayList<>();
      row.add(String1);
      row.add(String2);
      ResultWriter.csvHeader(row, Key.CLASSIFIER_NAME, fn);
  }

  /**
   * Helper to write date to file that consists of one line in format: Date:,[date]
   * @param date given Date
   * @param fn filename to be written to
   */
  private static void writeDate(Date date, String fn){
      // Optional passes the "Date:" label through unchanged, and FmtDate renders the Date as
      // day.month.four-digit year.
      CellProcessor[] processor = new CellProcessor[]{new Optional(), new FmtDate("dd.MM.yyyy")};
      List<Object> row = new ArrayList<>();
      row.add("Date:");
      row.add(date);
      ResultWriter.csvWrite(processor, row, Key.CLASSIFIER_NAME, fn);
  }

  /**
   * Helper to write time to file that consists of one line in format: Time:,[hh:mm]
   * @param date given Date (time only will be printed)
   * @param fn filename to be written to
   */
  private static void writeTime(Date date, String fn){
      CellProcessor[] processor = new CellProcessor[]{new Optional(), new FmtDate("HH:mm")};
      List<Object> row = new ArrayList<>();
      row.add("Time:");
      row.add(date);
      ResultWriter.csvWrite(processor, row, Key.CLASSIFIER_NAME, fn);
  }

  /**
   * Writes a classifier protocol into a csv file
   * @param key data processing Key (unused; the classifier path is always taken from CLASSIFIER_NAME)
   * @param img list of processed ImagePlus objects need for their names
   * @param gt plain ground truth image ImagePlus object
   */
  public static void write(Key key, List<ImagePlus> img, ImagePlus gt){
      Path classifier_path = Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME));
      String classifier_name = classifier_path.getFileName().toString();
      // The name has minute resolution, so two protocols for the same classifier written within
      // one minute get the same file name.
      DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
      // One Date is reused for the file name and the Date and Time rows so all three agree.
      Date date = new Date();
      String fn = classifier_name + "_protocol_" + dateFormat.format(date) + ".csv";
      ClassifierProtocol.writeString("ZalteTra version:", StrDefs.VERSION, fn);
      ClassifierProtocol.writeString("Classifier:", classifier_name, fn);
      // The classifier path must contain a directory, since getParent() is null for a bare file
      // name.
      ClassifierProtocol.writeString("Path:", classifier_path.getParent().toString(), fn);
      ClassifierProtocol.writeString("Operator:", Parameters.operator, fn);
      ClassifierProtocol.writeDate(date, fn);
      ClassifierProtocol.writeTime(date, fn);
      ClassifierProtocol.writeString("Image", "GT", fn);
      // add pairs of image title and ground truth slice label
      synchronized (img) {
          Iterator<ImagePlus> it = img.iterator();
          // Labels are paired by position: image i gets the label of gt slice i+1, so gt needs at
          // least as many slices as img has entries.
          String[] GT_array = gt.getStack().getSliceLabels();
          int counter = 0;
          while (it.hasNext()) {
              ImagePlus imp = it.next();
              String label = imp.getTitle();
              ClassifierProtocol.writeString(label, GT_array[counter++], fn);
          }
      }

  }

}
