/*
 * A GPUImageFilter built from the library's pass-through vertex shader and the fragment shader
 * below. The constructor passes both to the superclass and adds no uniforms or state.
 */
package com.meltadex.note.sss.splus.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Brannan: high contrast with a yellow-green cast.
 */
public class IFBrannanFilter extends GPUImageFilter {

    /**
     * Contrast 1.4 around 0.5, then a per-channel tint: 0.3 becomes 0.22 and 0.7 becomes 0.78,
     * which in blue drops to 0.624. Red 0.9 gives 1.06 and is clamped to 1.
     */
    private static final String SHADER = "precision lowp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 c = color.rgb;\n" +
            "    c = (c - 0.5) * 1.4 + 0.5;\n" +
            "    c *= vec3(1.0, 1.05, 0.8);\n" +
            "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);\n" +
            "}\n";

    public IFBrannanFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }
}
