// Stand-in for the GPUImage library's GPUImageGrayscaleFilter (not served here): no GL, the gray scale effect
// is not rendered; it is a plain GPUImageFilter.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGrayscaleFilter extends GPUImageFilter {
}
