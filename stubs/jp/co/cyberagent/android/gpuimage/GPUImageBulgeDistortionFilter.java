// Stand-in for the GPUImage library's GPUImageBulgeDistortionFilter (not served here): no GL, the bulge distortion effect
// is not rendered; it is a plain GPUImageFilter.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBulgeDistortionFilter extends GPUImageFilter {
}
