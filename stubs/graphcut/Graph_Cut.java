/*
 * STAND-IN for Fiji's Graph Cut plugin (graphcut.Graph_Cut), which no registry here serves.
 * It holds only the member that ZalteTra calls: a two-label min-cut of a one-channel image,
 * computed with jgrapht's max-flow/min-cut (Boykov-Kolmogorov).
 */
package graphcut;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.alg.flow.BoykovKolmogorovMFImpl;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;

/**
 * Graph cut segmentation of one channel into a high-value and a low-value side.
 *
 * @param <T> pixel type of the plugin's ImgLib2 interface
 */
public class Graph_Cut<T> {

    /**
     * @param img one channel, values in [0, 1]
     * @param edge edge image; the stand-in takes none (ZalteTra passes null)
     * @param dataWeight weight of the data term: the distance of a value, scaled to
     *        0-255, from its label's end of the range
     * @param pottsWeight cost of 4-neighbours with different labels
     * @param edgeWeight weight of the edge image
     * @return 8-bit image: the high-value side 0, the rest 255
     */
    public ImagePlus processSingleChannelImage(ImagePlus img, ImagePlus edge,
            float dataWeight, float pottsWeight, float edgeWeight) {
        final ImageProcessor ip = img.getProcessor();
        final int width = ip.getWidth();
        final int height = ip.getHeight();
        final int n = width * height;
        final int source = n;
        final int sink = n + 1;
        final Graph<Integer, DefaultWeightedEdge> graph =
                new SimpleDirectedWeightedGraph<>(DefaultWeightedEdge.class);
        for (int p = 0; p <= sink; p++) {
            graph.addVertex(p);
        }
        for (int p = 0; p < n; p++) {
            // the label costs high: dataWeight*(255 - s), low: dataWeight*s, less their minimum
            final double s = 255.0 * ip.getf(p);
            final double d = dataWeight * (2 * s - 255.0);
            if (d > 0) {
                graph.setEdgeWeight(graph.addEdge(source, p), d);
            } else if (d < 0) {
                graph.setEdgeWeight(graph.addEdge(p, sink), -d);
            }
            final int x = p % width;
            if (x + 1 < width) {
                graph.setEdgeWeight(graph.addEdge(p, p + 1), pottsWeight);
                graph.setEdgeWeight(graph.addEdge(p + 1, p), pottsWeight);
            }
            if (p + width < n) {
                graph.setEdgeWeight(graph.addEdge(p, p + width), pottsWeight);
                graph.setEdgeWeight(graph.addEdge(p + width, p), pottsWeight);
            }
        }
        final BoykovKolmogorovMFImpl<Integer, DefaultWeightedEdge> cut = new BoykovKolmogorovMFImpl<>(graph);
        cut.calculateMinCut(source, sink);
        final Set<Integer> high = cut.getSourcePartition();
        final ByteProcessor result = new ByteProcessor(width, height);
        for (int p = 0; p < n; p++) {
            result.set(p, high.contains(p) ? 0 : 255);
        }
        return new ImagePlus(img.getTitle(), result);
    }
}
