package com.sun.image.codec.jpeg;

import java.io.OutputStream;

/**
 * Stand-in for the old com.sun JPEG codec, which newer JDKs dropped: only the member that graph
 * calls. The encoding itself is done by javax.imageio.
 */
public class JPEGCodec {
        public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
                return new JPEGImageEncoder(dest);
        }
}
