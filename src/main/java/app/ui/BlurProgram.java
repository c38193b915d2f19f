/*
 * Compiles a pair of separable blur shader programs, one stepping along each texture axis, for the
 * single blur level chosen by positionIndex. The fragment shader source is generated at
 * construction from that level's weight and offset tables, with pixel offsets turned into
 * texture-coordinate steps using the given width and height. The program handles and their uniform
 * and attribute locations go into public arrays indexed by blur level. Only the slot for the
 * constructed level is filled and the rest stay 0, so callers must read with the same index.
 * Construction issues GL calls and therefore needs a current GL context on the calling thread.
 */
package app.ui;

import android.opengl.GLES20;

import java.util.Locale;

public final class BlurProgram {

    // Gaussian weights for each blur level; the first entry is the centre sample
    private final double[][] weights = {{0.29411765933036804, 0.3529411852359772},
            {0.227027028799057, 0.31621623039245605, 0.07027027010917664},
            {0.20064856112003326, 0.3032022714614868, 0.09647344797849655},
            {0.17665225267410278, 0.28103768825531006, 0.11117973923683167, 0.01945645548403263},
            {0.16225287318229675, 0.2674497961997986, 0.12258115410804749, 0.02884262427687645},
            {0.14958243072032928, 0.25304362177848816, 0.1290026307106018, 0.0373428650200367, 0.005819667596369982}};

    // Sample offsets in pixels matching the weights above; the centre sample has none
    private final double[][] offsets = {{0.0, 1.3333333730697632}, {0.0, 1.384615421295166, 3.230769157409668},
            {0.0, 1.4117647409439087, 3.2941176891326904},
            {0.0, 1.4285714626312256, 3.3333332538604736, 5.238095283508301},
            {0.0, 1.440000057220459, 3.359999895095825, 5.28000020980835},
            {0.0, 1.4482758045196533, 3.379310369491577, 5.310344696044922, 7.241379261016846}};

    /**
     * One slot per row of the weight table, so the index is the blur level.
     */
    public int[] horizontalPrograms = new int[weights.length];
    public int[] verticalPrograms = new int[weights.length];
    public int[] horizontalImageLocations = new int[weights.length];
    public int[] horizontalPositionLocations = new int[weights.length];
    public int[] horizontalTexCoordLocations = new int[weights.length];
    public int[] verticalImageLocations = new int[weights.length];
    public int[] verticalPositionLocations = new int[weights.length];
    public int[] verticalTexCoordLocations = new int[weights.length];
    /**
     * Surface size in pixels, used to scale the pixel offsets into texture-coordinate units.
     */
    private int width;
    private int height;

    /**
     * positionIndex must be a valid row of the tables, or the array reads in setupPrograms throw.
     */
    public BlurProgram(int vertexShader, int width, int height, int positionIndex) {
        this.width = width;
        this.height = height;
        this.setupPrograms(vertexShader, positionIndex);
    }

    /**
     * Both programs share the caller's vertex shader, and each gets its own generated fragment
     * shader. Locations are looked up by name after linking; GL reports -1 for a name the linked
     * program doesn't expose.
     */
    private void setupPrograms(int vertexShader, int positionIndex) {
        String horizontalFragmentShaderCode = this.buildHorizontalShader(weights[positionIndex], offsets[positionIndex]);

        int horizontalFragmentShader = BitmapUtils.compileFragmentShader(horizontalFragmentShaderCode);

        this.horizontalPrograms[positionIndex] = BitmapUtils.createProgram(vertexShader, horizontalFragmentShader);
        this.horizontalImageLocations[positionIndex] = GLES20.glGetUniformLocation(this.horizontalPrograms[positionIndex], "u_Image");
        this.horizontalPositionLocations[positionIndex] = GLES20.glGetAttribLocation(this.horizontalPrograms[positionIndex], "a_Position");
        this.horizontalTexCoordLocations[positionIndex] = GLES20.glGetAttribLocation(this.horizontalPrograms[positionIndex], "a_TextureCoordinates");

        String verticalFragmentShaderCode = this.buildVerticalShader(weights[positionIndex], offsets[positionIndex]);
        int verticalFragmentShader = BitmapUtils.compileFragmentShader(verticalFragmentShaderCode);

        this.verticalPrograms[positionIndex] = BitmapUtils.createProgram(vertexShader, verticalFragmentShader);
        this.verticalImageLocations[positionIndex] = GLES20.glGetUniformLocation(this.verticalPrograms[positionIndex], "u_Image");
        this.verticalPositionLocations[positionIndex] = GLES20.glGetAttribLocation(this.verticalPrograms[positionIndex], "a_Position");
        this.verticalTexCoordLocations[positionIndex] = GLES20.glGetAttribLocation(this.verticalPrograms[positionIndex], "a_TextureCoordinates");
    }

    /**
     * Writes one centre tap plus two mirrored taps for every further weight, each shifted along
     * the x texture axis by offsets[i] / width. Level 0 has two weights, so the loop runs once and
     * the shader reads three samples; level 5 has six weights and reads eleven. Alpha is forced to
     * 1.0, so the output is always opaque.
     */
    private String buildVerticalShader(double[] weights, double[] offsets) {
        String shader = "" +
                "precision highp float;\n" +
                "\n" +
                "uniform sampler2D u_Image;\n" +
                "varying vec2 v_UV;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 color = texture2D(u_Image, v_UV) * " + formatFloat(weights[0]) + ";\n";
        // Starts at 1 because weights[0] is the centre tap already written above with no offset.
        for (int i = 1; i < weights.length; ++i) {
            shader += "" +
                    "\n" +
                    "    color += texture2D(u_Image, v_UV + vec2(" + formatFloat(offsets[i] / this.width) + ", 0.0)) * " + formatFloat(weights[i]) + ";\n" +
                    "    color += texture2D(u_Image, v_UV - vec2(" + formatFloat(offsets[i] / this.width) + ", 0.0)) * " + formatFloat(weights[i]) + ";\n";
        }
        shader += "" +
                "\n" +
                "    gl_FragColor = vec4(color.rgb, 1.0);\n" +
                "}";
        return shader;
    }

    /**
     * Same structure as buildVerticalShader, but each mirrored tap is shifted along the y texture
     * axis by offsets[i] / height.
     */
    private String buildHorizontalShader(double[] weights, double[] offsets) {
        String shader = "" +
                "precision highp float;\n" +
                "\n" +
                "uniform sampler2D u_Image;\n" +
                "varying vec2 v_UV;\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 color = texture2D(u_Image, v_UV) * " + formatFloat(weights[0]) + ";\n";
        for (int i = 1; i < weights.length; ++i) {
            shader += "" +
                    "    color += texture2D(u_Image, v_UV + vec2(0.0, " + formatFloat(offsets[i] / this.height) + ")) * " + formatFloat(weights[i]) + ";\n" +
                    "    color += texture2D(u_Image, v_UV - vec2(0.0, " + formatFloat(offsets[i] / this.height) + ")) * " + formatFloat(weights[i]) + ";\n";
        }
        shader += "" +
                "\n" +
                "    gl_FragColor = vec4(color.rgb, 1.0);\n" +
                "}";
        return shader;
    }

    /**
     * Locale.US keeps a dot as the decimal separator, which GLSL requires. %.16f writes fixed
     * notation without an exponent, so every value is emitted as a plain float literal.
     */
    private String formatFloat(double value) {
        return String.format(Locale.US, "%.16f", value);
    }
}
