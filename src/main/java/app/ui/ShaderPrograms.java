package app.ui;

import android.opengl.GLES20;

/**
 * The two passes of a separable Gaussian blur, one program pair per filter strength (index into
 * BLUR_RADII): the first pass blurs vertically, the second horizontally. Both use the given vertex
 * shader (attributes a_Position and a_TextureCoordinates, varying v_UV) and read the uniform
 * u_Image. Only the pair of the requested filter index is built; the other entries stay 0.
 */
public class ShaderPrograms
{
  /** Blur radius in texels for each filter index. */
  public static final int[] BLUR_RADII = {4, 8, 12};

  public final int[] firstPassPrograms = new int[BLUR_RADII.length];
  public final int[] secondPassPrograms = new int[BLUR_RADII.length];
  public final int[] firstPassImageLocs = new int[BLUR_RADII.length];
  public final int[] firstPassPositionLocs = new int[BLUR_RADII.length];
  public final int[] firstPassTexCoordLocs = new int[BLUR_RADII.length];
  public final int[] secondPassImageLocs = new int[BLUR_RADII.length];
  public final int[] secondPassPositionLocs = new int[BLUR_RADII.length];
  public final int[] secondPassTexCoordLocs = new int[BLUR_RADII.length];

  public ShaderPrograms(int vertexShader, int texWidth, int texHeight, int filterIndex)
  {
    int radius = BLUR_RADII[filterIndex];

    int vertical = linkProgram(vertexShader, blurShader(radius, 0f, 1f / texHeight));
    firstPassPrograms[filterIndex] = vertical;
    firstPassImageLocs[filterIndex] = GLES20.glGetUniformLocation(vertical, "u_Image");
    firstPassPositionLocs[filterIndex] = GLES20.glGetAttribLocation(vertical, "a_Position");
    firstPassTexCoordLocs[filterIndex] = GLES20.glGetAttribLocation(vertical, "a_TextureCoordinates");

    int horizontal = linkProgram(vertexShader, blurShader(radius, 1f / texWidth, 0f));
    secondPassPrograms[filterIndex] = horizontal;
    secondPassImageLocs[filterIndex] = GLES20.glGetUniformLocation(horizontal, "u_Image");
    secondPassPositionLocs[filterIndex] = GLES20.glGetAttribLocation(horizontal, "a_Position");
    secondPassTexCoordLocs[filterIndex] = GLES20.glGetAttribLocation(horizontal, "a_TextureCoordinates");
  }

  /**
   * A fragment shader summing 2 * radius + 1 taps along (stepX, stepY), weighted by a Gaussian
   * with sigma radius / 2 and normalised to 1.
   */
  private static String blurShader(int radius, float stepX, float stepY)
  {
    float sigma = radius / 2f;
    float[] weights = new float[radius + 1];
    float total = 0f;
    for (int i = 0; i <= radius; i++)
    {
      weights[i] = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
      total += i == 0 ? weights[i] : 2f * weights[i];
    }

    StringBuilder src = new StringBuilder();
    src.append("precision highp float;\n")
       .append("uniform sampler2D u_Image;\n")
       .append("varying vec2 v_UV;\n")
       .append("void main()\n{\n")
       .append("    vec2 step = vec2(").append(stepX).append(", ").append(stepY).append(");\n")
       .append("    vec4 sum = texture2D(u_Image, v_UV) * ").append(weights[0] / total).append(";\n");
    for (int i = 1; i <= radius; i++)
    {
      float w = weights[i] / total;
      src.append("    sum += texture2D(u_Image, v_UV + step * ").append((float) i).append(") * ").append(w).append(";\n")
         .append("    sum += texture2D(u_Image, v_UV - step * ").append((float) i).append(") * ").append(w).append(";\n");
    }
    src.append("    gl_FragColor = sum;\n}");
    return src.toString();
  }

  /** Returns 0 when the shader does not compile or the program does not link. */
  private static int linkProgram(int vertexShader, String fragmentSource)
  {
    int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
    GLES20.glShaderSource(fragmentShader, fragmentSource);
    GLES20.glCompileShader(fragmentShader);
    int[] status = new int[1];
    GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, status, 0);
    if (status[0] == 0)
    {
      TdLog.logError(ShaderPrograms.class, "blur shader: " + GLES20.glGetShaderInfoLog(fragmentShader));
      GLES20.glDeleteShader(fragmentShader);
      return 0;
    }

    int program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, vertexShader);
    GLES20.glAttachShader(program, fragmentShader);
    GLES20.glLinkProgram(program);
    GLES20.glDeleteShader(fragmentShader);
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
    if (status[0] == 0)
    {
      TdLog.logError(ShaderPrograms.class, "blur program: " + GLES20.glGetProgramInfoLog(program));
      GLES20.glDeleteProgram(program);
      return 0;
    }
    return program;
  }
}
