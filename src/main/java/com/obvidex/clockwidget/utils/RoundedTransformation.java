/*
 * A Picasso transformation that scales the source so its longer side is 800 pixels, keeping the
 * aspect ratio. It then paints the scaled image through a shader into a new ARGB bitmap as a
 * rounded rectangle inset by the margin. The source is recycled and the new bitmap returned. key()
 * names the radius and margin, so Picasso tells differently rounded results apart.
 */
package com.obvidex.clockwidget.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedTransformation implements Transformation {

    private final int radius;
    private final int margin;
    private int maxWidth;
    private int maxlHeight;
    // radius is the corner radius
    // margin is the border around the rounded image
    public RoundedTransformation(final int radius, final int margin) {
        this.radius = radius;
        this.margin = margin;
        // Both caps are 800, so small sources are enlarged too; a square source takes the else
        // branch and becomes 800x800.
        maxWidth = maxlHeight = 800;
    }

    @Override
    public Bitmap transform(final Bitmap source) {
        
        int width, height;
        
        // For example, a 1600x1200 source gives width 800 and height 800/1600*1200 = 600.
        if( source.getWidth() > source.getHeight() ? true : false ){
            width = maxWidth;
            height = Math.round( (float)width / (float)( source.getWidth())  * (float)source.getHeight() );
        } else {
            height = maxlHeight;
            width = Math.round( (float)height / (float)( source.getHeight())  * (float)source.getWidth() );
        }
        
        Bitmap scaledSource = Bitmap.createScaledBitmap(source, width, height, false);
        
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(scaledSource, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        final Bitmap output = Bitmap.createBitmap(scaledSource.getWidth(), scaledSource
                .getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        // The margin insets the shape, so the output keeps the scaled size and a transparent band
        // surrounds the image.
        canvas.drawRoundRect(new RectF(margin, margin, scaledSource.getWidth() - margin, scaledSource.getHeight()
                - margin), radius, radius, paint);
        // Picasso expects the source to be recycled when a different bitmap is returned.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "rounded(r=" + radius + ", m=" + margin + ")";
    }
}
