/*
 * Provides static file-system helpers for an Android app: it resolves the app's internal, cache
 * and external storage paths, then reads, writes, copies, zips and unzips files, and trims a cache
 * of prefixed files by age or size. Initialize or SetFilesDirectory must run before any helper
 * that builds a path from CacheDirectory or FilesDirectory, and SetFilesPrefix and SetFilesSuffix
 * replace the filters that decide which cache files count as managed. Cache files are named
 * FILES_PREFIX plus the MD5 hex of a key or URL, which links GetTempFileByUrl, LoadState and the
 * clearing methods. Almost every method catches its own exceptions, hands them to
 * ErrorHandler.PrintError, and returns false, null, "" or 0 rather than throwing.
 */
package com.galneno.controls.statics;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class LocalFiles
{
    public static final String FILE_MANAGER = "file_manager";

    // sizes in bytes
    public static final long MB_1 = 1048576L;
    public static final long MB_10 = 10485760L;
    public static final long MB_100 = 104857600L;
    public static final long MB_2 = 2097152L;
    public static final long MB_20 = 20971520L;
    public static final long MB_3 = 3145728L;
    public static final long MB_4 = 4194304L;
    public static final long MB_5 = 5242880L;
    public static final long MB_50 = 52428800L;

    public static String SP_FACEBOOK = "";
    public static String SP_PREFERENCES = "";
    public static String SP_USER = "";

    /**
     * Used by SetFilesDirectory as the SharedPreferences file name that holds the "store" setting;
     * Initialize only logs when it is still empty.
     */
    public static String USER_PREFERENCES = "";

    /**
     * Evaluated once during class initialization, before FILES_FILTER is assigned further down, so
     * its value is fixed for the life of the loaded class.
     */
    public static final boolean CanWriteInSD = SetCanWriteToSD();

    // variables
    public static String FilesDirectory = "";
    /**
     * After Initialize or SetFilesDirectory this ends with "/", and cache paths are built by plain
     * string concatenation onto it.
     */
    public static String CacheDirectory = "";
    /**
     * Matched case-sensitively against lowercased file names by FILES_FILTER, and prepended to
     * every cache file name this class creates.
     */
    public static String FILES_PREFIX = "";
    public static String SUFFIX_DOWNLOADING = ".downloading";

    /**
     * Replaced in Initialize by the SECONDARY_STORAGE or EXTERNAL_STORAGE environment value when
     * either is set.
     */
    public static String SDCARD_ROOT = Environment.getExternalStorageDirectory().toString();
    /**
     * Application.context is dereferenced during class initialization, so it must already be set
     * when LocalFiles is first touched; the ternary adds "/" only when the root lacks one.
     */
    public static String ExternalFilesDirectory = Strings.NullToEmpty(SDCARD_ROOT) + (!Strings.NullToEmpty(SDCARD_ROOT).endsWith("/") ? "/" : "") +
            "Android/data/" + Application.context.getPackageName() + "/files/";
    public static String ExternalDownloadDirectory = Strings.NullToEmpty(SDCARD_ROOT) + (!Strings.NullToEmpty(SDCARD_ROOT).endsWith("/") ? "/" : "") +
            "download/";

    /**
     * True only once both directories hold a path and FILES_FILTER exists, which Initialize or
     * SetFilesDirectory plus the static filter provide.
     */
    public static boolean isInitialized() { return !FilesDirectory.equals("") && !CacheDirectory.equals("") && FILES_FILTER != null; }

    public static void Initialize()
    {
        try
        {
            // Fallback root used only when the context returns null for its files or cache
            // directory.
            String rootPath = "/data/data/" + Application.context.getPackageName() + "/";
            // getFileStreamPath("") resolves to the app's files directory itself, so appending "/"
            // yields a base for concatenation.
            FilesDirectory = Application.context.getFileStreamPath("") != null ? Application.context.getFileStreamPath("").toString() + "/" : rootPath + "files/";
            CacheDirectory = Application.context.getCacheDir() != null ? Application.context.getCacheDir() + "/" : rootPath + "cache/";

            // Creating both directories up front lets later FileOutputStream calls on these paths
            // work without a parent check.
            if (new File(FilesDirectory).exists() == false) new File(FilesDirectory).mkdirs();
            if (new File(CacheDirectory).exists() == false) new File(CacheDirectory).mkdirs();

            // Without a prefix FILES_FILTER would match every file, so clearing and size methods
            // would act on the whole cache.
            if (FILES_PREFIX.equals(""))
            {
                FILES_PREFIX = "appcache_";
                Log.i("INVOKE CONTROLS", "FILES_PREFIX is not set. Automatic setting: 'appcache_'");
            }
            if (USER_PREFERENCES.equals("")) Log.i("INVOKE CONTROLS", "USER_PREFERENCES is not set");

            try
            {
                // SECONDARY_STORAGE wins over EXTERNAL_STORAGE when both are set; when neither is
                // set the Environment value from class initialization stays.
                final String legacySDCARD_ROOT = System.getenv("SECONDARY_STORAGE");
                final String emulatedSDCARD_ROOT = System.getenv("EXTERNAL_STORAGE");
                if (legacySDCARD_ROOT != null)
                    SDCARD_ROOT = legacySDCARD_ROOT;
                else if (emulatedSDCARD_ROOT != null)
                    SDCARD_ROOT = emulatedSDCARD_ROOT;
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
            }
            // The trailing "/" lets the next two lines and InstallAssetAPK append names directly.
            if (SDCARD_ROOT != null && !SDCARD_ROOT.endsWith("/")) SDCARD_ROOT += "/";
            ExternalFilesDirectory = Strings.NullToEmpty(SDCARD_ROOT) + "Android/data/" + Application.context.getPackageName() + "/files/";
            ExternalDownloadDirectory = Strings.NullToEmpty(SDCARD_ROOT) + "download/";
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * A null prefix becomes "", which makes the new filter accept every file name.
     */
    public static void SetFilesPrefix(String prefix)
    {
        try
        {
            FILES_PREFIX = prefix != null ? prefix : "";
            // The filter reads FILES_PREFIX each time it runs, so a later prefix change also
            // alters its matches.
            FILES_FILTER = new FilenameFilter() {
                public boolean accept(File dir, String filename) { return filename.toLowerCase().startsWith(FILES_PREFIX); }
            };
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * A null suffix becomes "", which makes DOWNLOADING_FILES_FILTER match every name.
     */
    public static void SetFilesSuffix(String suffix)
    {
        try
        {
            SUFFIX_DOWNLOADING = suffix != null ? suffix : "";
            DOWNLOADING_FILES_FILTER = new FilenameFilter() {
                public boolean accept(File dir, String filename) { return filename.toLowerCase().endsWith(SUFFIX_DOWNLOADING); }
            };
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Same URL always yields the same name: CacheDirectory + prefix + 32 hex digits, so a download
     * can be found again without an index.
     */
    public static File GetTempFileByUrl(String url)
    {
        return new File(CacheDirectory + FILES_PREFIX + MD5Filename(url));
    }

    /**
     * Shares the stem of GetTempFileByUrl, differing only by the ".downloading" ending that
     * DeleteIncompleteDownloads matches with the default suffix.
     */
    public static File GetTempDownloadingFileByUrl(String url)
    {
        return new File(CacheDirectory + FILES_PREFIX + MD5Filename(url) + ".downloading");
    }

    public static boolean SetCanWriteToSD()
    {
        boolean canRead = false;
        boolean canWrite = false;
        try
        {
            String state = Environment.getExternalStorageState();
            // Only MEDIA_MOUNTED gives true; a read-only mount still returns false because both
            // flags must be set.
            if ( Environment.MEDIA_MOUNTED.equals(state) ) {
                // We can read and write the media
                canRead = true;
                canWrite = true;
            } else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
                // We can only read the media
                canRead = true;
                canWrite = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                canRead = false;
                canWrite = false;
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
        return (canWrite && canRead);
    }

    /**
     * Picks internal or external storage from the saved "store" preference; unlike Initialize,
     * FilesDirectory gets no trailing "/" here, so callers joining names must add one.
     */
    public static void SetFilesDirectory(Context context)
    {
        try
        {
            boolean useSDCARD_ifItHasSpace = false;
            // store on the external memory (sd card) instead of the internal phone memory
            if (context.getSharedPreferences(LocalFiles.USER_PREFERENCES, 0).getInt("store", 0) == 1)
            {
                useSDCARD_ifItHasSpace = true;
            }

            if (useSDCARD_ifItHasSpace)
            {
                // check dynamically in every launch if we can read/write to sd card
                if (CanWriteInSD)
                {
                    // Writing 1 back keeps the preference as it was when the card is usable.
                    FilesDirectory = context.getExternalFilesDir(null).toString();
                    context.getSharedPreferences(LocalFiles.USER_PREFERENCES, 0).edit().putInt("store", 1).commit();
                }
                else
                {
                    // With the card unusable the preference is reset to 0, so later launches stay
                    // on internal storage until it is set to 1 again.
                    FilesDirectory = context.getFilesDir().toString();
                    context.getSharedPreferences(LocalFiles.USER_PREFERENCES, 0).edit().putInt("store", 0).commit();
                }
            }
            else
            {
                FilesDirectory = context.getFilesDir().toString();
            }

            // set cache directory
            CacheDirectory = context.getCacheDir().getPath() + "/";
            File cacheDir = new File(CacheDirectory);
            if (!cacheDir.exists()) cacheDir.mkdirs();
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Lowercases each file name before the prefix test, so a prefix is only ever compared with the
     * lowercase form of the name.
     */
    public static FilenameFilter FILES_FILTER = new FilenameFilter() {
        public boolean accept(File dir, String filename) { return filename.toLowerCase().startsWith(FILES_PREFIX); }
    };
    /**
     * Same lowercasing as FILES_FILTER, applied to the end of the name.
     */
    public static FilenameFilter DOWNLOADING_FILES_FILTER = new FilenameFilter() {
        public boolean accept(File dir, String filename) { return filename.toLowerCase().endsWith(SUFFIX_DOWNLOADING); }
    };



	
	//Convert bytes to megabytes [MB]
	public static double BytesToMB(long bytes)
	{
		// Divides twice by 1024, e.g. 1572864 bytes gives 1.5.
		return bytes / 1024d / 1024d;
	}

    //Convert bytes to megabytes [MB]
    public static String BytesToMB_Formatted(long bytes)
    {
        // Passes the MB value and 2 to Strings.formatDoubleDecimalPlaces and appends "MB".
        return Strings.formatDoubleDecimalPlaces(BytesToMB(bytes), 2) + "MB";
    }

	/**
	 * Returns null when the path cannot be resolved, so callers must check before using the File.
	 */
	public static File GetFileFromUri(Uri uri)
	{
		String filePath = GetFilePathFromUri(uri);
		if (filePath != null) return new File(filePath);
		return null;
	}

    /**
     * Resolves only "content" and "file" URIs; any other scheme gives null, and a URI with no
     * scheme throws inside the try and also gives null.
     */
    public static String GetFilePathFromUri(Uri uri)
    {
        try
        {
            if (uri == null) return null;

            String localFilePath = null;
            if (uri.getScheme().equalsIgnoreCase("content"))
            {
                // Reads the "_data" column of the first row; getColumnIndexOrThrow throws when the
                // provider lacks that column, which ends in null.
                String[] projection = { "_data" };
                Cursor cur = Application.context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cur.getColumnIndexOrThrow("_data");
                if (cur.moveToFirst())
                {
                    localFilePath = cur.getString(column_index);
                }
            }
            else if (uri.getScheme().equalsIgnoreCase("file"))
            {
                // For file URIs the path is taken directly, with no existence check.
                localFilePath = uri.getPath();
            }
            return localFilePath;
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
        return null;
    }

	/**
	 * Puts directories before files, and sorts each group by lowercased name, e.g. "b", "A" sort
	 * as "A", "b".
	 */
	public static final Comparator<File> FILE_COMPARATOR = new Comparator<File>() {
        public int compare(File f1, File f2)
        {
        	if (f1.isDirectory() && f2.isDirectory())
        		return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        	else if (f1.isDirectory())
        		return -1;
        	else if (f2.isDirectory())
        		return 1;
        	else
        		return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
    };
    
    /**
     * Puts directories first, and within each group the file with the smaller lastModified, the
     * older one, sorts earlier.
     */
    public static final Comparator<File> FILE_COMPARATOR_BY_DATE_DESC = new Comparator<File>() {
        public int compare(File f1, File f2)
        {
        	if (f1.isDirectory() && f2.isDirectory())
        		return f1.lastModified() == f2.lastModified() ? 0 : f1.lastModified() < f2.lastModified() ? -1 : 1;
        	else if (f1.isDirectory())
        		return -1;
        	else if (f2.isDirectory())
        		return 1;
        	else
        		return f1.lastModified() == f2.lastModified() ? 0 : f1.lastModified() < f2.lastModified() ? -1 : 1;
        }
    };
    
    /**
     * Puts files before directories and, within each group, the larger lastModified first, e.g.
     * times 5 and 9 sort as 9, 5.
     */
    public static final Comparator<File> FILE_COMPARATOR_BY_DATE_ASC = new Comparator<File>() {
        public int compare(File f1, File f2)
        {
        	if (f1.isDirectory() && f2.isDirectory())
        		return f1.lastModified() == f2.lastModified() ? 0 : f1.lastModified() < f2.lastModified() ? 1 : -1;
        	else if (f1.isDirectory())
        		return 1;
        	else if (f2.isDirectory())
        		return -1;
        	else
        		return f1.lastModified() == f2.lastModified() ? 0 : f1.lastModified() < f2.lastModified() ? 1 : -1;
        }
    };
    
    /**
     * Deletes plain files whose lastModified is older than date and returns {count, bytes}; if dir
     * cannot be listed, the sort throws and the result stays {0, 0}.
     */
    public static long[] ClearFilesBeforeDate(File dir, FilenameFilter filter, long date)
    {
        long[] filesCleared = new long[]{0, 0};
        try
        {
            File[] filesDeleted;
            if (filter == null)
            {
                filesDeleted = dir.listFiles();
            }
            else
            {
                filesDeleted = dir.listFiles(filter);
            }
            // After this sort files run newest to oldest with directories at the end, so walking
            // from the last index reaches the oldest file first.
            Arrays.sort(filesDeleted, FILE_COMPARATOR_BY_DATE_ASC);

            // Iterates backward: directories at the tail are skipped, then files are visited
            // oldest first.
            for (int i = filesDeleted.length - 1 ; i >= 0 ; i--)
            {
                if (!filesDeleted[i].isDirectory())
                {
                    if (filesDeleted[i].lastModified() < date)
                    {
                        filesCleared[0]++;
                        filesCleared[1] += filesDeleted[i].length();

                        filesDeleted[i].delete();
                    }
                    else
                    {
                        // Every remaining file is newer than this one, so none can be older than
                        // date and the loop can stop.
                        break;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
        Log.e("CACHE", "Cleared " + filesCleared[0] + " files [" + LocalFiles.BytesToMB_Formatted(filesCleared[1]) + "]");
        return filesCleared;
    }

    public static long[] ClearCacheBeforeDate(long date)
    {
        return ClearFilesBeforeDate(new File(CacheDirectory), FILES_FILTER, date);
    }

    public static long[] ClearCacheBeforeDays(int days)
    {
        // 24L makes the product long, so 30 days gives 2592000000 ms without overflowing int.
        return ClearFilesBeforeDate(new File(CacheDirectory), FILES_FILTER, (System.currentTimeMillis() - (days * 24L * 3600 * 1000)));
    }
    
    //Clear the caching directory in order to be <= allowedSize
    public static Boolean ClearCacheBySize(int allowedSize)
    {
    	// Targets a size below the limit, e.g. allowedSize 120 gives 100 MB, leaving headroom
    	// after a trim.
    	float allowedSizeMB = (float) (allowedSize / 1.2);
    	try
    	{
	    	File dir = new File(CacheDirectory);
	    	float sizeMB = getCacheDirectorySizeInMB();
	    	// Only prefixed files are summed, so other files in the cache directory never trigger
	    	// or receive deletion.
	    	if (sizeMB >= allowedSizeMB)
	    	{
	    		float mbsToDelete = sizeMB - allowedSizeMB;
	
	    		// If the directory cannot be listed, files.length throws and the method returns
	    		// false.
	    		File[] files = dir.listFiles(FILES_FILTER);
	    		Pair[] pairs = new Pair[files.length];
	    		for (int i = 0 ; i < files.length ; i++)
	    			pairs[i] = new Pair(files[i]);
	    		// Pair orders by lastModified ascending, so the oldest files are deleted first.
	    		Arrays.sort(pairs);
	            for (int i = 0; i < files.length; i++)
	            {
	            	pairs[i].f.delete();
	            	mbsToDelete -= pairs[i].size;
	            	// Stops once the freed size covers the excess, e.g. 130 MB against a 100 MB
	            	// target stops after at least 30 MB are deleted.
	            	if (mbsToDelete <= 0)
	            		break;
	            }
	    	}
    	}
        catch (Exception ex)
      	{
            ErrorHandler.PrintError(ex);
            return false;
      	}
        return true;
    }
    
    /**
     * Snapshots a file's time and size at construction, so sorting does not re-read the file
     * system during comparisons.
     */
    private static class Pair implements Comparable<Object>
    {
        public File f;
        public long lastModified;
        public float size; //MB
       
        public Pair(File file) {
            f = file;
            lastModified = file.lastModified();
            // Stores size in MB as a float, matching the units of mbsToDelete in ClearCacheBySize.
            size = (file.length() / (1024f * 1024f));
        }

        /**
         * Casts its argument to Pair, so comparing against another type throws ClassCastException.
         */
        public int compareTo(Object obj)
        {
            long comparedModiefied = ((Pair)obj).lastModified;
            return lastModified < comparedModiefied ? -1 : lastModified == comparedModiefied ? 0 : 1;
        }
    }


    public static String GetFileSize(File file)
    {
        return GetFileSize(file, "MB");
    }

    public static String GetFileSize(File file, String fileType)
    {
        return GetFileSize(file, fileType, false);
    }

    /**
     * Divides the length by the unit's divisor and appends the unit name only when withSuffix is
     * true; an unrecognised unit becomes "MB".
     */
    public static String GetFileSize(File file, String fileType, boolean withSuffix)
    {
        double divisor = 0;
        try
        {
            // input check
            if (file == null) throw new Exception("File is null");
            // A null or missing file is routed to the catch block, which returns zero instead of
            // throwing.
            if (!file.exists()) throw new Exception("File does not exist");

            // get divisor
            if (Strings.IsEqual(fileType, "b")) divisor = 1;
            else if (Strings.IsEqual(fileType, "Kb")) divisor = 1024;
            else if (Strings.IsEqual(fileType, "Gb")) divisor = 1024 * 1024 * 1024;
            else
            { fileType = "MB"; divisor = 1024 * 1024; }

            // return file size
            return Strings.formatDoubleDecimalPlaces(file.length() / divisor, 2) + (withSuffix ? Strings.NullToEmpty(fileType) : "");
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
            // If the exception came before the else branch, fileType still holds the caller's
            // value, so the suffix is whatever was passed in.
            return "0.00" + (withSuffix ? Strings.NullToEmpty(fileType) : "");
        }
    }

    public static String getCacheDirectorySizeInMBString()
    {
    	// String.format without a Locale uses the default locale, so the decimal separator can
    	// differ from the "." used elsewhere.
    	return String.format("%.2f", (getDirectorySize(new File(CacheDirectory))/(1024f*1024f))) + "MB";
    }
    
    public static float getCacheDirectorySizeInMB()
    {
    	return (getDirectorySize(new File(CacheDirectory))/(1024f*1024f));
    }
    
    // Deletes a file, or a directory with all its contents
    public static void DeleteDirectory(File fileOrDirectory) {
    	 
        try
    	{
        	// Children are removed first because File.delete fails on a non-empty directory; an
        	// unlistable directory throws and stops at the catch.
        	if (fileOrDirectory.isDirectory())
        	{
        		for (File child : fileOrDirectory.listFiles()) {
        			DeleteDirectory(child);
        		}
        	}
 
        	fileOrDirectory.delete();
    	}
    	catch (Exception ex)
    	{
            ErrorHandler.PrintError(ex);
    	}
    }
    
    /**
     * Returns bytes, not MB, summed only over entries accepted by FILES_FILTER.
     */
    private static long getDirectorySize(File parentDir)
	{
        long size = 0;
        try
        {
        	if (parentDir.exists() == false) return 0;
    		// Subdirectories are entered only when their own names carry the prefix, since the
    		// filter applies at every level.
    		File[] files = parentDir.listFiles(FILES_FILTER);
	    	for (int i = 0 ; i < files.length ; i++) {
	    	   if (files[i].isDirectory())
	    	         size += getDirectorySize(files[i]);
	    	   else
	    	      size += files[i].length();
	    	}
	    	return size;
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
        return 0;
	}
    
    /**
     * Returns 32 lowercase hex digits for the 16-byte MD5 of s, encoded with the platform default
     * charset; a null s throws and yields "".
     */
    @SuppressLint("DefaultLocale")
	public static String MD5Filename(String s)
    {
        try
        {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++)
            {
                // Masking with 0xFF turns a negative byte into 0 to 255, and the loop pads to two
                // digits, e.g. byte 10 becomes "0a" and byte -1 becomes "ff".
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & messageDigest[i]));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }

        return "";
    }

    public static boolean FileCanBeWritten(File file)
    {
        try
        {
            // Opening with "rw" creates the file when it did not exist, so a true result leaves an
            // empty file behind.
            new RandomAccessFile(file, "rw").close();
            return true;
        } catch (Exception fnfe)
        {
            return false;
        }
    }

    public static boolean WriteStringToFile(File file, String msg)
    {
        return WriteStringToFile(file, msg, (Charset)null);
    }

    public static boolean WriteStringToFile(File file, String msg, String charset)
    {
        // Charset.forName(null) throws IllegalArgumentException outside any try, so this overload
        // needs a non-null name.
        return WriteStringToFile(file, msg, Charset.forName(charset));
    }

    /**
     * Overwrites the file; a null charset means UTF-8.
     */
    public static boolean WriteStringToFile(File file, String msg, Charset charset)
    {
        OutputStreamWriter writer = null;
        try
        {
            writer = new OutputStreamWriter(new FileOutputStream(file), charset != null ? charset : Charset.forName("UTF-8"));
            writer.write(msg);
            return true;
        } catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
            // Any failure retries once through the PrintWriter path, whose result becomes this
            // method's result.
            return WriteStringToFile_PrintWriter(file, msg, charset);
        } finally
        {
            if (writer != null)
                try
                {
                    writer.close();
                }
                catch (Exception ex) {  }
        }
    }
    
    public static boolean WriteStringToFile_PrintWriter(File file, String msg)
    {
        return WriteStringToFile_PrintWriter(file, msg, (Charset)null);
    }

    public static boolean WriteStringToFile_PrintWriter(File file, String msg, String charset)
    {
        return WriteStringToFile_PrintWriter(file, msg, Charset.forName(charset));
    }

    /**
     * Closes the writer before the raw stream; if an exception occurs first, neither is closed
     * here and false is returned.
     */
    public static boolean WriteStringToFile_PrintWriter(File file, String msg, Charset charset)
    {
        FileOutputStream stream = null;
        PrintWriter s = null;
        try {
            stream = new FileOutputStream(file);
            s = new PrintWriter(new OutputStreamWriter(stream, charset != null ? charset : Charset.forName("UTF-8") ));
            s.print(msg);
            s.flush();
            s.close();
            stream.close();
            return true;
        } catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
            return false;
        }
    }
    
    /**
     * Appends using the platform default charset, since this OutputStreamWriter is given none,
     * unlike the UTF-8 default in WriteStringToFile.
     */
    public static boolean AppendToFile(File file, String msg)
    {
        FileOutputStream stream = null;
        OutputStreamWriter writer = null;
        try
        {
            if (file == null) return false;
            if (!file.exists())
            {
                try
                {
                    // Returns false if the file cannot be created, e.g. when its parent directory
                    // is missing.
                    if (!file.createNewFile()) return false;
                } catch (Exception ex)
                {
                    ErrorHandler.PrintError(ex);
                    return false;
                }
            }

            stream = new FileOutputStream(file, true);
            // Closing the writer in the finally block flushes the appended text; the stream close
            // after it is a second guard.
            writer = new OutputStreamWriter(stream);
            writer.append(msg);
            return true;
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
            Log.e("AppendToFile", "File: " + file.toString());
            return false;
        }
        finally
        {
            if (writer != null)
                try { writer.close(); } catch (Exception ex) {}
            if (stream != null)
                try { stream.close(); } catch (Exception ex) {}
        }
    }
    
    /**
     * Appends through Context.openFileOutput with MODE_APPEND, so the name is resolved inside the
     * app's private files area rather than as a full path.
     */
    public static boolean AppendToFile_old(File file, String msg)
    {
        FileOutputStream stream = null;
        OutputStreamWriter s = null;
        try
        {
            stream = Application.context.openFileOutput(file.toString(), Context.MODE_PRIVATE | Context.MODE_APPEND);
            s = new OutputStreamWriter(stream);
            s.write(msg);
            s.flush();
            return true;
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
            return false;
        }
        finally
        {
            if (s != null) try { s.close(); } catch (Exception e) {}
            if (stream != null) try { stream.close(); } catch (Exception e) {}
        }
    }
    
	/**
	 * Returns "" on any failure, so an empty file and an unreadable or missing one cannot be told
	 * apart by the result.
	 */
	public static String ReadFileContents(File file)
	{
		BufferedReader  reader = null;
	    try
	    {
	        StringBuilder  stringBuilder = new StringBuilder(1000);
	        // FileReader decodes with the platform default charset.
	        reader = new BufferedReader(new FileReader(file));

	        char[]  buffer = new char[1024];
	        int  read;
	        while ((read = reader.read(buffer)) != -1)
	        {
	            String readData = String.valueOf(buffer, 0, read);
	            stringBuilder.append(readData);
	            buffer = new char[1024];
	        }
	        reader.close();
	        return stringBuilder.toString();
	    }
	    catch (Exception e)
	    {
	    	if (reader != null) { try { reader.close(); } catch (Exception ex) {} }
	        return "";
	    }
	}

    /**
     * Sizes the buffer from available() and does a single read, then decodes with the default
     * charset; any failure gives "".
     */
    public static String ReadAssetFile(String filename)
    {
        try
        {
            InputStream is = Application.context.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer);
        } catch (Exception ex)
        {
            return "";
        }
    }

    public static boolean CopyAssetFile(String assetFilename, File destinationFile)
    {
        InputStream in = null;
        OutputStream out = null;

        // Both inputs are checked before the asset manager is touched, and each failure is logged
        // under its own message.
        if (Strings.isEmptyOrNull(assetFilename)) { Log.e("CopyAssetFile", "ERROR: Empty asset filename."); return false; }
        if (destinationFile == null) { Log.e("CopyAssetFile", "ERROR: Empty destination file."); return false; }

        AssetManager assets = Application.context.getAssets();
        try
        {
            in = assets.open(assetFilename);
            out = new FileOutputStream(destinationFile);

            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file (You have now copied the file)
            out.flush();
            return true;
        } catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        } finally
        {
            if ( in != null) { try { in.close(); } catch (Exception ex) {} }
            if (out != null) { try { out.close(); } catch (Exception ex) {} }
        }
        return false;
    }

    /**
     * Returns true once the installer launch is scheduled, not when installation completes.
     */
    public static boolean InstallAssetAPK(String assetFilename)
    {
        if (Strings.isEmptyOrNull(assetFilename)) { Log.e("InstallAssetAPK", "ERROR: Empty asset filename."); return false; }

        // The copy lands in the storage root under a hidden temp name; it relies on SDCARD_ROOT
        // ending with "/" as Initialize ensures.
        File thisFile = new File(SDCARD_ROOT + ".iaa.tmp.apk");
        if (!CopyAssetFile(assetFilename, thisFile)) return false;

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(thisFile), "application/vnd.android.package-archive");
        try {
            // FLAG_ONE_SHOT lets the pending intent fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(Application.context, 0, i, PendingIntent.FLAG_ONE_SHOT);
            //Wait 200ms and open Android Installer
            AlarmManager alarmManager = (AlarmManager) Application.context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return false;
            // RTC with now + 200 ms launches the installer shortly after this call returns.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pendingIntent);
            return true;
        } catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
            return false;
        }
    }

    /**
     * A missing or unreadable file reads as "" and so returns false.
     */
    public static boolean CheckDownloadedFileForForbidden(File file)
    {
        String fileContents = ReadFileContents(file);
        return fileContents.contains("<title>403 Forbidden</title>");
    }

    public static boolean CheckDownloadedFileForForbidden(String filepath)
    {
        String fileContents = ReadFileContents(new File(filepath));
        return fileContents.contains("<title>403 Forbidden</title>");
    }

    //Loads a state saved in the cache directory and deletes its file
    @SuppressWarnings("unchecked")
	public static ArrayList<Object> LoadState(String spStoreId)
    {
        // The state key is hashed the same way as URLs, so any string maps to a fixed 32-digit
        // file name.
        String prefName = MD5Filename(spStoreId);
        String serializedState = "";
        ArrayList<Object> stateproblems = null;
        // CacheDirectory already ends with "/", so this yields a double separator, which File
        // treats as one.
        File file = new File(LocalFiles.CacheDirectory + "/" + LocalFiles.FILES_PREFIX + prefName);
        try
        {
            if (file.exists()) serializedState = LocalFiles.ReadFileContents(file);
            if (!serializedState.trim().equals(""))
            {
                // A deserialization failure leaves null, the same result as a missing or blank
                // file.
                try { stateproblems = (ArrayList<Object>)Serializer.StringToObject(serializedState); }
                catch (Exception ex) { ErrorHandler.PrintError(ex); stateproblems = null; }
            }
        }
        catch (Exception ex)
        {
            serializedState = "";
        }
        // The file is deleted whether or not loading worked, so each saved state can be loaded
        // only once.
        if (file.exists()) file.delete();
        return stateproblems;
    }

    /**
     * Overwrites dst; both streams are closed in the finally block on success and failure alike.
     */
    public static boolean CopyFile(File src, File dst)
    {
        InputStream in = null;
        OutputStream out = null;

        try
        {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // A 1024-byte buffer never yields a read of 0, so this loop ends only at end of stream
            // (-1).
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        }catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        } finally
        {
            if (in != null)
                try { in.close(); } catch (Exception ex) {}
            if (out != null)
                try { out.close(); } catch (Exception ex) {}
        }
        return false;
    }

    /**
     * Deletes every file whose name ends with SUFFIX_DOWNLOADING; null means the cache directory,
     * and an unlistable folder ends at the catch.
     */
    public static void DeleteIncompleteDownloads(File tempfolder)
    {
        try
        {
            // Null is replaced here, so callers can pass null for the default cache location.
            if (tempfolder == null) tempfolder = new File(CacheDirectory);
            final File[] downloadings = tempfolder.listFiles(DOWNLOADING_FILES_FILTER);
            for (File shard: downloadings)
            {
                try { shard.delete(); } catch (Exception ex) {}
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Only builds the path under the public Pictures directory; the album directory is not
     * created.
     */
    public static String GetAlbumDirectory(String albumName)
    {
        try
        {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName).toString();
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
        return null;
    }

    /**
     * Looks up the extension from the URL form of link; an unknown or missing extension gives
     * null.
     */
    public static String GetMimeType(String link)
    {
        try
        {
            String type = null;
            String extension = MimeTypeMap.getFileExtensionFromUrl(link);
            if (extension != null)
            {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            return type;
        } catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
        return null;
    }

    /**
     * Extracts each entry under targetDirectory, skipping entries that resolve outside it; a file
     * entry needs its directory to exist already, e.g. from an earlier directory entry, or the
     * open throws and false is returned.
     */
    public static boolean Unzip(File zipFile, File targetDirectory)
    {
        try
        {
            int BUFFER = 1024;
            // create directory if not exists
            if (!targetDirectory.exists()) targetDirectory.mkdirs();
            String slash = zipFile.getAbsolutePath().endsWith("/") ? "" : "/";
            String location = targetDirectory.getAbsolutePath() + slash;
            // The trailing separator prevents a sibling such as "/data/out2" from passing a prefix
            // check against "/data/out".
            String canonicalTarget = targetDirectory.getCanonicalPath() + File.separator;
            FileInputStream fin = new FileInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry ze = null;
            byte[] buffer = new byte[BUFFER];
            while ((ze = zin.getNextEntry()) != null) {
                // Example: target "/data/out" and entry "../x" resolve to "/data/x", which lacks
                // the "/data/out/" prefix and is skipped.
                String path = location + ze.getName();
                // skip entries that would be extracted outside the target directory
                if (!new File(path).getCanonicalPath().startsWith(canonicalTarget)) continue;
                if (ze.isDirectory()) {
                    File unzipFile = new File(path);
                    if (!unzipFile.exists()) { unzipFile.mkdirs(); }
                } else {
                    // false means an existing file at this path is overwritten, not appended to.
                    FileOutputStream fout = new FileOutputStream(path, false);
                    for (int c = zin.read(buffer); c != -1; c = zin.read(buffer)) {
                        fout.write(buffer, 0, c);
                    }
                    fout.close();
                    zin.closeEntry();
                }
            }
            zin.close();
            return true;
        } catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
            return false;
        }
    }

    /**
     * Zips a single file as one entry named by its last path component, or a directory
     * recursively; empty subdirectories get no entry.
     */
    public static boolean ZipFile(File file, File zippedFile)
    {
        if (file == null || zippedFile == null)
            return false;

        try
        {
            String zipFile = zippedFile.getAbsolutePath();
            String srcFile = file.getAbsolutePath();
            byte[] buf = new byte[2048];

            // Create the ZIP file
            FileOutputStream stream = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(stream));
            // The single-file branch leaves the entry open; out.close below finishes it along with
            // the archive.
            if (!file.isDirectory())
            {
                FileInputStream fis = new FileInputStream(file.getAbsoluteFile());
                BufferedInputStream origin = new BufferedInputStream(fis, 2048);

                // Add ZIP entry to output stream.
                out.putNextEntry(new ZipEntry(GetLastPathComponent(file)));
                // Transfer bytes from the file to the ZIP file
                int len;
                while ((len = origin.read(buf, 0, 2048)) != -1) {
                    out.write(buf, 0, len);
                }
            } else
            {
                // Using the parent's path length keeps the folder's own name in each entry, e.g.
                // parent "/sdcard" and file "/sdcard/logs/a.txt" give "/logs/a.txt".
                srcFile = file.getParent();
                zipSubFolder(out, file, srcFile.length());
            }

            // Complete the ZIP file
            out.close();
            return true;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return false;
        }
    }

    /**
     * Recurses with the same basePathLength, so every entry path is cut relative to the one
     * top-level parent.
     */
    private static boolean zipSubFolder(ZipOutputStream out, File folder, int basePathLength) {

        try
        {
            File[] fileList = folder.listFiles();
            if (fileList == null) return false;
            for (File file : fileList)
            {
                if (file.isDirectory())
                {
                    zipSubFolder(out, file, basePathLength);
                } else
                {
                    int BUFFER = 2048;
                    byte[] buf = new byte[BUFFER];
                    String unmodifiedFilePath = file.getPath();
                    // Cuts the first basePathLength characters; this works because every file lies
                    // under that parent.
                    String relativePath = unmodifiedFilePath.substring(basePathLength);
                    FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                    BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                    ZipEntry entry = new ZipEntry(relativePath);
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(buf, 0, BUFFER)) != -1) {
                        out.write(buf, 0, count);
                    }
                    origin.close();
                }
            }
            return true;
        } catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
        return false;
    }

    public static String GetLastPathComponent(File file)
    {
        return GetLastPathComponent(file.getAbsolutePath());
    }

    public static String GetLastPathComponent(String filePath)
    {
        // split drops trailing empty parts, so "a/b/" gives "b", and "/" gives an empty array and
        // returns "".
        final String[] paths = filePath.split("/");
        return paths.length == 0 ? "" : paths[paths.length - 1];
    }

    /**
     * Copies sourceFile into targetDirectory under its own name, then deletes the source; the
     * result of that delete does not affect the return value.
     */
    public static boolean MoveFile(File sourceFile, String targetDirectory)
    {
        InputStream in = null;
        OutputStream out = null;

        try
        {
            String slash = "/";
            boolean failedToFailed = true;

            //create output directory if it doesn't exist
            File targetDirectoryFile = new File(targetDirectory);
            if (!targetDirectoryFile.exists()) targetDirectoryFile.mkdirs();

            String sourceFileName = sourceFile.getName();

            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(targetDirectory + (targetDirectory.endsWith("/") ? "" : slash) + sourceFileName);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            in = null;

            // write the output file
            out.flush();
            out.close();
            out = null;

            // Cleared only after the copy is flushed and closed, so any earlier exception leaves
            // the result false.
            failedToFailed = false;

            // delete the original file
            sourceFile.delete();

            return !failedToFailed;
        } catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        } finally
        {
            if (in != null)
                try { in.close(); } catch (Exception ex) {}
            if (out != null)
                try { out.close(); } catch (Exception ex) {}
        }
        return false;
    }

    /**
     * Recursively mirrors an asset folder into targetFolderPath and returns true only if every
     * file copied.
     */
    public static boolean CopyAssetFolder(String assetFolderPath, String targetFolderPath)
    {
        boolean allCopied = true;
        try
        {
            AssetManager assetManager = Application.context.getAssets();
            String[] assets = assetManager.list(assetFolderPath);

            File newFolder = new File(targetFolderPath);
            newFolder.mkdirs();

            for (String filename : assets)
            {
                // Any name without a dot is treated as a folder and any name with one as a file,
                // whatever the asset really is.
                if (!filename.contains(".")) // check if its a folder or a file
                {
                    // &= evaluates its right side every time, so a failure does not stop the
                    // remaining assets from being copied.
                    allCopied &= CopyAssetFolder(assetFolderPath + "/" + filename, targetFolderPath + "/" + filename);
                }
                else // It's a file
                {
                    allCopied &= copyAsset(assetManager, assetFolderPath + "/" + filename, targetFolderPath + "/" + filename);
                }
            }
        }catch(Exception ex)
        {
            ErrorHandler.PrintError(ex);
            return false;
        }
        return allCopied;
    }

    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath)
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = assetManager.open(fromAssetPath);
            // Creates the target first; the parent directory comes from mkdirs in CopyAssetFolder.
            new File(toPath).createNewFile();
            out = new FileOutputStream(toPath);
            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
            return true;
        }catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies in 1024-byte chunks to end of stream; the caller owns and closes both streams.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Reads the file to its end through CheckedInputStream so the CRC32 covers every byte.
     */
    public static long GetChecksum(File file)
    {
        CheckedInputStream cis = null;
        CRC32 crc = new CRC32();
        try
        {
            // Compute CRC32 checksum
            cis = new CheckedInputStream(new FileInputStream(file), crc);
            byte[] buf = new byte[128];
            //noinspection StatementWithEmptyBody
            while (cis.read(buf) >= 0) { }
            long checksum = crc.getValue();
            return checksum;
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
        finally
        {
            if (cis != null)
                try { cis.close(); } catch (Exception ex) {}
        }
        // 0 is also the CRC32 of an empty file, so an empty file and a failure give the same
        // value.
        return 0;
    }
}
