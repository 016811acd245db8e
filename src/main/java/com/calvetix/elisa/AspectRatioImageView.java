/*
 * Measures an ImageView so its drawable keeps its own aspect ratio while one or both sides are
 * fitted to a limit. The constructor reads a side mask, an optional ancestor id and two scale
 * factors from styled attributes. onMeasure then combines the parent's measure specs with a
 * fraction of that ancestor's size to get the largest allowed content box. From that box it builds
 * exact specs for ImageView's own measuring, and when no limit or intrinsic size is available it
 * passes the original specs through unchanged.
 */
package com.calvetix.elisa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of the mode attribute; used alone, the width spec is kept and the height is
     * derived from the drawable's proportion.
     */
    private final boolean adjustWidth;
    /**
     * Set from bit 2, the mirror case; with both bits set (mode 3) the drawable is scaled to fit
     * inside both limits.
     */
    private final boolean adjustHeight;
    /**
     * Id of an ancestor whose size caps this view; -1 means none.
     */
    private final int anchorId;
    /**
     * Fractions of the anchor's width and height used as caps, 1 by default; the anchor is looked
     * up only when at least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, ViewAttrs.styleable.AspectRatioImageView, defStyle, 0);
        // Values are read by position in the styleable array, so these indices must match its
        // attribute order.
        adjustWidth = ((array.getInt(0, 0) & 1) == 1);
        adjustHeight = ((array.getInt(0, 0) & 2) == 2);
        anchorId = array.getResourceId(2, -1);
        widthRatio = array.getFloat(3, 1f);
        heightRatio = array.getFloat(1, 1f);
        // No value may be read from the array after it is recycled.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The computed content size is later added to these so the exact spec includes padding.
        int widthExtras = getPaddingLeft() + getPaddingRight();
        int heightExtras = getPaddingTop() + getPaddingBottom();
        // Content box only: padding is taken off here and added back when the exact spec is built.
        // An UNSPECIFIED side (e.g. the height in a vertical scroll view) has no bound but the anchor.
        double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - widthExtras;
        double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - heightExtras;
        if (anchorId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // walk up the ancestors until the anchor view is found; the root's parent is not a View
            View temp = getParent() instanceof View ? (View) getParent() : null;
            while (temp != null) {
                if (temp.getId() == anchorId) {
                    ViewGroup.LayoutParams lp = temp.getLayoutParams();
                    if (lp != null) {
                        double maxW = -1;
                        double maxH = -1;
                        // A fixed layout size wins over the measured one: lp.width 400, widthRatio
                        // 0.5 and 20 of padding give maxW 180. Match-parent and wrap-content are
                        // negative, so they fall back to the anchor's last measured size, which is
                        // 0 before its first measure.
                        if (lp.width > 0) {
                            maxW = lp.width;
                            maxW *= widthRatio;
                            maxW -= widthExtras;
                        } else {
                            maxW = temp.getMeasuredWidth() * widthRatio;
                            maxW -= widthExtras;
                        }
                        if (lp.height > 0) {
                            maxH = lp.height;
                            maxH *= heightRatio;
                            maxH -= heightExtras;
                        } else {
                            maxH = temp.getMeasuredHeight() * heightRatio;
                            maxH -= heightExtras;
                        }
                        // A cap applies only if it is positive and tighter than the spec's limit,
                        // so an anchor that has not been measured yet never shrinks the view to
                        // zero.
                        if (maxH > 0 && maxHeight > maxH)
                            maxHeight = maxH;
                        if (maxW > 0 && maxWidth > maxW)
                            maxWidth = maxW;
                    }
                    // The search stops at the first ancestor with the id, even when it has no
                    // layout params.
                    break;
                }
                temp = temp.getParent() instanceof View ? (View) temp.getParent() : null;
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size (reported as -1), or two unbounded sides,
                // fall back to normal ImageView measuring.
                if (drawableWidth > 0 && drawableHeight > 0
                        && Math.min(maxWidth, maxHeight) < Double.POSITIVE_INFINITY) {
                    // Scale so the drawable fits both limits: max 300x200 with a 100x50 drawable
                    // gives ratios 3 and 4; the smaller, 3, wins, giving 300x150 plus padding. An
                    // infinite side gives an infinite ratio, so the bounded side decides.
                    double wRatio = maxWidth / drawableWidth;
                    double hRatio = maxHeight / drawableHeight;
                    // Absolute values keep the scale non-negative when padding exceeds the
                    // available size and a limit goes negative.
                    wRatio = Math.abs(wRatio);
                    hRatio = Math.abs(hRatio);
                    double ratio = Math.min(wRatio, hRatio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    widthExtras += (int) ((drawableWidth * ratio) + 0.5);
                    heightExtras += (int) ((drawableHeight * ratio) + 0.5);
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(widthExtras, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightExtras, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0 && maxWidth < Double.POSITIVE_INFINITY) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // The height follows from the full available width: maxWidth 300 with a 100x50
                    // drawable gives 150.
                    double height = maxWidth * drawableHeight / drawableWidth;
                    heightExtras += (int)(height + 0.5);
                    super.onMeasure(
                        widthMeasureSpec, 
                        MeasureSpec.makeMeasureSpec(heightExtras, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0 && maxHeight < Double.POSITIVE_INFINITY) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case: maxHeight 200 with a 100x50 drawable gives a width
                    // of 400.
                    double width = drawableWidth * maxHeight / drawableHeight;
                    widthExtras += (int)(width + 0.5);
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(widthExtras, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
