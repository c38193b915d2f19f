package app.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Pair;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for bitmap decoding and scaling, EXIF rotation and cropping, and GLES20 shader,
 * program and texture setup. The GL methods need a current GL context on the calling thread.
 */
@Instrumented
public final class BitmapUtils {

  /**
   * Calculates the size to use for scaling a bitmap matched to screen and texture size
   *
   * @param _options Bitmap Options
   * @param _maxWidth Max allowable width
   * @param _maxHeight Max allowable Height
   * @return power of two scaling value
   */
  public static int calculateInSampleSize(BitmapFactory.Options _options, int _maxWidth, int _maxHeight) {
    // Raw height and width of image
    int height = _options.outHeight;
    // Doubles the sample size while both halved dimensions, divided by it, still exceed the
    // limits. This keeps each side at or above its limit. Example: 6000x4000 with a 3000x3000
    // limit gives halves 3000x2000, so the loop never runs and the result is 1. The decoded image
    // then stays 6000x4000, larger than the limit.
    int width = _options.outWidth;
    int inSampleSize = 1;

    if (height > _maxHeight || width > _maxWidth) {

      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      while (halfHeight / inSampleSize > _maxHeight
              && halfWidth / inSampleSize > _maxWidth) {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }


  /**
   * Compile a shader
   *
   * @param _type Type of shader: gl_vertex_shader or gl_fragment_shader
   * @param _shaderCode Raw shader code
   */
  private static int compileShader(int _type, String _shaderCode, boolean _logErrors) {
    // A failed compile still returns the shader handle. Callers cannot tell failure apart except
    // through the log.
    int shader = GLES20.glCreateShader(_type);

    GLES20.glShaderSource(shader, _shaderCode);
    GLES20.glCompileShader(shader);

    int[] compiled = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

    if (compiled[0] == 0) {
      String info = GLES20.glGetShaderInfoLog(shader);

      if (_logErrors) {
        DebugLog.error(BitmapUtils.class, "shader compile ERROR:\n" + _shaderCode + "\n:" + info);
      }
    }

    return shader;
  }


  /**
   * Compile fragment shader
   *
   * @param _shaderCode Raw shader code
   */
  public static int compileFragmentShader(String _shaderCode) {
    return compileShader(GLES20.GL_FRAGMENT_SHADER, _shaderCode, true);
  }


  /**
   * Compile vertex shader
   *
   * @param _shaderCode Raw shader code
   */
  public static int compileVertexShader(String _shaderCode) {
    return compileShader(GLES20.GL_VERTEX_SHADER, _shaderCode, true);
  }


  /**
   * Rescale Bitmap
   *
   * @param bitmap The bitmap to scale
   * @param newWidth The new desired width of the image
   */
  public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int maxTextureSize) {
    // The output keeps the source height, and the destination rect uses that same height, so only
    // the width is scaled. ARGB_8888 keeps all colour channels.
    int outHeight = bitmap.getHeight();
    Bitmap out = Bitmap.createBitmap(newWidth, outHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(out);

    Rect src = new Rect();
    src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

    Rect dest = new Rect();
    dest.set(0, 0, newWidth, outHeight);

    canvas.drawBitmap(bitmap, src, dest, null);

    return out;
  }


  /**
   * Creates and initializes a texture for use in OpenGL rendering
   *
   * @param _textureIdx Texture to be used.
   *
   * @return texture reference
   */
  public static int createTexture(int _textureIdx) {
    int[] texture = new int[1];

    GLES20.glActiveTexture(_textureIdx);
    GLES20.glGenTextures(1, texture, 0);
    // Binding 0 first clears any previous external-texture binding before the new id is bound and
    // its parameters are set.
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);

    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);

    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

    return texture[0];
  }


  /**
   * Returns the maximum Open GL size, careful with this if there is a binding
   *
   * @return the maximum size
   */
  public static int maxTextureSize() {
    int[] maxSize = new int[1];
    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);

    return maxSize[0];
  }


  /**
   * Determines the size of a texture to apply the proposed scale to.
   *
   * @param _scale proposed scale used to determine bitmap size
   *
   * @return optimal size to use
   */
  public static int targetTextureSize(float _scale) {
    return clampTextureSize(_scale, maxTextureSize());
  }


  /**
   * Clamps a texture size to the devices max size.
   * Ensures OpenGL doesn't fail to draw texture by keeping it below that number
   */
  public static int clampTextureSize(float _scale, int _maxSize) {
      int proposal;
      // Rounds _scale up to the next power of two between 256 and 8192, then caps the result at
      // _maxSize. Example: a scale of 1500 gives 2048, and with a max of 1024 it gives 1024.
      if(_scale > 4096) {
        proposal = 8192;
      } else if(_scale > 2048) {
        proposal = 4096;
      } else if (_scale > 1024) {
        proposal = 2048;
      } else if (_scale > 512) {
        proposal = 1024;
      } else if (_scale > 256) {
        proposal = 512;
      } else {
        proposal = 256;
      }
      return proposal > _maxSize ? _maxSize : proposal;
  }


  /**
   * Checks for OpenGlEs version 2.0 support
   *
   * @param _context this application's context
   * @return true if the device supports OpenGL ES version 2.0+
   */
  public static boolean supportsOpenGlEs2(Context _context) {
    ActivityManager activityManager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager == null) return false;
    ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
    if (configurationInfo == null) return false;
    // 0x20000 encodes GLES version 2.0, with the major version in the high 16 bits and the minor
    // version in the low 16 bits.
    return configurationInfo.reqGlEsVersion >= 0x20000;
  }


  /**
   * Decodes a bitmap from a file, this method will rescale the bitmap before it is returned
   *
   * @param _context a content context
   * @param _filename a file path as a String
   * @return the decoded bitmap
   */
  static Bitmap decodeSampledFile(Context _context, String _filename) {
    // Within the options class, the parameter 'inJustDecodeBounds'
    // allows us to retrieve information such as the raw size.
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;

    // Decode the file path and retrieve the bounds of the image
    BitmapFactoryInstrumentation.decodeFile(_filename, options);

    // Calculate the optimal inSampledSize for the view's given the max size of the view
    options.inSampleSize = BitmapUtils.calculateInSampleSize(options,  3000, 3000);

    // Now decode the file with our values
    options.inJustDecodeBounds = false;
    // The first decode only fills outWidth and outHeight. This second decode, with
    // inJustDecodeBounds false, returns the pixels. If the bounds pass could not read the file,
    // the sizes stay unset and inSampleSize comes out as 1.
    return BitmapFactoryInstrumentation.decodeFile(_filename, options);
  }


  /**
   * Decodes a bitmap from a uri
   *
   * @param _context a content context
   * @param _uri a uri
   * @return the decoded bitmap, or null if it couldn't be decoded
   */
  static Bitmap decodeUri(Context _context, Uri _uri) {
    // Make our decoding easy and just decode the image and return it for later rescaling
    ImageDecoder.Source source = ImageDecoder.createSource(_context.getContentResolver(), _uri);

    Bitmap bitmap = null;
    try {
      // An IOException gives null, so callers must check the result.
      bitmap = ImageDecoder.decodeBitmap(source);
    } catch(IOException ignore) {}

    return bitmap;
  }


  /**
   * Reads the EXIF data of an image behind a uri
   *
   * @param _context a content context
   * @param _imageUri a uri
   * @return the EXIF data, or null if it couldn't be read
   */
  static ExifInterface readExifFromUri(Context _context, Uri _imageUri) {
    try {
      // The stream is not closed here. Any failure, including a null stream, gives null.
      final InputStream in = _context.getContentResolver().openInputStream(_imageUri);
      return new ExifInterface(in);
    } catch (Exception ignore) {
      return null;
    }
  }


  /**
   * Reads the EXIF data of an image file
   *
   * @param _filename a file
   * @return the EXIF data, or null if it couldn't be read
   */
  static ExifInterface readExifFromPath(String _filename) {
    try {
      return new ExifInterface(_filename);
    } catch (Exception ignore) {
      return null;
    }
  }


  /**
   * Creates a program and attaches the vertex and shader code, then link the vertex and fragment shader
   *
   * @param _vertexShader complied vertex shader
   * @param _fragShader complied fragment shader
   * @return the handler for the program just created
   */
  public static int createProgram(int _vertexShader, int _fragShader) {
    int program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, _vertexShader);
    GLES20.glAttachShader(program, _fragShader);
    GLES20.glLinkProgram(program);
    return program;
  }


  /**
   * Crops a wide bitmap into a square, scaling it by its height
   *
   * @param _maxSize largest size to make the bitmap
   * @param _bitmap the bitmap to crop
   * @param _matrix initial matrix for the bitmap, if null is given then it will be ignored
   * @return the original square bitmap and the modified Rectangular bitmap
   */
  private static Pair<Bitmap, Bitmap> cropToSquareByHeight(int _maxSize, Bitmap _bitmap, Matrix _matrix) {
    // The bitmap is scaled so its height equals _maxSize, then the centred square is cut out.
    // Example: 4000x3000 at 1000 becomes 1333x1000, and the crop starts at x=167.
    float aspectRatio = (float) _maxSize / _bitmap.getHeight();

    int newWidth = Math.round(_bitmap.getWidth() * aspectRatio);
    int newHeight = _maxSize;

    Bitmap rectBitmap = Bitmap.createScaledBitmap(_bitmap, newWidth, newHeight, true);
    Bitmap squareBitmap = Bitmap.createBitmap(rectBitmap, Math.round((rectBitmap.getWidth() - newHeight) / 2f), 0, newHeight, newHeight, _matrix, true);

    // The ARGB_8888 copy is returned. The square is recycled only when the copy has a different
    // config from it.
    Bitmap croppedBitmap = squareBitmap.copy(Bitmap.Config.ARGB_8888, false);
    if (croppedBitmap.getConfig() != squareBitmap.getConfig()) {
      squareBitmap.recycle();
    }

    return new Pair<>(croppedBitmap, rectBitmap);
  }

  /**
   * Crops a tall bitmap into a square, scaling it by its width
   *
   * @param _maxSize largest size to make the bitmap
   * @param _bitmap the bitmap to crop
   * @param _matrix initial matrix for the bitmap, if null is given then it will be ignored
   * @return the original square bitmap and the modified Rectangular bitmap
   */
  private static Pair<Bitmap, Bitmap> cropToSquareByWidth(int _maxSize, Bitmap _bitmap, Matrix _matrix) {
    // scale to maintain the aspect ratio, this will increase smaller image but we want to crop the larger
    // image so we need to scale to a uniform size first before cropping
    float aspectRatio = (float) _maxSize / _bitmap.getWidth();

    int newWidth = _maxSize;
    int newHeight = Math.round(_bitmap.getHeight() * aspectRatio);

    Bitmap rectBitmap = Bitmap.createScaledBitmap(_bitmap, newWidth, newHeight, true);
    // The crop is centred vertically. Example: 3000x4000 at 1000 scales to 1000x1333, and the crop
    // starts at y=167.
    Bitmap squareBitmap = Bitmap.createBitmap(rectBitmap, 0, Math.round((rectBitmap.getHeight() - newWidth) / 2f), newWidth, newWidth, _matrix, true);

    // Check to see if bitmaps differ and then recycle those we don't need
    Bitmap croppedBitmap = squareBitmap.copy(Bitmap.Config.ARGB_8888, false);
    if (croppedBitmap.getConfig() != squareBitmap.getConfig()) {
      squareBitmap.recycle();
    }

    return new Pair<>(croppedBitmap, rectBitmap);
  }


  /**
   * Apply the rotation stored in the EXIF data, then crop the bitmap as needed
   *
   * @param _maxSize largest size to make the bitmap
   * @param _bitmap the bitmap to crop
   * @param _impl holder to view input, this method will not "set" the image if the input is null
   * @return True if the bitmap loaded correctly and false if not. If there was an error setting the bitmap.
   */
  static boolean applyExifRotation(int _maxSize, Bitmap _bitmap, ExifInterface _exif, ImageView _impl) {
    try {
      // Get the rotation of the image, if it's in portrait,
      // then we will need to rotate it to be displayed properly
      int orientation = _exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      boolean uIsPortrait = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270;
      Pair<Bitmap, Bitmap> bitmaps;
      Matrix matrix = new Matrix();

      // Here we are rotating the image to match its stored orientation
      if (uIsPortrait) {
        // The image is stored rotated by 90 or 270 degrees; only a wide bitmap gets rotated
        if (_bitmap.getHeight() / (float) _bitmap.getWidth() < 1.0f) {
          if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.setRotate(90f);
          } else {
            matrix.setRotate(270f);
          }
          bitmaps = BitmapUtils.cropToSquareByHeight(_maxSize, _bitmap, matrix);
        }
        else {
          bitmaps = BitmapUtils.cropToSquareByWidth(_maxSize, _bitmap, matrix);
        }
      } else {
        // The image is upside down when stored rotated by 180 degrees
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
          matrix.setRotate(180f);
        }

        if (_bitmap.getHeight() / (float) _bitmap.getWidth() < 1.0f) {
          bitmaps = BitmapUtils.cropToSquareByHeight(_maxSize, _bitmap, matrix);
        } else {
          bitmaps = BitmapUtils.cropToSquareByWidth(_maxSize, _bitmap, matrix);
        }
      }

      // Attempt to clean up our bitmaps now that we are done with them,
      // they are very large.  So we release them so we can free up memory sooner.
      bitmaps.second.recycle();
      _bitmap.recycle();

      if (bitmaps.first != null) {
        _impl.setImageBitmap(bitmaps.first);
        return true;
      }
    } catch(Exception e) {
      DebugLog.error(BitmapUtils.class, "error setting bitmap: " + e.getMessage());
    }
    return false;
  }
}
