/*
 * A GPUImageFilter that pairs the library's pass-through vertex shader with this fragment shader.
 * The constructor only forwards both shaders, and the filter keeps no state.
 */
package com.meltadex.note.sss.splus.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Hefe: warm, high contrast and saturated, with a vignette.
 */
public class IFHefeFilter extends GPUImageFilter {

    /**
     * Saturation 1.3 moves each channel away from its luminance, then contrast 1.3 and a warm
     * tint. Mid grey 0.5 survives the first two steps and ends as (0.55, 0.5, 0.425). The vignette
     * leaves a corner at about 0.64 of its brightness.
     */
    private static final String SHADER = "precision lowp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 c = color.rgb;\n" +
            "    float lum = dot(c, vec3(0.299, 0.587, 0.114));\n" +
            "    c = mix(vec3(lum), c, 1.3);\n" +
            "    c = ((c - 0.5) * 1.3 + 0.5) * vec3(1.1, 1.0, 0.85);\n" +
            "    float d = distance(textureCoordinate, vec2(0.5));\n" +
            "    c *= 1.0 - 0.4 * smoothstep(0.35, 0.8, d);\n" +
            "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);\n" +
            "}\n";

    public IFHefeFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }
}
