// Stand-in for the GPUImage library's GLTextureView (not served here): a plain TextureView with no
// GL thread or renderer.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class GLTextureView extends TextureView {

    public GLTextureView(Context context) {
        super(context);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
