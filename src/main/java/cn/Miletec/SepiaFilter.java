/*
 * Turns a bitmap into sepia by reading every pixel into one array and replacing each with a fixed
 * weighted mix of its red, green and blue channels, clamped to 255. The result is a new fully
 * opaque ARGB_8888 bitmap, so any source transparency is dropped.
 */
package cn.Miletec;

import android.graphics.Bitmap;
import android.graphics.Color;

public class SepiaFilter {
    public static Bitmap changeToSepia(Bitmap src, int depth, double red,
                                       double green, double blue) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int index = i * width + j;
                int pixel = pixels[index];
                int R = Color.red(pixel);
                int G = Color.green(pixel);
                int B = Color.blue(pixel);

                int newR = 0, newG = 0, newB = 0;
                // Each output channel weighs all three inputs, and the weights sum to more than 1,
                // so bright pixels overflow. For example, grey 100,100,100 becomes 135,120,123,
                // while white gives 344,306,315 before clamping.
                newR = (int) ((double) R * 0.393 + (double) G * 0.769 + (double) B * 0.189);
                newG = (int) ((double) R * 0.349 + (double) G * 0.686 + (double) B * 0.168);
                newB = (int) ((double) R * 0.172 + (double) G * 0.334 + (double) B * 0.731);
                if (newR > 255)
                    newR = 255;
                if (newG > 255)
                    newG = 255;
                if (newB > 255)
                    newB = 255;
                // Alpha is forced to 255 whatever the source pixel held.
                pixel = Color.argb(255, newR, newG, newB);
                pixels[index] = pixel;
            }
        }
        return Bitmap.createBitmap(pixels, width, height,
                Bitmap.Config.ARGB_8888);
    }

}
