package genex.lib.imagereader;

import ZalteTra.util.DataAccess;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the image files (tif, tiff, jpg, jpeg, png) of a folder whose names contain
 * a pattern and none of the excluded patterns, sorted by name. Each image is titled
 * with its file name less the extension.
 */
public class FileImgReader implements ImageReader {

    private static final List<String> EXTENSIONS = Arrays.asList("tif", "tiff", "jpg", "jpeg", "png");

    private final List<File> files = new ArrayList<>();
    private int next = 0;

    private FileImgReader(Builder builder) {
        final String pattern = builder.data.getPattern().toLowerCase();
        final File[] list = new File(builder.data.getPath()).listFiles();
        if (list != null) {
            for (File f : list) {
                final String name = f.getName().toLowerCase();
                final String ext = name.substring(name.lastIndexOf('.') + 1);
                if (f.isFile() && EXTENSIONS.contains(ext) && name.contains(pattern)
                        && builder.pattEx.stream().noneMatch(p -> name.contains(p.toLowerCase()))) {
                    files.add(f);
                }
            }
        }
        files.sort(Comparator.comparing(File::getName));
    }

    @Override
    public int getNImages() {
        return files.size();
    }

    @Override
    public ImagePlus getImage() {
        if (next >= files.size()) {
            return null;
        }
        final File f = files.get(next++);
        final ImagePlus img = IJ.openImage(f.getPath());
        if (img != null) {
            img.setTitle(f.getName().substring(0, f.getName().lastIndexOf('.')));
        }
        return img;
    }

    /**
     * Builder of a {@link FileImgReader} on the path and pattern of a {@link DataAccess}.
     */
    public static class Builder {
        private final DataAccess data;
        private List<String> pattEx = new ArrayList<>();

        public Builder(DataAccess data) {
            this.data = data;
        }

        /**
         * @param pattEx files whose names contain one of these are left out
         */
        public Builder pattEx(List<String> pattEx) {
            this.pattEx = pattEx;
            return this;
        }

        /**
         * @param byImage true: the images are opened one by one by
         * {@link FileImgReader#getImage()}, the reader's only way
         */
        public Builder getByImage(boolean byImage) {
            return this;
        }

        public FileImgReader build() {
            return new FileImgReader(this);
        }
    }
}
