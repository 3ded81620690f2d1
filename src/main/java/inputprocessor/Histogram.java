package inputprocessor;

import ZalteTra.IsletParameters;
import ZalteTra.Parameters;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JPanel;

import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.XChartPanel;

/**
 * Bar charts of islet counts per diameter class.
 */
public class Histogram {
    // titles of the images left out of the summary
    private static final Set<String> invalid = new TreeSet<>();

    private final int nSlices;
    private final double thrDiam;

    /**
     * @param nSlices number of analysed images
     * @param thrDiam smallest islet diameter, µm
     */
    public Histogram(int nSlices, double thrDiam) {
        this.nSlices = nSlices;
        this.thrDiam = thrDiam;
    }

    public Histogram() {
        this(0, Parameters.thrDiam);
    }

    public CategoryChart getHistogram(int[] hist, String title) {
        CategoryChart chart = new CategoryChartBuilder().width(600).height(400).title(title)
                .xAxisTitle("Diameter (\u00B5m), islets > " + thrDiam + " \u00B5m")
                .yAxisTitle("Islets").build();
        chart.getStyler().setLegendVisible(false);
        List<Integer> counts = IntStream.of(hist).boxed().collect(Collectors.toList());
        chart.addSeries("Islets", Arrays.asList(IsletParameters.DIAM_CLASSES), counts);
        return chart;
    }

    /**
     * @return the chart of the last evaluated image's histogram
     */
    public BufferedImage getHistogramBuffered(IsletParameters params, String title, String yLabel) {
        CategoryChart chart = getHistogram(params.hDiam, title);
        chart.setYAxisTitle(yLabel);
        return BitmapEncoder.getBufferedImage(chart);
    }

    /**
     * @param hist sum of the valid images' histograms
     * @return the summary chart
     */
    public JPanel getHistogramPanel(IsletParameters params, int[] hist) {
        String title = "Islet diameters of " + (nSlices - invalid.size()) + " of " + nSlices + " images";
        if (!invalid.isEmpty()) {
            title += " (left out: " + String.join(", ", invalid) + ")";
        }
        return new XChartPanel<>(getHistogram(hist, title));
    }

    public static void setValid(String label) {
        invalid.remove(label);
    }

    public static void setInvalid(String label) {
        invalid.add(label);
    }
}
