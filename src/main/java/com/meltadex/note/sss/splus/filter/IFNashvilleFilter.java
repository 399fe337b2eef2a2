/*
 * A GPUImageFilter that forwards the library's pass-through vertex shader and this fragment shader
 * to the superclass. It adds no uniforms or state.
 */
package com.meltadex.note.sss.splus.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Nashville: warm pink tint, red and blue lifted over green.
 */
public class IFNashvilleFilter extends GPUImageFilter {

    /**
     * One multiply-add per channel: black becomes (0.15, 0.05, 0.10), mid grey 0.5 becomes (0.625,
     * 0.475, 0.525), and white's red reaches 1.1 before the clamp.
     */
    private static final String SHADER = "precision lowp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 c = color.rgb;\n" +
            "    c = c * vec3(0.95, 0.85, 0.85) + vec3(0.15, 0.05, 0.10);\n" +
            "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);\n" +
            "}\n";

    public IFNashvilleFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }
}
