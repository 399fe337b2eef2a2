/*
 * A GPUImageFilter with a fixed fragment shader over the library's pass-through vertex shader. It
 * has no uniforms, so the look depends only on each pixel's colour and position.
 */
package com.meltadex.note.sss.splus.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Earlybird: warm, faded vintage look with a vignette.
 */
public class IFEarlybirdFilter extends GPUImageFilter {

    /**
     * Blends 15% of a dark brown with the tinted colour (white red gives 0.9575). The vignette
     * uses distance in 0..1 texture space: it starts at 0.3 from the centre and leaves a corner at
     * about half brightness.
     */
    private static final String SHADER = "precision lowp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 c = color.rgb;\n" +
            "    c = mix(vec3(0.15, 0.1, 0.05), c * vec3(1.1, 0.95, 0.75), 0.85);\n" +
            "    float d = distance(textureCoordinate, vec2(0.5));\n" +
            "    c *= 1.0 - 0.5 * smoothstep(0.3, 0.75, d);\n" +
            "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);\n" +
            "}\n";

    public IFEarlybirdFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }
}
