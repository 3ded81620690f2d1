/*
 * Checks that ParamReader reads a parameter file from the evaluation input folder. Known names set
 * the static switches by y or n, and an unknown name is only reported on standard output.
 */
package ZalteTra.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.TestImages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class ParamReaderTest {

	/**
	 * Puts back the switches the test changes, since Parameters are static and would otherwise
	 * leak into other tests.
	 */
	@After
	public void defaults() {
		Parameters.dropBlue = false;
		Parameters.saveNormalized = false;
		Parameters.resizeBeforeNormalization = true;
	}

	@Test
	public void inputFolderFileSetsSwitchesAndLogsUnknownNames() throws Exception {
		File dir = TestImages.folder();
		Files.write(new File(dir, "zaltetra_params.txt").toPath(), Arrays.asList("Parameter,Value",
				"dropBlue,y", "noSuchParameter,y", "saveNormalized,y", "resizeBeforeNormalization,n"));
		Parameters.setPath(Key.IN_EVAL, dir.getPath());
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures System.out so the log can be searched; the finally block restores it even if
		// reading the parameters throws.
		System.setOut(new PrintStream(log, true));
		try {
			ParamReader.readParams(Key.IN_EVAL);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(Parameters.dropBlue);
		assertTrue(Parameters.saveNormalized);
		assertFalse(Parameters.resizeBeforeNormalization);
		assertTrue(log.toString().contains("Parameter noSuchParameter not recognized"));
	}
}
