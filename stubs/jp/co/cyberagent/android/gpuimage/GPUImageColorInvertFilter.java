// Stand-in for the GPUImage library's GPUImageColorInvertFilter (not served here): no GL, the colour invert effect
// is not rendered; it is a plain GPUImageFilter.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageColorInvertFilter extends GPUImageFilter {
}
