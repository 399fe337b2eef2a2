/*
 * A GPUImageFilter that keeps the library's pass-through vertex shader and changes each pixel in
 * its own fragment shader; the constructor only hands both shaders to the superclass, so the
 * filter has no uniforms or state of its own.
 */
package com.meltadex.note.sss.splus.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Amaro: brightened and warm, with the blacks slightly faded.
 */
public class IFAmaroFilter extends GPUImageFilter {

    /**
     * Scale by 1.1, add a warm offset, then pull 10% toward grey 0.1: red 0.5 becomes 0.6, then
     * 0.55, and black becomes (0.055, 0.037, 0.01). Alpha is kept.
     */
    private static final String SHADER = "precision lowp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 c = color.rgb;\n" +
            "    c = c * 1.1 + vec3(0.05, 0.03, 0.0);\n" +
            "    c = mix(vec3(0.1), c, 0.9);\n" +
            "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);\n" +
            "}\n";

    public IFAmaroFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }
}
