// Stand-in for the GPUImage library's GPUImageToonFilter (not served here): no GL, the toon effect
// is not rendered; it is a plain GPUImageFilter.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageToonFilter extends GPUImageFilter {
}
