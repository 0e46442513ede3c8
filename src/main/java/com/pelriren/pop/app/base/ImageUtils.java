/*
 * Saves bitmaps as JPEG files under the external storage DCIM folder, loads them back with an
 * optional EXIF-based rotation, and deletes them. All three methods build the path the same way
 * from a base name and the bTemp flag. Temp files go into a DCIM subfolder with a ".tmp" suffix,
 * and the others go straight into DCIM with ".JPG". The base name returned by saveImageToFile is
 * the form that loadImageFromFile and deleteTempFile take back. Exceptions in save and load are
 * printed and turned into a null result.
 */
package com.pelriren.pop.app.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {

    public static final String LOGTAG = "Utils";  // Tag for running log

    /**
     * Save an image to file with JPEG format.
     * Returns the base name of the saved file, or null on failure.
     */
    public static String saveImageToFile(String filename, Bitmap image, boolean bTemp, boolean bReplace)
    {
        try {
            File out = null;
            String filePath;
            
            File rootsd = Environment.getExternalStorageDirectory();
            // The temp subfolder is created on every save, even when bTemp is false, and the
            // result of mkdir is ignored, so a failure only shows up later when the file is
            // created.
            File foldersd = new File(rootsd.getAbsolutePath() + "/DCIM/" + Global.TEMP_FILE_DIR);
            if (!foldersd.exists()) {
                foldersd.mkdir();
            }

            String basename = filename;

            // Each temp save reuses one fixed path per filename, so an older temp copy is deleted
            // and replaced.
            if (bTemp) {
               filePath = rootsd.getAbsolutePath() + "/DCIM/" + Global.TEMP_FILE_DIR + "/" + filename + ".tmp";
               out = new File(filePath);
               // delete existing file with same name
               if (out.exists()) {
                   out.delete();
               } 
            } else {
                // Non-temp saves never overwrite anything. They try "<filename>_new", then
                // "_new_1", "_new_2" and so on until a free name is found. For example, if
                // photo_new.JPG and photo_new_1.JPG exist, the file becomes photo_new_2.JPG.
                basename = filename + "_new";
                filePath = rootsd.getAbsolutePath() + "/DCIM/" + basename + ".JPG";               
                out = new File(filePath);
                int temp = 1;
                while (out.exists()) {
                    basename = filename + "_new_" + temp;
                    filePath = rootsd.getAbsolutePath() + "/DCIM/" + basename + ".JPG";
                    out = new File(filePath);
                    temp++;
                }
            }
            Log.v(LOGTAG, "Save to Gallery filename=" + filePath);

            out.createNewFile();
            // Temp files are also marked for removal when the VM exits normally.
            if (bTemp)
               out.deleteOnExit();
            FileOutputStream fOut = new FileOutputStream(out);
            image.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.close();
            // The returned name has no directory or extension, matching what the load and delete
            // methods expect.
            return basename;

        } catch(Exception e) {
        	e.printStackTrace();
        	return null;
        }
    }
    
    /**
     * Builds the path as saveImageToFile does and decodes the image at full size. If the file is
     * missing, decodeFile returns null and the following getWidth call throws, so the method
     * returns null.
     */
    public static Bitmap loadImageFromFile(Context ctxt, String filename, boolean bTemp, boolean isLoadFromCamera) {
    	try {
            String sourceFilename = null;
            File rootsd = Environment.getExternalStorageDirectory();            

            if (bTemp) {
                sourceFilename = rootsd.getAbsolutePath() + "/DCIM/" + Global.TEMP_FILE_DIR + "/" + filename + ".tmp";
            } else {
            	sourceFilename = rootsd.getAbsolutePath() + "/DCIM/" + filename + ".JPG";               
            }
            
            // This first pass reads only the dimensions. Both passes decode the same file, so
            // outWidth and outHeight match the full bitmap and serve as the crop size for
            // createBitmap below.
            BitmapFactory.Options o2 = new BitmapFactory.Options();
        	o2.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(sourceFilename, o2);        	

    		BitmapFactory.Options option = new BitmapFactory.Options();
            Bitmap bm = BitmapFactory.decodeFile(sourceFilename, option);
            int w = bm.getWidth();
            int h = bm.getHeight();
            
            // Rotate landscape camera images according to the EXIF orientation
            int finalRotationDegree = 0;
            // Only camera images that are wider than tall consult EXIF, with 1 (normal) as the
            // default. Undefined maps to 270, and the 90, 180 and 270 tags map to their own
            // angles. Every other value, including normal and the flipped ones, leaves 0.
            if (isLoadFromCamera)
            {
                if ( w > h ) 
                {
                    ExifInterface exif = new ExifInterface(sourceFilename);
                    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                    Log.d("", "Orientation = " + rotation);
                    switch (rotation)
                    {
                        case ExifInterface.ORIENTATION_UNDEFINED:
                            finalRotationDegree = 270;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            finalRotationDegree = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            finalRotationDegree = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            finalRotationDegree = 270;
                            break;
                        default:
                            break;
                    }
                }
            }
            
            // Rotates about the bitmap centre. createBitmap applies the matrix with filtering, so
            // the result takes the rotated bounds: for example, 4000x3000 turned 90 degrees
            // becomes 3000x4000.
            Matrix matrix = new Matrix();
            matrix.setRotate(finalRotationDegree, (float) w / 2, (float) h / 2);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, o2.outWidth, o2.outHeight, matrix, true);
            
    		return rotatedBitmap;

        } catch(Exception e) {
        	e.printStackTrace();
        	return null;
        }	            
    }
    
    /**
     * Uses the same path scheme as saving. The result of delete is ignored, so a missing file is
     * silently skipped.
     */
    public static void deleteTempFile(String filename, boolean bTemp) {
        String sourceFilename = null;
        File rootsd = Environment.getExternalStorageDirectory();            

        if (bTemp) {
            sourceFilename = rootsd.getAbsolutePath() + "/DCIM/" + Global.TEMP_FILE_DIR + "/" + filename + ".tmp";
        } else {
        	sourceFilename = rootsd.getAbsolutePath() + "/DCIM/" + filename + ".JPG";               
        }        	

        File out = new File(sourceFilename);
        out.delete();
    }
    
}
