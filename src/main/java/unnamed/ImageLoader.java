package unnamed;

import javax.microedition.lcdui.Image;

/** Loads images from the jar. */
public final class ImageLoader {
    private ImageLoader() {
    }

    /**
     * Loads the image at an absolute resource path. Returns null, without throwing, when the file
     * is missing or cannot be decoded; the Renderer draw methods skip null images.
     */
    public static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (Throwable e) {
            System.out.println("ImageLoader: cannot load " + path);
            return null;
        }
    }
}
