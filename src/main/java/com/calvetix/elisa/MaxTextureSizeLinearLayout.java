/*
 * LinearLayout that, on a hardware-accelerated draw, copies the canvas's maximum bitmap width and
 * height into the static TextureLimits fields and then stops drawing itself.
 */
package com.calvetix.elisa;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
    {
        // ViewGroups skip onDraw by default, so drawing is turned on here to let onDraw sample the
        // limits.
        setWillNotDraw (false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw (Canvas canvas)
    {
        super.onDraw (canvas);

        // getMaximumBitmapWidth and getMaximumBitmapHeight need API 14; on a software canvas the
        // limits are left alone and sampling is tried again on the next draw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated())
        {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();

            // Drawing is enabled just until a pass has sampled the limits; afterwards onDraw is
            // skipped.
            setWillNotDraw (true);
        }
    }
}
