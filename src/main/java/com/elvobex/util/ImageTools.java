/*
 * Prepares captured photos and the smaller images derived from them. It builds the camera intent
 * and fixes the size and orientation of the captured JPEG in place. It writes Exif date and GPS
 * tags, and renders cached large, medium, small and grid copies into the image cache directory.
 * Derived copies are decoded in two passes, bounds first and then a power-of-two sample, followed
 * by one Matrix scale and rotate. All state is static: the display-based target sizes and the
 * camera picture size are computed once and reused, and filePrefix changes every derived cache
 * name. Creation, lookup and deleteAllVersions all rebuild names through getVersionPath and
 * getGridPath, so they agree only while filePrefix stays the same.
 */
package com.elvobex.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.elvobex.camera.CameraActivity;
import com.elvobex.ex.camera2.portability.PortableSize;
import com.elvobex.model.TotalXML;
import com.elvobex.model.WorkFiles;
import com.elvobex.totalmobile.LocationService;
import com.elvobex.totalmobile.TOTALMobileApplication;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.features.FeatureManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Keeps its configuration in static fields, so sizes set by initDisplayMetrics and the prefix set
 * by setFilePrefix apply to every later call in the process.
 */
public class ImageTools {

	private static int smallSize = 160; // 480/3 (large size / 3)
	private static int mediumSize = 400; // 60% of large size
	private static int largeSize = 480; // size of screen
	/**
	 * Cached capture size filled by initPictureSize; zero means not determined yet, and only
	 * pictureHeight is tested to decide that.
	 */
	private static int pictureWidth = 0;
	private static int pictureHeight = 0;
	/**
	 * Guards initDisplayMetrics so the metrics and the three target sizes are computed once per
	 * process.
	 */
	private static boolean initialized = false;
	/**
	 * When non-empty, prepended with a dash to every name built by getVersionPath and getGridPath;
	 * changing it after files were cached makes later lookups and deleteAllVersions compute
	 * different names and miss those files.
	 */
	private static String filePrefix;
	/**
	 * Null until initDisplayMetrics runs; initPictureSize reads it when the camera yields no size.
	 */
	public static DisplayMetrics displayMetrics;

	/**
	 * Lets decodeResolvedBitmap choose its output after reading only the image bounds; resolve
	 * receives the stored width then height, and a null result or a maxSize of zero or less makes
	 * decoding return null.
	 */
	public interface ScaleResolver {
		public ScaleSpec resolve(int width, int height);
	}

	/**
	 * Output settings from a ScaleResolver: maxSize is the target long side when fitLongSide is
	 * true, else the target short side; config is used both for decoding and for remapBitmap;
	 * rotation is the degree value given to Matrix.postRotate after scaling; the remap runs only
	 * when applyEffect is set and context is non-null.
	 */
	public static class ScaleSpec {
		public int maxSize;
		public boolean fitLongSide;
		public Bitmap.Config config;
		public Context context;
		public boolean applyEffect;
		public int rotation;
	}

	/**
	 * Writes the current time as Exif DateTime, then the last known location as GPS tags; each
	 * step opens and saves the file on its own, and the GPS step writes nothing without a location
	 * or with geotagging off.
	 */
	public static void stampExif(String copyPath) {
		setExifDateTime(copyPath);
		tagLocation(copyPath);
	}

	/**
	 * Copies source into the public Pictures folder under the same name and asks the media scanner
	 * to index the copy so gallery apps list it. The folder is created before the null check, so a
	 * null source still creates it and returns false. The scan broadcast is sent whatever the copy
	 * result, and that result is what is returned.
	 */
	public static boolean saveToGallery(Context context, File source) {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		folder.mkdirs();
		update: {
			if (source == null) {
				return false;
			}
			File save = new File(folder, source.getName());
			boolean copied = FileUtil.copyFile(source, save);
			Intent mscan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mscan.setData(Uri.fromFile(new File(save.getAbsolutePath())));
			context.sendBroadcast(mscan);
			return copied;
		}
	}

	/**
	 * Stamps the current local time in the Exif DateTime layout, which separates the date parts
	 * with colons; Locale.US keeps the digits ASCII. An IOException is only printed, so callers
	 * cannot tell whether the tag was written.
	 */
	public static void setExifDateTime(String destinationFile) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
		try {
			ExifInterface saveExifInterface = new ExifInterface(destinationFile);
			saveExifInterface.setAttribute(ExifInterface.TAG_DATETIME, format.format(new Date()));
			saveExifInterface.saveAttributes();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes image cache files whose last modification is more than 4 days back by
	 * DateUtils.daysBetween, and returns true if at least one was deleted. Names starting with a
	 * dot are skipped, which keeps the .nomedia marker that hides the folder from the media
	 * scanner. A missing or unreadable folder gives a null listing and returns false.
	 */
	public static boolean cleanImageCache() {
		PathType type = PathType.ImageCache;
		String directory = FilePaths.getDirectory(type);
		File folder = new File(directory);

		// Create the .nomedia file if it doesn't exist
		File nomedia = new File(FilePaths.getDirectory(type), ".nomedia");
		if (!nomedia.exists()) {
			FileUtil.writeTextFileByPath("", nomedia.getAbsolutePath());
		}

		File[] filesInCache = folder.listFiles();
		boolean changed = false;
		if (filesInCache != null) {
			for (File f : filesInCache) {
				long days = DateUtils.daysBetween(new Date(f.lastModified()), new Date());
				if (days > 4 && !f.getName().startsWith(".")) {
					if (f.delete()) {
						changed = true;
					}
				}
			}
		}
		return changed;
	}

	public static void setFilePrefix(String filePrefix) {
		ImageTools.filePrefix = filePrefix;
	}

	/**
	 * Reads the GPS tags back as signed decimal degrees {latitude, longitude}, or null on any
	 * exception, such as a missing tag (splitting null throws) or more than three components
	 * overrunning the arrays.
	 */
	public static double[] readGpsCoordinates(String file) {
		try {
			ExifInterface exifInterface = new ExifInterface(file);

			String latitudeStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String longitudeStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			String latitudeRefStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			String longitudeRefStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

			String[] latitude = latitudeStr.split(",");
			String[] longitude = longitudeStr.split(",");

			double[] latitudeDouble = new double[3];
			double[] longitudeDouble = new double[3];

			int i = 0;
			for (String lat : latitude) {
				// Keeps only the text before '/', so each denominator is ignored; a component
				// without '/' makes indexOf return -1 and substring throw, ending in null.
				String subLat = lat.substring(0, lat.indexOf('/'));
				latitudeDouble[i] = Double.parseDouble(subLat);
				i++;
			}

			i = 0;
			for (String lon : longitude) {
				String subLat = lon.substring(0, lon.indexOf('/'));
				longitudeDouble[i] = Double.parseDouble(subLat);
				i++;
			}

			// The third numerator is divided by 3600000, matching the degree/1, minute/1, n/1000
			// layout writeGpsExif writes: "51/1,30/1,36000/1000" gives 51 + 30/60 + 36000/3600000
			// = 51.51.
			double latitudeVal = latitudeDouble[0] + latitudeDouble[1] / 60 + latitudeDouble[2] / 3600000;
			double longitudeVal = longitudeDouble[0] + longitudeDouble[1] / 60 + longitudeDouble[2] / 3600000;

			// A missing reference leaves the value positive; only S or W, in any case, negates it.
			if (!LangUtils.isEmpty(latitudeRefStr) && LangUtils.stringsEqualIgnoreCase(latitudeRefStr, "S")) {
				latitudeVal *= -1;
			}
			if (!LangUtils.isEmpty(longitudeRefStr) && LangUtils.stringsEqualIgnoreCase(longitudeRefStr, "W")) {
				longitudeVal *= -1;
			}
			return new double[]{latitudeVal, longitudeVal};

		} catch (Exception e) {
			Log.e(ImageTools.class.getSimpleName(), e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Uses whatever location LocationService has cached at call time; with none, the file is left
	 * untouched.
	 */
	public static void tagLocation(String filePath) {
		Location loc = LocationService.getLastLocation(TOTALMobileApplication.getAppContext());
		if (loc != null) {
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();
			writeGpsExif(filePath, latitude, longitude);
		}
	}

	/**
	 * Converts signed decimal degrees into Exif GPS rationals plus N/S and E/W references, only
	 * while the photos.geotag feature is enabled. Zero is written as S or W with a zero magnitude.
	 * An IOException is logged, not thrown.
	 */
	public static void writeGpsExif(String filePath, double latitude, double longitude) {
		if (!FeatureManager.getInstance().isFeatureEnabled("photos.geotag")) {
			return;
		}
		String latitudeRef = latitude > 0 ? "N" : "S";
		String longitudeRef = longitude > 0 ? "E" : "W";

		latitude = Math.abs(latitude);
		longitude = Math.abs(longitude);

		try {
			ExifInterface exifInterface = new ExifInterface(filePath);

			double decimal;
			// For 51.51: degree 51, minutes floor(0.51 * 60) = 30, and the remainder 51.51 - 51.5
			// = 0.01 times 3600000 gives about 36000 after floor, written as 36000/1000. The third
			// part is thus thousandths of a second, kept as a numerator that readGpsCoordinates
			// divides by 3600000.
			int latitudeDegree = (int) Math.floor(latitude);
			decimal = latitude - latitudeDegree;
			int latitudeMinutes = (int) Math.floor(decimal * 60);
			decimal = (latitude - (latitudeDegree + latitudeMinutes / 60.0)) * 3600000;
			int latitudeMiliseconds = (int) Math.floor(decimal);

			int longitudeDegree = (int) Math.floor(longitude);
			decimal = longitude - longitudeDegree;
			int longitudeMinutes = (int) Math.floor(decimal * 60);
			decimal = (longitude - (longitudeDegree + longitudeMinutes / 60.0)) * 3600000;
			int longitudeMiliseconds = (int) Math.floor(decimal);

			exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitudeDegree + "/1," + latitudeMinutes + "/1," + latitudeMiliseconds + "/1000");
			exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitudeDegree + "/1," + longitudeMinutes + "/1," + longitudeMiliseconds + "/1000");
			exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef);
			exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef);

			exifInterface.saveAttributes();

		} catch (IOException e) {
			Log.e(ImageTools.class.getSimpleName(), e.getLocalizedMessage());
		}
	}

	/**
	 * Finds the supported capture size with the largest pixel area and caches it; later calls
	 * return at once because pictureHeight is non-zero. Any camera error is swallowed, and an
	 * opened camera is released in finally. Without a camera size the display metrics are used
	 * with width and height swapped, so displayMetrics must be set by then or this throws.
	 */
	private static void initPictureSize() {
		if (pictureHeight != 0) {
			return;
		}

		Camera.Size match = null;
		int maxSize = 0;
		Camera camera = null;
		try {
			camera = Camera.open();
			Camera.Parameters params = camera.getParameters();
			List<Camera.Size> sizes = params.getSupportedPictureSizes();
			// The strict comparison keeps the first of several sizes with equal area.
			for (Camera.Size size : sizes) {
				int max = size.width * size.height;
				if (max > maxSize) {
					maxSize = max;
					match = size;
				}
			}
			if (match != null) {
				pictureHeight = match.height;
				pictureWidth = match.width;
			}
		} catch (Throwable cae) {
			// Camera not available, fall back to the display size below
		} finally {
			if (camera != null) {
				camera.release();
			}
		}

		if (pictureHeight == 0) {
			pictureHeight = displayMetrics.widthPixels;
			pictureWidth = displayMetrics.heightPixels;
		}
	}

	/**
	 * Builds the capture intent: the system ACTION_IMAGE_CAPTURE, or CameraActivity configured
	 * from the resolution, quality and quick-capture preferences. Either way the output file is
	 * passed as a FileProvider content URI with read and write grants, so the camera app can write
	 * into it.
	 */
	public static Intent createCameraIntent(Context context, File outputFile) {
		TOTALMobilePreferences settings = TOTALMobilePreferences.getPreferences();
		Intent i;
		if (settings.isSystemCamera()) {
			i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		} else {
			PortableSize pictureSize;
			String cameraSize = settings.getPhotoResolution();
			String[] sizes = cameraSize.split("x");
			// The resolution preference is either "original", meaning the cached largest camera
			// size, or two numbers joined by x, with the second passed first, the same order
			// getPictureSize uses. Any other single token makes sizes[1] throw out of this method.
			if (sizes.length < 2 && LangUtils.stringsEqualIgnoreCase("original", sizes[0])) {
				pictureSize = getPictureSize();
			} else {
				pictureSize = new PortableSize(Integer.parseInt(sizes[1]), Integer.parseInt(sizes[0]));
			}

			i = CameraActivity.makeIntent(context, pictureSize.getWidth(), pictureSize.getHeight(), settings.getPhotoQuality(), settings.isPhotoQuickCapture());
		}
		// The authority is the package name plus .provider; it must match a provider declared in
		// the manifest, and the file must lie under one of its configured paths, or getUriForFile
		// fails.
		Uri outFile = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", outputFile);
		i.putExtra(MediaStore.EXTRA_OUTPUT, outFile);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		return i;
	}

	/**
	 * Returns a rotated copy, or the same source object when rotation throws, for example on out
	 * of memory; callers compare the result with the input to detect that. The source is never
	 * recycled here.
	 */
	public static Bitmap rotateBitmap(Bitmap source, int angle) {
		if (source == null) {
			return source;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(angle);

		try {
			source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
		} catch (Throwable ex) {
			// Unable to rotate bitmap
		}
		return source;
	}

	/**
	 * Rotates and downscales in one matrix, taking the first number of the resolution preference
	 * as the target short side: a 4000x3000 bitmap with "1080x1920" gets scale 1080/3000 = 0.36,
	 * giving 1440x1080 before rotation. "original" or a short side already below the target only
	 * rotates. A parse or allocation failure returns the input object unchanged, which
	 * resizeFileInPlace treats as failure when rotation is needed.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int rotation, TOTALMobilePreferences prefs) {
		if (bitmap == null) {
			return bitmap;
		}
		String cameraSize = prefs.getPhotoResolution();
		String[] sizes = cameraSize.split("x");
		Matrix matrix = new Matrix();
		matrix.setRotate(rotation);

		if (sizes.length < 2 && LangUtils.stringsEqualIgnoreCase("original", sizes[0])) {
			// No resize needed, but still need to rotate
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		}
		int size = 0;
		try {
			size = Integer.parseInt(sizes[0]);
			int minDimension = Math.min(bitmap.getWidth(), bitmap.getHeight());
			if (minDimension < size) {
				// don't scale up
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			}
			// Scale is just the size we actually want, divided by minDimension
			float scale = size / (float)minDimension;
			matrix.postScale(scale, scale);

			// Rotate and scale in one step
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			return bitmap;
		} catch (Throwable ex) {
			return bitmap;
		}
	}

	/**
	 * Decodes imageFile so its long side (useLong) or short side becomes desiredSize, then rotates
	 * by rotation degrees; returns null on any failure, including an unreadable image whose decode
	 * yields null. The first pass reads only bounds, the second decodes with a power-of-two
	 * inSampleSize to limit memory, and one filtered Matrix then does the exact scale, which may
	 * also scale up.
	 */
	public static Bitmap decodeScaledBitmap(File imageFile, boolean useLong, int desiredSize, int rotation, Bitmap.Config config) {
	 	Bitmap sourceBitmap = null;
		Bitmap bitmap = null;
		BitmapFactory.Options options = null;
		int sampleSize = 1;
		int sourceWidth, sourceHeight;
		int destWidth, destHeight;
		float scaleWidth = 1.0f;
		float scaleHeight = 1.0f;
		BufferedInputStream bis = null;

		try {
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			bis = new BufferedInputStream(new FileInputStream(imageFile), 16384);
			BitmapFactory.decodeStream(bis, null, options);
			bis.close();

			// Get the sample size for the partial decode
			if (useLong) {
				int longSide = Math.max(options.outHeight, options.outWidth);
				if (longSide != desiredSize && (options.outHeight > desiredSize || options.outWidth > desiredSize)) {
					// The exponent is log2 of the short side over desiredSize, rounded: for
					// 4000x3000 and 480, log2(3000/480) = 2.64 rounds to 3, sample 8, decoding
					// about 500x375. A negative exponent casts to 0, which BitmapFactory treats as
					// 1.
					sampleSize = (int) Math.pow(2, (int) Math.round(Math.log(desiredSize / (double) Math.min(options.outHeight, options.outWidth)) / Math.log(0.5)));
				}
			} else {
				int shortSide = Math.min(options.outHeight, options.outWidth);
				if (shortSide != desiredSize && (options.outHeight > desiredSize || options.outWidth > desiredSize)) {
					// This mode measures the long side instead: 4000/480 gives log2 8.33 = 3.06,
					// rounds to 3, so sample 8 and about 500x375 again.
					sampleSize = (int) Math.pow(2, (int) Math.round(Math.log(desiredSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
				}
			}
			// Decode partial Bitmap using sampleSize
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			options.inPreferredConfig = config;
			bis = new BufferedInputStream(new FileInputStream(imageFile), 16384);
			bitmap = BitmapFactory.decodeStream(bis, null, options);
			bis.close();

			sourceWidth = bitmap.getWidth();
			sourceHeight = bitmap.getHeight();

			// Exact target with the aspect ratio kept: 500x375 fitted on the long side becomes
			// 480x360; fitted on the short side it becomes 640x480, a scale of 1.28.
			if (useLong) {
				if (sourceWidth < sourceHeight) {
					destWidth = Math.round((float)desiredSize / sourceHeight * sourceWidth);
					destHeight = desiredSize;
				} else {
					destHeight = Math.round((float)desiredSize / sourceWidth * sourceHeight);
					destWidth = desiredSize;
				}
			} else {
				if (sourceWidth > sourceHeight) {
					destWidth = Math.round((float)desiredSize / sourceHeight * sourceWidth);
					destHeight = desiredSize;
				} else {
					destHeight = Math.round((float)desiredSize / sourceWidth * sourceHeight);
					destWidth = desiredSize;
				}
			}

			scaleWidth = ((float) destWidth) / sourceWidth;
			scaleHeight = ((float) destHeight) / sourceHeight;

			// When neither size nor rotation changes, the sampled bitmap itself is returned with
			// no extra copy.
			if (scaleWidth != 1.0f || scaleHeight != 1.0f || rotation != 0) {
				// Scale or rotate if needed
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				if (rotation != 0) {
					matrix.postRotate(rotation);
				}
				// createBitmap can hand back its input, so the sampled bitmap is recycled only
				// when a new one was made.
				sourceBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				if (bitmap != sourceBitmap) {
					bitmap.recycle();
				}
				return sourceBitmap;
			} else {
				return bitmap;
			}
		} catch (Throwable e) {
			if (bis != null) {
				try { bis.close(); } catch (Throwable aa) { }
			}
			if (bitmap != null) {
				try { bitmap.recycle(); } catch (Throwable aa) { }
			}
		}
		return null;
	}

	/**
	 * Same two-pass decode as decodeScaledBitmap, but size, fit side, config and rotation come
	 * from resolver once the bounds are known, the decode dithers, and the result may go through
	 * remapBitmap. In short-side mode subsampling happens only when the short side exceeds
	 * maxSize, while the exact step still fits the short side to maxSize, scaling up if it is
	 * smaller.
	 */
	public static Bitmap decodeResolvedBitmap(File imageFile, ScaleResolver resolver) {
		Bitmap sourceBitmap = null;
		Bitmap bitmap = null;
		BitmapFactory.Options options = null;
		int sampleSize = 1;
		int sourceWidth, sourceHeight;
		int destWidth, destHeight;
		float scaleWidth = 1.0f;
		float scaleHeight = 1.0f;
		BufferedInputStream bis = null;

		try {
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			bis = new BufferedInputStream(new FileInputStream(imageFile), 16384);
			BitmapFactory.decodeStream(bis, null, options);
			bis.close();

			ScaleSpec spec = resolver.resolve(options.outWidth, options.outHeight);
			if (spec == null || spec.maxSize <= 0) {
				return null;
			}

			if (spec.fitLongSide) {
				int longSide = Math.max(options.outHeight, options.outWidth);
				if (longSide != spec.maxSize && (options.outHeight > spec.maxSize || options.outWidth > spec.maxSize)) {
					sampleSize = (int) Math.pow(2, (int) Math.round(Math.log(spec.maxSize / (double) Math.min(options.outHeight, options.outWidth)) / Math.log(0.5)));
				}
			} else {
				int shortSide = Math.min(options.outHeight, options.outWidth);
				if (shortSide > spec.maxSize && (options.outHeight > spec.maxSize || options.outWidth > spec.maxSize)) {
					sampleSize = (int) Math.pow(2, (int) Math.round(Math.log(spec.maxSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
				}
			}

			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			options.inPreferredConfig = spec.config;
			options.inDither = true;
			bis = new BufferedInputStream(new FileInputStream(imageFile), 16384);
			bitmap = BitmapFactory.decodeStream(bis, null, options);
			bis.close();

			sourceWidth = bitmap.getWidth();
			sourceHeight = bitmap.getHeight();

			if (spec.fitLongSide) {
				if (sourceWidth < sourceHeight) {
					destWidth = Math.round((float) spec.maxSize / sourceHeight * sourceWidth);
					destHeight = spec.maxSize;
				} else {
					destHeight = Math.round((float) spec.maxSize / sourceWidth * sourceHeight);
					destWidth = spec.maxSize;
				}
			} else {
				if (sourceWidth > sourceHeight) {
					destWidth = Math.round((float) spec.maxSize / sourceHeight * sourceWidth);
					destHeight = spec.maxSize;
				} else {
					destHeight = Math.round((float) spec.maxSize / sourceWidth * sourceHeight);
					destWidth = spec.maxSize;
				}
			}

			scaleWidth = ((float) destWidth) / sourceWidth;
			scaleHeight = ((float) destHeight) / sourceHeight;

			if (scaleWidth != 1.0f || scaleHeight != 1.0f || spec.rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				if (spec.rotation != 0) {
					matrix.postRotate(spec.rotation);
				}
				sourceBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				if (bitmap != sourceBitmap) {
					bitmap.recycle();
				}
				bitmap = sourceBitmap;
			} else {
				Log.i(ImageTools.class.getSimpleName(), "skip scale/rotate");
			}

			// remapBitmap recycles the bitmap it receives once the pixels are copied, so only the
			// returned bitmap may be used afterwards.
			if (spec.applyEffect && spec.context != null) {
				bitmap = remapBitmap(spec.context, bitmap, spec.config);
			}
			return bitmap;
		} catch (Throwable e) {
			if (bis != null) {
				try { bis.close(); } catch (Throwable aa) { }
			}
			if (bitmap != null) {
				try { bitmap.recycle(); } catch (Throwable aa) { }
			}
		}
		return null;
	}

	/**
	 * Maps the Exif orientation tag to the degrees needed for upright display, 90, 180 or 270;
	 * normal, missing, mirrored or transposed orientations and read failures all give 0.
	 */
	public static int getExifRotation(File file) {
		int rotate = 0;
		try {
			int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
			}
		} catch (Throwable ee) {
			// Unable to read Exif data
		}
		return rotate;
	}

	/**
	 * Bakes the Exif rotation into the pixels of imageFile, re-encoding it as JPEG at quality 100
	 * into a .tmp file that then replaces the original. Returns true when no rotation is needed or
	 * the sequence runs without an exception, false otherwise.
	 */
	public static boolean rotateFileUpright(File imageFile) {
		int rotate = getExifRotation(imageFile);
		if (rotate == 0) {
			return true;
		}
		File tmpOutputFile = new File(imageFile.getAbsolutePath() + ".tmp");
		ExifInterface exif = null;
		Bitmap bitmap = null;
		Bitmap tmpBitmap = null;
		FileOutputStream fos = null;
		try {
			tmpBitmap = BitmapDecoder.decodeBitmap(imageFile);
			bitmap = rotateBitmap(tmpBitmap, rotate);
			// rotateBitmap returns its input when rotation fails, so an identical object means
			// nothing was rotated.
			if (bitmap == tmpBitmap) {
				throw new IOException("Unable to rotate");
			}
			if (rotate != 0) {
				// Set the original file to upright, since we are applying the rotation now
				exif = new ExifInterface(imageFile.getAbsolutePath());
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
				exif.saveAttributes();
			}
			fos = new FileOutputStream(tmpOutputFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			imageFile.delete();
			tmpOutputFile.renameTo(imageFile);
			return true;
		} catch (Throwable ex) {
			// Unable to rotate
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (Throwable aa) { }
			}

			if (bitmap != null) {
				try { bitmap.recycle(); } catch (Throwable aa) { }
			}

			if (tmpBitmap != null) {
				try { tmpBitmap.recycle(); } catch (Throwable aa) { }
			}
			// Removes the temporary file left by a failure; after a successful rename no file has
			// that name any more.
			tmpOutputFile.delete();
			System.gc();
		}
		return false;
	}

	/**
	 * Resizes and uprights a captured photo in place using the resolution and quality preferences,
	 * then stamps date and location Exif. Returns false for a missing file, null prefs or any
	 * exception, and true without changes when no picture size can be determined. Uses the same
	 * .tmp replace sequence as rotateFileUpright.
	 */
	public static boolean resizeFileInPlace(File imageFile, TOTALMobilePreferences prefs) {
		if (imageFile == null || !imageFile.exists()) {
			return false;
		}
		if (prefs == null) {
			return false;
		}
		initPictureSize();
		if (pictureHeight * pictureWidth == 0) {
			return true;
		}

		// Read the quality
		int quality = prefs.getPhotoQuality();
		int rotate = getExifRotation(imageFile);

		File tmpOutputFile = new File(imageFile.getAbsolutePath() + ".tmp");
		ExifInterface exif = null;
		Bitmap bitmap = null;
		Bitmap tmpBitmap = null;
		FileOutputStream fos = null;
		try {
			tmpBitmap = BitmapDecoder.decodeBitmap(imageFile);
			bitmap = scaleBitmap(tmpBitmap, rotate, prefs);
			// A scaling failure without rotation still writes the unscaled pixels; only a needed
			// rotation that did not happen aborts.
			if (rotate != 0 && bitmap == tmpBitmap) {
				throw new IOException("Unable to rotate");
			}

			if (rotate != 0) {
				// Set the original file to upright, since we are applying the rotation now
				exif = new ExifInterface(imageFile.getAbsolutePath());
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
				exif.saveAttributes();
			}

			fos = new FileOutputStream(tmpOutputFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.close();
			imageFile.delete();
			tmpOutputFile.renameTo(imageFile);

			// The re-encoded file carries no tags from the original, so date and location are
			// written to the final file after the rename.
			stampExif(imageFile.getAbsolutePath());
			return true;
		} catch (Throwable ex) {
			// Unable to resize
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (Throwable aa) { }
			}

			if (bitmap != null) {
				try { bitmap.recycle(); } catch (Throwable aa) { }
			}

			if (tmpBitmap != null) {
				try { tmpBitmap.recycle(); } catch (Throwable aa) { }
			}
			tmpOutputFile.delete();
			System.gc();
		}
		return false;
	}

	/**
	 * Moves a bitmap's pixels through a memory-mapped file in the app files directory and rebuilds
	 * a bitmap of the given config from them, recycling the input once copied. The mapping is
	 * width*height*2 bytes for RGB_565 and 4 otherwise, so 480x360 in ARGB_8888 maps 691200 bytes.
	 * Every call uses the same bitmap.bytes file and deletes it on success.
	 */
	public static Bitmap remapBitmap(Context context, Bitmap bitmap, Bitmap.Config config) {
		RandomAccessFile memoryFile = null;
		Bitmap reserve = null;
		FileChannel fc = null;
		MappedByteBuffer byteBuffer = null;
		int width, height;
		File cacheFile = null;

		try {
			cacheFile = new File(AppStorage.getExistingInstance().getFilesDirectory(context), "bitmap.bytes");
			memoryFile = new RandomAccessFile(cacheFile, "rw");
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			fc = memoryFile.getChannel();
			byteBuffer = fc.map(FileChannel.MapMode.READ_WRITE, 0, width * height * (config == Bitmap.Config.RGB_565 ? 2 : 4));
			bitmap.copyPixelsToBuffer(byteBuffer);
			bitmap.recycle();
			reserve = Bitmap.createBitmap(width, height, config);
			byteBuffer.position(0);
			reserve.copyPixelsFromBuffer(byteBuffer);
			fc.close();
			memoryFile.close();
			cacheFile.delete();
			return reserve;
		} catch (Throwable ee) {
			// Suppress critical errors; keep the new bitmap once it exists
			if (reserve != null) {
				return reserve;
			}
		}
		// If the failure came after the input was recycled, nothing usable remains and null is
		// returned; otherwise the input comes back unchanged.
		if (bitmap.isRecycled()) {
			return null;
		}
		return bitmap;
	}

	/**
	 * Returns the cached capture size as a PortableSize built with pictureWidth then
	 * pictureHeight, going through a height x width string; the fixed "2016x3040" is used only
	 * when a dimension is still zero and yields 3040 then 2016.
	 */
	public static PortableSize getPictureSize() {
		initPictureSize();
		String strSize;
		if (pictureHeight == 0 || pictureWidth == 0) {
			// 2016x3040
			strSize = "2016x3040";
		} else {
			strSize = Integer.toString(pictureHeight) + "x" + Integer.toString(pictureWidth);
		}
		String[] dimensions = strSize.split("x");
		return new PortableSize(Integer.parseInt(dimensions[1]), Integer.parseInt(dimensions[0]));
	}

	/**
	 * Names the file with a random lowercase UUID plus .jpg under the XML working path, so each
	 * call gets a fresh name.
	 */
	public static File newXmlImageFile(TotalXML xml) {
		String filename = generateUuid().toLowerCase();
		return new File(xml.getWorkingPath() + "/" + filename + ".jpg");
	}

	/**
	 * Random version-4 UUID in its 36-character hyphenated text form.
	 */
	public static String generateUuid() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
	
	public static File createImageFile(WorkFiles workFiles) {
		String string = generateUuid().toLowerCase();

		// this is the lowercase version
		return new File(workFiles.getWorkFileDirectory() + "/" + string + ".jpg");
	}

	/**
	 * Quality 100, and an existing cached file is reused.
	 */
	public static File getVersionFile(File originalFile, ALMPhotoVersion versionType) {
		return getVersionFileQuality(originalFile, versionType, 100);
	}

	public static File getVersionFileQuality(File originalFile, ALMPhotoVersion versionType, int quality) {
		return createVersionFile(originalFile, versionType, quality, false);
	}

	/**
	 * Creates or reuses the cached JPEG for one size version: large fits the short side to
	 * largeSize, medium and small fit the long side to mediumSize or smallSize. An existing file
	 * is returned unless ignoreCache; otherwise it is deleted and rebuilt. Returns null for a
	 * missing original or on failure, after deleting the partial target.
	 */
	public static File createVersionFile(File originalFile, ALMPhotoVersion versionType, int quality, boolean ignoreCache) {
		if (originalFile == null || !originalFile.exists()) {
			return null;
		}

		int desiredSize = mediumSize;
		Bitmap targetBitmap = null;
		// default to medium
		boolean descaleLongSide = true;
		switch (versionType) {
			case ALMPhotoVersionLarge:
				desiredSize = largeSize;
				descaleLongSide = false;
				break;
			case ALMPhotoVersionMedium:
				desiredSize = mediumSize;
				break;
			case ALMPhotoVersionSmall:
				desiredSize = smallSize;
				break;
		}

		File targetFile = getVersionPath(originalFile, versionType);
		if (targetFile.exists() && !ignoreCache) {
			return targetFile;
		} else {
			targetFile.delete();
		}

		int rotate = 0;
		try {
			// Only orientation value 6 (rotate 90) is honoured; any other value gives 0, and a
			// missing tag makes equals throw, which also leaves 0.
			rotate = new ExifInterface(originalFile.getAbsolutePath()).getAttribute(ExifInterface.TAG_ORIENTATION).equals("6") ? 90 : 0;
		} catch (Throwable aa) {
			// Unable to determine rotation
		}

		BufferedOutputStream fos = null;
		// Create the new photo
		try {
			targetBitmap = decodeScaledBitmap(originalFile, descaleLongSide, desiredSize, rotate, null);
			fos = new BufferedOutputStream(new FileOutputStream(targetFile), 16384);
			targetBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			// Write out the buffered image before the Exif data is added
			fos.flush();
			stampExif(targetFile.getAbsolutePath());
			return targetFile;
		} catch (Throwable ee) {
			if (targetFile != null) {
				try { targetFile.delete(); } catch (Throwable aa) { }
			}
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (Throwable aa) { }
			}
			if (targetBitmap != null) {
				try { targetBitmap.recycle(); } catch (Throwable aa) { }
			}
			System.gc();
		}
		return null;
	}

	/**
	 * Reads the default display once and derives the target sizes from its width: 1080 pixels
	 * gives large 1080, medium 648 and small 360. Later calls, even with another context, change
	 * nothing.
	 */
	public static void initDisplayMetrics(Context context) {
		if (initialized) {
			return;
		}
		initialized = true;
		displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		largeSize = displayMetrics.widthPixels;
		mediumSize = (int) (largeSize * 0.6);
		smallSize = (largeSize / 3);
	}

	/**
	 * Takes the extension without its dot and matches jpg or png case-insensitively; jpeg and
	 * every other type return false.
	 */
	public static boolean isImageFile(String extension) {
		if (LangUtils.stringsEqualIgnoreCase(extension, "jpg")) {
			return true;
		}
		if (LangUtils.stringsEqualIgnoreCase(extension, "png")) {
			return true;
		}
		return false;
	}

	/**
	 * Parses Exif DateTime in the layout setExifDateTime writes. Without the tag it falls back to
	 * the file's modification time, which is the epoch for a missing file; any exception,
	 * including a parse error, gives the current time.
	 */
	public static Date getExifDate(String filePath) {
		try {
			ExifInterface exifInterface = new ExifInterface(filePath);
			String dateTimeStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
			if (!LangUtils.isEmpty(dateTimeStr)) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
				return dateFormat.parse(dateTimeStr);
			} else {
				// Use the file date if we do not have Exif date
				return new Date(new File(filePath).lastModified());
			}
		} catch (Throwable ee) {
			Log.e(ImageTools.class.getSimpleName(), ee.getLocalizedMessage());
		}
		return new Date();
	}

	/**
	 * Maps a source photo to its cached version file in the image cache: extension dropped,
	 * filePrefix and a dash prepended when set, then _large, _medium or _small plus .jpg. With
	 * prefix p, "abc.png" for medium gives p-abc_medium.jpg and "abc_small.jpg" gives
	 * p-abc_small_medium.jpg. Only the file name is used, so equal names from different folders
	 * share one cache entry.
	 */
	public static File getVersionPath(File inputFile, ALMPhotoVersion version) {
		String oldPath = inputFile.getName();
		String lastExt = "";
		String postfix = "";

		// Remove the extension
		int lastSlash = oldPath.lastIndexOf('.');
		if (lastSlash != -1) {
			lastExt = oldPath.substring(lastSlash + 1);
			if (lastExt.length() > 0) {
				lastExt = "." + lastExt;
			}
			oldPath = oldPath.substring(0, lastSlash);
		}

		// The trimmed names are not kept, so a size suffix stays part of the name
		if (oldPath.endsWith("_large")) {
			postfix = "_large";
			oldPath.substring(0, oldPath.length() - postfix.length());
		} else if (oldPath.endsWith("_medium")) {
			postfix = "_medium";
			oldPath.substring(0, oldPath.length() - postfix.length());
		} else if (oldPath.endsWith("_small")) {
			postfix = "_small";
			oldPath.substring(0, oldPath.length() - postfix.length());
		}
		if (!LangUtils.isEmpty(filePrefix)) {
			oldPath = filePrefix + "-" + oldPath;
		}
		File versionFile;

		switch (version) {
			case ALMPhotoVersionLarge:
				versionFile = new File(FilePaths.getDirectory(PathType.ImageCache), oldPath + "_large" + ".jpg");
				break;
			case ALMPhotoVersionMedium:
				versionFile = new File(FilePaths.getDirectory(PathType.ImageCache), oldPath + "_medium" + ".jpg");
				break;
			// Every value other than large or medium, small included, maps to the _small name.
			default:
				versionFile = new File(FilePaths.getDirectory(PathType.ImageCache), oldPath + "_small" + ".jpg");
		}
		return versionFile;
	}

	/**
	 * Builds the grid thumbnail path as the image cache directory string followed by the prefixed
	 * name and _grid.jpg. The directory is joined by plain concatenation, so it must end with a
	 * separator, and the extension is cut at the last dot of the whole path.
	 */
	public static File getGridPath(File inputFile) {
		String oldPath = FileUtil.getFileName(inputFile.getAbsolutePath());
		String lastExt = "";

		if (!LangUtils.isEmpty(filePrefix)) {
			oldPath = filePrefix + "-" + oldPath;
		}

		oldPath = FilePaths.getDirectory(PathType.ImageCache) + oldPath;

		// Remove the extension
		int lastSlash = oldPath.lastIndexOf('.');
		if (lastSlash != -1) {
			lastExt = oldPath.substring(lastSlash + 1);
			if (lastExt.length() > 0) {
				lastExt = "." + lastExt;
			}
			oldPath = oldPath.substring(0, lastSlash);
		}

		// The trimmed names are not kept, so a size suffix stays part of the name
		if (oldPath.endsWith("_large")) {
			oldPath.substring(0, oldPath.length() - "_large".length());
		} else if (oldPath.endsWith("_medium")) {
			oldPath.substring(0, oldPath.length() - "_medium".length());
		} else if (oldPath.endsWith("_small")) {
			oldPath.substring(0, oldPath.length() - "_small".length());
		}
		return new File(oldPath + "_" + "grid" + ".jpg");
	}

	/**
	 * Cache location that keeps the input's own last path segment with no prefix or suffix; a null
	 * input returns null.
	 */
	public static File getCachePath(File inputFile) {
		if (inputFile == null) {
			return null;
		}
		String oldPath = FileUtil.getLastSegment(inputFile.getAbsolutePath());
		File versionFile = new File(FilePaths.getDirectory(PathType.ImageCache), oldPath);
		return versionFile;
	}

	/**
	 * Removes the three size versions and the grid image of inputFile; the paths are recomputed,
	 * so the current filePrefix must match the one used when they were created.
	 */
	public static void deleteAllVersions(File inputFile) {
		File largePath = getVersionPath(inputFile, ALMPhotoVersion.ALMPhotoVersionLarge);
		if (largePath.exists()) {
			largePath.delete();
		}
		File mediumPath = getVersionPath(inputFile, ALMPhotoVersion.ALMPhotoVersionMedium);
		if (mediumPath.exists()) {
			mediumPath.delete();
		}
		File smallPath = getVersionPath(inputFile, ALMPhotoVersion.ALMPhotoVersionSmall);
		if (smallPath.exists()) {
			smallPath.delete();
		}
		File gridPath = getGridPath(inputFile);
		if (gridPath.exists()) {
			gridPath.delete();
		}
	}

	public static File getGridImage(File sourceFile, int dim) {
		return createGridImage(sourceFile, dim, 100, false);
	}

	/**
	 * Creates or reuses a grid thumbnail whose long side is dim pixels. A cached file is reused
	 * only when it is non-empty and ignoreCaching is false; otherwise it is deleted and rebuilt.
	 * No Exif is stamped here. The finally block closes the buffered stream, flushing the JPEG
	 * before the caller receives the file; any failure returns null.
	 */
	public static File createGridImage(File sourceFile, int dim, int quality, boolean ignoreCaching) {
		if (sourceFile == null || !sourceFile.exists()) {
			return null;
		}

		Bitmap targetBitmap = null;
		File targetFile = getGridPath(sourceFile);
		if (targetFile.exists() && targetFile.length() != 0 && !ignoreCaching) {
			return targetFile;
		} else {
			targetFile.delete();
		}

		int rotate = 0;
		try {
			rotate = new ExifInterface(sourceFile.getAbsolutePath()).getAttribute(ExifInterface.TAG_ORIENTATION).equals("6") ? 90 : 0;
		} catch (Throwable aa) {
			// Unable to determine rotation
		}

		BufferedOutputStream fos = null;
		try {
			targetBitmap = decodeScaledBitmap(sourceFile, true, dim, rotate, null);
			fos = new BufferedOutputStream(new FileOutputStream(targetFile), 16384);
			targetBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			return targetFile;
		} catch (Throwable ignored) {
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (Throwable aa) { }
			}
			if (targetBitmap != null) {
				try { targetBitmap.recycle(); } catch (Throwable aa) { }
			}
			System.gc();
		}
		return null;
	}

	/**
	 * Selects the target size, the fitted side and the file suffix for a cached size version.
	 */
	public enum ALMPhotoVersion {
		ALMPhotoVersionLarge,
		ALMPhotoVersionMedium,
		ALMPhotoVersionSmall};
}
