// Stand-in for the GPUImage fork's GPUImageMovieWriter (not served here): no GL and no encoder
// (MediaMuxer is not usable under Robolectric). startRecording creates or truncates the output file
// as the muxer would, stopRecording closes it; no frames are written.
package jp.co.cyberagent.android.gpuimage;

import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageMovieWriter extends GPUImageFilter {

    private FileOutputStream output;

    public void startRecording(String outputPath, int width, int height) {
        if (outputPath == null) {
            return;
        }
        try {
            output = new FileOutputStream(outputPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        if (output == null) {
            return;
        }
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        output = null;
    }
}
