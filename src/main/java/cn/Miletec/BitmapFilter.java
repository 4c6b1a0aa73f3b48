package cn.Miletec;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapFilter {
    /**
     * Picture styles worked out on the CPU: 1 grey scale, 10 the old brown print of SepiaFilter,
     * 20 a faded warm print with darkened corners. Any other style returns src itself; the known
     * ones return a new ARGB_8888 bitmap of the same size.
     */
    public static Bitmap changeStyle(Bitmap src, int style) {
        switch (style) {
        case 1:
            return changeToGray(src);
        case 10:
            return SepiaFilter.changeToSepia(src, 20, 1.0, 1.0, 1.0);
        case 20:
            return changeToOld(src);
        default:
            return src;
        }
    }

    /**
     * Luminance with the usual 0.299 / 0.587 / 0.114 weights; the alpha of src is kept.
     */
    private static Bitmap changeToGray(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int gray = (int) (Color.red(pixel) * 0.299 + Color.green(pixel) * 0.587
                    + Color.blue(pixel) * 0.114);
            pixels[i] = Color.argb(Color.alpha(pixel), gray, gray, gray);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Each channel is pulled a fifth of the way towards the pixel's grey (faded colours), warmed
     * (+20 red, +8 green, -12 blue), then darkened towards the corners by up to 40%. A white
     * pixel at the centre therefore becomes (255, 255, 243).
     */
    private static Bitmap changeToOld(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        double cx = (width - 1) / 2.0;
        double cy = (height - 1) / 2.0;
        double maxDist = Math.max(1.0, cx * cx + cy * cy);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int index = i * width + j;
                int pixel = pixels[index];
                int R = Color.red(pixel);
                int G = Color.green(pixel);
                int B = Color.blue(pixel);
                double gray = R * 0.299 + G * 0.587 + B * 0.114;
                double shade = 1.0 - 0.4 * ((j - cx) * (j - cx) + (i - cy) * (i - cy)) / maxDist;
                int newR = clamp(((R * 0.8 + gray * 0.2) + 20) * shade);
                int newG = clamp(((G * 0.8 + gray * 0.2) + 8) * shade);
                int newB = clamp(((B * 0.8 + gray * 0.2) - 12) * shade);
                pixels[index] = Color.argb(Color.alpha(pixel), newR, newG, newB);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(double value) {
        return value < 0 ? 0 : (value > 255 ? 255 : (int) value);
    }
}
