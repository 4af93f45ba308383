/*
 * Holds an Image plus its width and height for the drawing helpers.
 */
package MILE;

import javax.microedition.lcdui.Image;

public class Sprite {
    int width;
    int height;
    Image image;

    public Sprite() {
    }
}
