package com.sun.image.codec.jpeg;

/**
 * Stand-in for the old com.sun JPEG codec's exception: unchecked, as graph catches it around code
 * that does not declare it.
 */
public class ImageFormatException extends RuntimeException {
        public ImageFormatException(String s) {
                super(s);
        }
}
