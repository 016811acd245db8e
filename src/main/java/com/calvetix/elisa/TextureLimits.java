package com.calvetix.elisa;

/**
 * The GPU's maximum bitmap size, sampled once by MaxTextureSizeLinearLayout (0 until then).
 */
final class TextureLimits {
    /**
     * Zero means not sampled yet, not a zero-pixel limit.
     */
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
