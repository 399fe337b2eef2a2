// Stand-in for the GPUImage library's GPUImageSepiaFilter (not served here): no GL, the sepia effect
// is not rendered; it is a plain GPUImageFilter.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSepiaFilter extends GPUImageFilter {
}
