/*
 * Builds the choices for background effects and turns a chosen type into a configured GPUImage
 * filter. getSupporterFiltersList fills a FilterList that pairs display names with FilterType
 * values, and getFiltersName turns those names into an array for a spinner. createFilterForType
 * then creates the filter for a chosen type, with fixed strength parameters.
 */
package com.obvidex.clockwidget.utils;

import android.content.Context;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageCrosshatchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHalftoneFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

/**
 * The background filters offered in the effects page. The names are shown in the spinners,
 * stored in the settings and sent along with a shared widget, so they must not change; "Vignette"
 * is matched by name elsewhere and applied last.
 */
public class GPUImageFilterTools {

    /**
     * Every filter the background can take, in spinner order. "Normal" leaves the image as it is.
     */
    public static FilterList getSupporterFiltersList(final Context context) {
        // The order of these calls fixes each entry's index. Names and types share positions, so
        // spinner index i maps back to filters.get(i).
        FilterList filters = new FilterList();
        // Normal comes first, so index 0 is the unfiltered image.
        filters.addFilter("Normal", FilterType.NORMAL);
        filters.addFilter("Contrast", FilterType.CONTRAST);
        filters.addFilter("Brightness", FilterType.BRIGHTNESS);
        filters.addFilter("Exposure", FilterType.EXPOSURE);
        filters.addFilter("Gamma", FilterType.GAMMA);
        filters.addFilter("Saturation", FilterType.SATURATION);
        filters.addFilter("Hue", FilterType.HUE);
        filters.addFilter("Sharpness", FilterType.SHARPEN);
        filters.addFilter("Grayscale", FilterType.GRAYSCALE);
        filters.addFilter("Sepia", FilterType.SEPIA);
        filters.addFilter("Monochrome", FilterType.MONOCHROME);
        filters.addFilter("Invert", FilterType.INVERT);
        filters.addFilter("Posterize", FilterType.POSTERIZE);
        filters.addFilter("Emboss", FilterType.EMBOSS);
        filters.addFilter("Sobel Edge Detection", FilterType.SOBEL_EDGE_DETECTION);
        filters.addFilter("Sketch", FilterType.SKETCH);
        filters.addFilter("Toon", FilterType.TOON);
        filters.addFilter("Crosshatch", FilterType.CROSSHATCH);
        filters.addFilter("Pixelation", FilterType.PIXELATION);
        filters.addFilter("Halftone", FilterType.HALFTONE);
        filters.addFilter("Gaussian Blur", FilterType.GAUSSIAN_BLUR);
        filters.addFilter("Kuwahara", FilterType.KUWAHARA);
        filters.addFilter("Haze", FilterType.HAZE);
        filters.addFilter("Highlight Shadow", FilterType.HIGHLIGHT_SHADOW);
        filters.addFilter("White Balance", FilterType.WHITE_BALANCE);
        filters.addFilter("Swirl", FilterType.SWIRL);
        // Added last, so Vignette stays at the end of the list.
        filters.addFilter("Vignette", FilterType.VIGNETTE);
        return filters;
    }

    public static String[] getFiltersName(FilterList list) {
        // Copies the names in list order; an empty list yields an empty array.
        return list.names.toArray(new String[list.names.size()]);
    }

    /**
     * A new filter on every call: a filter instance keeps its GL program, so one instance cannot
     * be shared between two GPUImage renderings.
     */
    public static GPUImageFilter createFilterForType(final Context context, final FilterType type) {
        // Each case fixes the strength of its filter. NORMAL, and any type without a case, falls
        // to the plain GPUImageFilter, which passes pixels through unchanged.
        switch (type) {
            case CONTRAST:
                // 1.0 leaves contrast unchanged; 1.5 raises it by half.
                return new GPUImageContrastFilter(1.5f);
            case BRIGHTNESS:
                // Adds 0.2 to each channel on a scale where 0 means no change, so the image
                // lightens.
                return new GPUImageBrightnessFilter(0.2f);
            case EXPOSURE:
                // Multiplies colours by 2 to the power 0.5, about 1.41, so a channel at 0.5
                // becomes about 0.71.
                return new GPUImageExposureFilter(0.5f);
            case GAMMA:
                // Raises each channel to the power 1.5, which darkens mid tones; for example, 0.5
                // becomes about 0.35.
                return new GPUImageGammaFilter(1.5f);
            case SATURATION:
                // 1.0 keeps the original colour; 1.6 makes it 60% stronger, and 0 would give grey.
                return new GPUImageSaturationFilter(1.6f);
            case HUE:
                // Rotates every hue by 90 degrees around the colour wheel.
                return new GPUImageHueFilter(90.0f);
            case SHARPEN:
                return new GPUImageSharpenFilter(1.0f);
            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();
            case SEPIA:
                return new GPUImageSepiaFilter(1.0f);
            case MONOCHROME:
                // Tints with the colour given as RGBA components from 0 to 1, at full intensity
                // 1.0.
                return new GPUImageMonochromeFilter(1.0f, new float[] {0.6f, 0.45f, 0.3f, 1.0f});
            case INVERT:
                return new GPUImageColorInvertFilter();
            case POSTERIZE:
                // Reduces each colour channel to 6 levels.
                return new GPUImagePosterizeFilter(6);
            case EMBOSS:
                return new GPUImageEmbossFilter(1.0f);
            case SOBEL_EDGE_DETECTION:
                return new GPUImageSobelEdgeDetection();
            case SKETCH:
                return new GPUImageSketchFilter();
            case TOON:
                return new GPUImageToonFilter();
            case CROSSHATCH:
                return new GPUImageCrosshatchFilter();
            case PIXELATION:
                // The pixel size is set after construction, since this constructor takes no
                // argument; 8 gives coarser blocks than the default.
                GPUImagePixelationFilter pixelation = new GPUImagePixelationFilter();
                pixelation.setPixel(8.0f);
                return pixelation;
            case HALFTONE:
                // The dot size is a fraction of the image width, so 0.01 gives about 100 dots
                // across.
                return new GPUImageHalftoneFilter(0.01f);
            case GAUSSIAN_BLUR:
                // A blur size of 2.0 spreads each pixel over a wider area than the default 1.0.
                return new GPUImageGaussianBlurFilter(2.0f);
            case KUWAHARA:
                // Radius 4; a larger radius costs more work per pixel.
                return new GPUImageKuwaharaFilter(4);
            case HAZE:
                // Haze distance 0.2 with slope 0, so the haze is even across the image.
                return new GPUImageHazeFilter(0.2f, 0.0f);
            case HIGHLIGHT_SHADOW:
                // Shadows are lifted by 0.5 and highlights are left at 1.0, which is unchanged.
                return new GPUImageHighlightShadowFilter(0.5f, 1.0f);
            case WHITE_BALANCE:
                // 4000 is the colour temperature in kelvin and 0 the tint.
                return new GPUImageWhiteBalanceFilter(4000.0f, 0.0f);
            case SWIRL:
                // Swirl radius 0.5 and angle 1.0, around the centre (0.5, 0.5) in texture
                // coordinates.
                return new GPUImageSwirlFilter(0.5f, 1.0f, new PointF(0.5f, 0.5f));
            case VIGNETTE:
                // Darkens towards the edges, from 0.3 to 0.75 of the distance from the centre.
                return new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[] {0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
            case NORMAL:
            default:
                return new GPUImageFilter();
        }
    }

    /**
     * A new value needs its own case in createFilterForType; without one it silently gets the
     * plain filter.
     */
    public enum FilterType {
        NORMAL, CONTRAST, BRIGHTNESS, EXPOSURE, GAMMA, SATURATION, HUE, SHARPEN, GRAYSCALE, SEPIA,
        MONOCHROME, INVERT, POSTERIZE, EMBOSS, SOBEL_EDGE_DETECTION, SKETCH, TOON, CROSSHATCH,
        PIXELATION, HALFTONE, GAUSSIAN_BLUR, KUWAHARA, HAZE, HIGHLIGHT_SHADOW, WHITE_BALANCE, SWIRL,
        VIGNETTE
    }

    /**
     * Two parallel lists: names.get(i) is the name of filters.get(i).
     */
    public static class FilterList {
        /**
         * Both lists are public and mutable, so entries should be added through addFilter to keep
         * the lists the same length.
         */
        public List<String> names = new ArrayList<String>();
        public List<FilterType> filters = new ArrayList<FilterType>();

        public void addFilter(final String name, final FilterType filter) {
            names.add(name);
            filters.add(filter);
        }
    }
}
