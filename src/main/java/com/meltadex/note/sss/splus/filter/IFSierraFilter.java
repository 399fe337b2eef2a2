/*
 * A GPUImageFilter that pairs the library's pass-through vertex shader with the fragment shader
 * below. The constructor only forwards both, so the filter keeps no state.
 */
package com.meltadex.note.sss.splus.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Sierra: faded, soft and warm.
 */
public class IFSierraFilter extends GPUImageFilter {

    /**
     * Keeps 85% of saturation, warms the colour, then fades 20% toward a brown. Black ends at
     * (0.04, 0.03, 0.02) and white at (0.88, 0.83, 0.74).
     */
    private static final String SHADER = "precision lowp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 c = color.rgb;\n" +
            "    float lum = dot(c, vec3(0.299, 0.587, 0.114));\n" +
            "    c = mix(vec3(lum), c, 0.85) * vec3(1.05, 1.0, 0.9);\n" +
            "    c = mix(vec3(0.2, 0.15, 0.1), c, 0.8);\n" +
            "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);\n" +
            "}\n";

    public IFSierraFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }
}
