/*
 * A GPUImageFilter that keeps the library's pass-through vertex shader and supplies the fragment
 * shader below. The constructor only forwards both shaders to the superclass.
 */
package com.meltadex.note.sss.splus.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Inkwell: black and white from the luminance.
 */
public class IFInkwellFilter extends GPUImageFilter {

    /**
     * The weights are the Rec. 601 luma weights and add up to 1, so white stays 1 while pure red
     * becomes 0.299. The result is copied to all three channels, and alpha is kept.
     */
    private static final String SHADER = "precision lowp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 c = color.rgb;\n" +
            "    float lum = dot(c, vec3(0.299, 0.587, 0.114));\n" +
            "    c = vec3(lum);\n" +
            "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);\n" +
            "}\n";

    public IFInkwellFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }
}
