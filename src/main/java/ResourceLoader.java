import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    private ResourceLoader() {
    }

    // An image from the resources; null when it cannot be read.
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("no image " + path);
            return null;
        }
    }
}
