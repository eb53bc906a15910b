/*
 * Compiles both shaders and links them into one program at construction; the vertex stage places
 * terrain and the fragment stage chooses flat colour, sky gradient or layered textures by
 * u_drawColor. programId and handles are the only state kept.
 */
package support;

import android.content.Context;
import android.opengl.GLES20;

import app.geojson.GlUtils;
import app.geojson.ShaderHandles;

/**
 * The 3D map's GL program: terrain tiles textured with the map (texture0), the hillshade
 * (texture1, alpha1) and the track overlay (texture2, alpha2 and u_transColor2); u_drawColor
 * draws a solid colour (a > 0), the sky background (a < 0) or tints the textures by its red part.
 * Must be created on the GL thread.
 */
public final class ShaderProgram {
    /**
     * Vertices are multiplied right to left: the object transform first, then rotation, view and
     * projection; texcoord passes to the fragment stage unchanged.
     */
    public static final String VERTEX_SHADER =
            "uniform mat4 u_ProjMatrix;\n"
            + "uniform mat4 u_ViewMatrix;\n"
            + "uniform mat4 u_rotate;\n"
            + "uniform mat4 u_objectOperation;\n"
            + "attribute vec4 position;\n"
            + "attribute vec2 texcoord;\n"
            + "varying vec2 v_texcoord;\n"
            + "void main() {\n"
            + "  v_texcoord = texcoord;\n"
            + "  gl_Position = u_ProjMatrix * u_ViewMatrix * u_rotate * u_objectOperation * position;\n"
            + "}\n";
    /**
     * The branches run in order: a positive u_drawColor.a returns the flat colour before any
     * texture is read, and a negative one draws a gradient where v_texcoord.y of -1 gives (0.55,
     * 0.75, 1.0) and 1 gives (0.9, 0.95, 1.0). In the textured path alpha1.a weighs the hillshade
     * multiply (0 leaves the map as it is), the overlay is tinted by u_transColor2 and blended by
     * its own alpha times alpha2.a, and a u_drawColor.r of 1 moves the pixel half-way to red; the
     * map's alpha is kept.
     */
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D texture0;\n"
            + "uniform sampler2D texture1;\n"
            + "uniform sampler2D texture2;\n"
            + "uniform vec4 alpha1;\n"
            + "uniform vec4 alpha2;\n"
            + "uniform vec4 u_transColor2;\n"
            + "uniform vec4 u_drawColor;\n"
            + "varying vec2 v_texcoord;\n"
            + "void main() {\n"
            + "  if (u_drawColor.a > 0.0) { gl_FragColor = u_drawColor; return; }\n"
            + "  if (u_drawColor.a < 0.0) {\n"
            + "    gl_FragColor = vec4(mix(vec3(0.55, 0.75, 1.0), vec3(0.9, 0.95, 1.0), v_texcoord.y * 0.5 + 0.5), 1.0);\n"
            + "    return;\n"
            + "  }\n"
            + "  vec4 c = texture2D(texture0, v_texcoord);\n"
            + "  c.rgb *= mix(vec3(1.0), texture2D(texture1, v_texcoord).rgb, alpha1.a);\n"
            + "  vec4 t = texture2D(texture2, v_texcoord) * u_transColor2;\n"
            + "  c.rgb = mix(c.rgb, t.rgb, t.a * alpha2.a);\n"
            + "  c.rgb = mix(c.rgb, vec3(1.0, 0.0, 0.0), u_drawColor.r * 0.5);\n"
            + "  gl_FragColor = c;\n"
            + "}\n";

    /**
     * Zero if glCreateProgram failed, as the GL rules define.
     */
    public final int programId;
    public final ShaderHandles handles = new ShaderHandles();

    public ShaderProgram(Context context) {
        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, GlUtils.compileShader(VERTEX_SHADER, GLES20.GL_VERTEX_SHADER));
        GLES20.glAttachShader(programId, GlUtils.compileShader(FRAGMENT_SHADER, GLES20.GL_FRAGMENT_SHADER));
        // Attribute and uniform locations are fixed at link time, so any location lookup on
        // programId has to come after this call.
        GLES20.glLinkProgram(programId);
    }
}
