package com.galneno.controls.statics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Static helpers that turn objects, bitmaps, strings and files into Base64 text and back. Every
 * method returns null on null input or on failure instead of throwing.
 */
public class Serializer {

	public static final String TAG = "SERIALIZER";

	public static String ObjectToString(Object o) {
		if (o == null) {
			return null;
		} else {
			try {
				// Serialize object
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);

				// Serialize possible bitmaps
				if (o instanceof Bitmap) {
					// Bitmap is not Java-serializable, so it is stored as PNG bytes wrapped in a
					// byte[] object. StringToObject therefore returns that byte[], not a Bitmap;
					// use StringToBitmap to get it back.
					Bitmap bitmap = (Bitmap) o;
					ByteArrayOutputStream bitmapBAOS = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapBAOS);
					oos.writeObject(bitmapBAOS.toByteArray());
				} else
					oos.writeObject(o);
				// Closing flushes the ObjectOutputStream's block buffer into baos; reading baos
				// before this would give truncated data.
				oos.close();

				// Convert the byte array to string
				return new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
			} catch (Exception e) {
				Log.e(TAG, "Failed to serialize object " + o.toString());
				return null;
			}
		}
	}

	public static Object StringToObject(String serialized) {
		return StringToObject(serialized, null);
	}

	/**
	 * If the object is not an instance of instance_class, the cast throws inside the try and the
	 * method returns null.
	 */
	public static Object StringToObject(String serialized, Class<?> instance_class) {
		if (serialized == null || serialized.equals(""))
			return null;
		else {
			try {
				// Unpack input serialized string to byte array
				byte[] unserialized_bytes = Base64.decode(serialized, Base64.DEFAULT);

				// Unpack the byte array
				ByteArrayInputStream bais = new ByteArrayInputStream(unserialized_bytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				Object o = ois.readObject();
				ois.close();

				// Bring the object to the expected form
				if (instance_class != null)
					return Class.forName(instance_class.getName()).cast(o);
				return o;
			} catch (Exception e) {
				Log.e(TAG, "Failed to unserialize string " + serialized);
				return null;
			}
		}
	}

	public static String BitmapToString(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		else
			return Bitmaps.encodeBitmapToBase64(bitmap);
	}

	public static Bitmap StringToBitmap(String serialized) {
		if (serialized == null || serialized.equals(""))
			return null;
		else {
			try {
				// Unpack input serialized string to byte array
				byte[] unserialized_bytes = Base64.decode(serialized, Base64.DEFAULT);

				// Unpack the byte array
				ByteArrayInputStream bais = new ByteArrayInputStream(unserialized_bytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				// Only the byte[] form written by ObjectToString passes this cast. Anything else
				// throws and falls to the raw-image attempt below.
				byte[] bitmap_bytes = (byte[]) ois.readObject();
				ois.close();

				// Decode the bitmap bytes
				return BitmapFactory.decodeByteArray(bitmap_bytes, 0, bitmap_bytes.length);
			} catch (Exception e) {
				// Fallback: treat the string as Base64 of encoded image file bytes. BitmapFactory
				// returns null rather than throwing for bytes it cannot decode. Both errors are
				// printed only when the Base64 decoding itself fails.
				try {
					// Fall back to plain Base64 encoded image data
					return BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(serialized.getBytes(), Base64.DEFAULT)));
				} catch (Exception e1) {
					ErrorHandler.PrintError(e);
					ErrorHandler.PrintError(e1);
					return null;
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------------------
	// Base 64 encoding/decoding
	// ------------------------------------------------------------------------------------------------------------------------------------------------------

	public static String EncodeBase64(String s) {
		return EncodeBase64(s, null);
	}

	public static String EncodeBase64(String s, String encoding) {
		// Check if given input string is null
		if (s == null)
			return null;
		try {
			// Encode the string
			if (encoding != null)
				return new String(Base64.encode(s.getBytes(encoding), Base64.DEFAULT), encoding);
			else
				return new String(Base64.encode(s.getBytes(), Base64.DEFAULT));
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
			return null;
		}
	}

	public static String DecodeBase64(String s) {
		return DecodeBase64(s, null);
	}

	public static String DecodeBase64(String s, String encoding) {
		// Check if given input string is null
		if (s == null)
			return null;
		try {
			// Decode the string
			if (encoding != null)
				return new String(Base64.decode(s.getBytes(encoding), Base64.DEFAULT), encoding);
			else
				return new String(Base64.decode(s.getBytes(), Base64.DEFAULT));
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
			return null;
		}
	}

	/**
	 * Streams the file through the encoder in 10 KB chunks, so the whole raw file is never held in
	 * memory. Base64.DEFAULT inserts line breaks in the output. Returns null if opening or reading
	 * fails.
	 */
	public static String EncodeBase64(File file) {
		// Check if given input file is null
		if (file == null)
			return null;

		String result = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		FileInputStream fis = null;
		Base64OutputStream b64os = null;
		try {
			// Open input file
			fis = new FileInputStream(file.getAbsolutePath());

			// Define a read buffer
			byte[] data = new byte[10240];
			int read;

			// Define a Base64OutputStream
			b64os = new Base64OutputStream(baos, Base64.DEFAULT);
			// read returns -1 at end of file. Only the first read bytes of the buffer are valid on
			// each pass.
			while ((read = fis.read(data)) != -1)
				b64os.write(data, 0, read);

			// Finish the encoding so the trailing bytes are written, then collect the result
			b64os.close();
			result = baos.toString();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (Exception e) {
				}

			if (b64os != null)
				try {
					b64os.close();
				} catch (Exception e) {
				}

			try {
				baos.close();
			} catch (Exception e) {
			}
		}

		// Return the result
		return result;
	}
}
