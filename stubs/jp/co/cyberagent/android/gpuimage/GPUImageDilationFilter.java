// Stand-in for the GPUImage library's GPUImageDilationFilter (not served here): no GL, the dilation effect
// is not rendered; it is a plain GPUImageFilter.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageDilationFilter extends GPUImageFilter {
}
