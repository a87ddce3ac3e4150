package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

/**
 * Stand-in for the old com.sun JPEG encoder: writes the image as JPEG through javax.imageio.
 */
public class JPEGImageEncoder {
        private OutputStream out;

        JPEGImageEncoder(OutputStream dest) {
                out = dest;
        }

        public void encode(BufferedImage image) throws IOException, ImageFormatException {
                if (!ImageIO.write(image, "jpg", out))
                        throw new ImageFormatException("no JPEG writer for this image");
        }
}
