// Stand-in for the GPUImage library's GPUImageSketchFilter (not served here): no GL, the sketch effect
// is not rendered; it is a plain GPUImageFilter.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSketchFilter extends GPUImageFilter {
}
