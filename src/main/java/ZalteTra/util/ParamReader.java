/*
 * Loads boolean settings from CSV files named zaltetra_params.txt into the static fields of
 * Parameters. The file in the ImageJ root is read first and the file in the key's directory
 * second, so values in the local file override those from the global one. Each row pairs a
 * Parameter name with a Value parsed to Boolean. Rows with a known name set the matching field,
 * and unknown names are only logged.
 */
package ZalteTra.util;

import ZalteTra.Key;
import ZalteTra.Parameters;

import ij.IJ;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.supercsv.cellprocessor.FmtBool;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;

public class ParamReader {

  private static CellProcessor[] readProcessors(){
      CellProcessor[] procs = {
        // Parameter
        new NotNull(),
        // Value
        new ParseBool() };

    return procs;
  }

  private static CellProcessor[] writeProcessors() {
      CellProcessor[] procs = {
              new NotNull(),
              //true write => value should be "y", false write => value should be "n"
              new FmtBool("y", "n")};
      return procs;
  }


  /**
   * Builds one row keyed by the first two header names; for example, header {Parameter, Value}
   * with ("dropBlue", true) gives {Parameter=dropBlue, Value=true}, which the y/n FmtBool
   * processor renders as y.
   */
  private static Map<String, Object> paramBool(String[] header, String descriptor, boolean param){
      Map<String, Object> map = new HashMap<>();
      map.put(header[0], descriptor);
      map.put(header[1], param);
      return map;
  }

  // read
  private static void parseParams(Path path){
    try {
      // With surroundingSpacesNeedQuotes(true), unquoted spaces around a cell are dropped, so a
      // row written as "dropBlue , y" still matches by name.
      try (ICsvMapReader reader = new CsvMapReader(new FileReader(path.toFile()), new CsvPreference.Builder(CsvPreference.EXCEL_PREFERENCE).surroundingSpacesNeedQuotes(true).build()))
      {
        // the header columns are used as the keys to the Map
        final String[] header = reader.getHeader(true);
        final CellProcessor[] processors = readProcessors();
        Map<String, Object> paramMap;
        while ((paramMap = reader.read(header, processors)) != null) {
          // Names are compared exactly and case-sensitively; if a name appears twice, the later
          // row wins.
          if(paramMap.get("Parameter").equals("prenormalized"))
            Parameters.prenormalized = (Boolean) paramMap.get("Value");
          else if(paramMap.get("Parameter").equals("showNormalized"))
            Parameters.showNormalized = (Boolean) paramMap.get("Value");
          else if(paramMap.get("Parameter").equals("dropBlue"))
            Parameters.dropBlue = (Boolean) paramMap.get("Value");
          else if(paramMap.get("Parameter").equals("saveProbabs")) {
            Parameters.saveProbabs = (Boolean) paramMap.get("Value");
            IJ.log("saveProbabs: " + Parameters.saveProbabs);
          }
          else if(paramMap.get("Parameter").equals("resizeBeforeNormalization"))
              Parameters.resizeBeforeNormalization = (Boolean) paramMap.get("Value");
          else if(paramMap.get("Parameter").equals("saveNormalized"))
              Parameters.saveNormalized = (Boolean) paramMap.get("Value");
          else IJ.log("Parameter " + paramMap.get("Parameter") + " not recognized");
        }

        // These are the values after the whole file is read; saveProbabs is logged only inside its
        // own branch.
        IJ.log("prenormalized: "+Parameters.prenormalized);
        IJ.log("showNormalized: "+Parameters.showNormalized);
          IJ.log("dropBlue: "+Parameters.dropBlue);
        IJ.log("resizeBeforeNormalization: "+Parameters.resizeBeforeNormalization);
        IJ.log("saveNormalized: "+Parameters.saveNormalized);
      }
    }
    catch(IOException ioe){
      // The same message is shown whether the global or the local file failed, and fields set by
      // rows read before the error keep their new values.
      IJ.error("Error reading Fiji.app/zaltetra_params.txt");
    }
  }

  public static void readParams(Key key){

    // read from root
    String ij_path = IJ.getDirectory("imagej");
    IJ.log(ij_path);
    Path global = Paths.get(ij_path, "zaltetra_params.txt");
    if (Files.exists(global, LinkOption.NOFOLLOW_LINKS)){
      IJ.log("global zaltetra_params.txt found");
      parseParams(global);
    }

    // read from key directory (the most specific)
    Path local = Paths.get(Parameters.getPath(key), "zaltetra_params.txt");
    if (Files.exists(local, LinkOption.NOFOLLOW_LINKS)){
      IJ.log(local + ":");
      IJ.log("local zaltetra_params.txt found");
      parseParams(local);
    }
  }

}
