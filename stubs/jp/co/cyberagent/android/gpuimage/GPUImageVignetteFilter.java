// Stand-in for the GPUImage library's GPUImageVignetteFilter (not served here): no GL, the vignette
// is not rendered; it is a plain GPUImageFilter and its parameters are not used.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageVignetteFilter extends GPUImageFilter {

    public GPUImageVignetteFilter(PointF center, float[] color, float start, float end) {
    }
}
