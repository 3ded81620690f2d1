package inputprocessor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

import weka.classifiers.AbstractClassifier;

/**
 * Reads a classifier saved by the training (gzip when the name ends in .gz).
 */
public class ClassifierLoader {
    private final AbstractClassifier classifier;

    /**
     * @param path classifier file
     * @throws IOException the file is missing or holds no classifier
     */
    public ClassifierLoader(String path) throws IOException {
        // Names ending in .gz are unzipped, and other names are read as plain serialized objects.
        // Closing ois also closes the file stream.
        try (InputStream file = new FileInputStream(path);
                ObjectInputStream ois = new ObjectInputStream(path.endsWith(".gz") ? new GZIPInputStream(file) : file)) {
            classifier = (AbstractClassifier) ois.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("No classifier in " + path, e);
        }
    }

    public AbstractClassifier getClassifier() {
        return classifier;
    }
}
