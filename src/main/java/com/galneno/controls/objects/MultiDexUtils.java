package com.galneno.controls.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Lists application dex paths and classes using the file layout and preferences that the support
 * MultiDex library writes. It relies on that library's naming, such as <apk>.classes2.zip under
 * code_cache/secondary-dexes.
 */
public class MultiDexUtils
{
    private static final String SECONDARY_FOLDER_NAME = "code_cache" + File.separator + "secondary-dexes";
    private static final String PREFS_FILE = "multidex.version";
    private static final String KEY_DEX_NUMBER = "dex.number";

    private static final String EXTRACTED_SUFFIX = ".zip";
    private static final String EXTRACTED_NAME_EXT = ".classes";

    /**
     * Get the preferences for MultiDex states.
     *
     * @param context App context.
     * @return SharedPreferences
     */
    @SuppressWarnings("deprecation")
    private SharedPreferences getMultiDexPreferences(Context context)
    {
        // MODE_MULTI_PROCESS makes the count written by another process visible here; it is
        // deprecated, hence the suppression.
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Get the package paths including path to apk file, and path to internal classes.
     *
     * @param context App context.
     * @return List with package path locations.
     * @throws PackageManager.NameNotFoundException
     * @throws IOException
     */
    public List<String> getSourcePaths(Context context) throws PackageManager.NameNotFoundException, IOException
    {
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        File sourceApk = new File(applicationInfo.sourceDir);                           // Packaged location

        File dexDir = new File(applicationInfo.dataDir, SECONDARY_FOLDER_NAME);         // Phone location

        List<String> sourcePaths = new ArrayList<>();
        sourcePaths.add(applicationInfo.sourceDir);                                     // Add the default apk path

        final String extractedFilePrefix = sourceApk.getName() + EXTRACTED_NAME_EXT;
        // A default of 1 means that without the multidex preference only the apk path is returned.
        int totalDexNumber = getMultiDexPreferences(context).getInt(KEY_DEX_NUMBER, 1); // Get number of classes parts

        // Secondary dex numbering starts at 2, because the primary classes.dex lives inside the
        // apk at index 0.
        for (int secondaryNumber = 2; secondaryNumber <= totalDexNumber; secondaryNumber++)
        {
            //for each dex file, ie: test.classes2.zip, test.classes3.zip...
            String fileName = extractedFilePrefix + secondaryNumber + EXTRACTED_SUFFIX;

            File extractedFile = new File(dexDir, fileName);
            if (extractedFile.isFile())
                sourcePaths.add(extractedFile.getAbsolutePath());
            else
                throw new IOException("Missing extracted secondary dex file '" + extractedFile.getPath() + "'");
        }

        return sourcePaths;
    }

    /**
     * Get the external dex class/resources pieces locations.
     *
     * @param context App context.
     * @return List with classes/resources file paths.
     * @throws PackageManager.NameNotFoundException
     * @throws IOException
     */
    public List<String> getExternalDexClasses(Context context) throws PackageManager.NameNotFoundException, IOException
    {
        List<String> sourcePaths = getSourcePaths(context);

        // A return of null means no secondary dex exists. The apk entry is dropped, so only
        // secondary-dex classes are listed.
        if (sourcePaths.size() > 1)
        {
            sourcePaths.remove(0);

            List<String> classNames = new ArrayList<>();

            for (String sourcePath : sourcePaths)
            {
                try
                {
                    DexFile dexFile;
                    if (sourcePath.endsWith(EXTRACTED_SUFFIX))
                    {
                        // Extracted zips need an optimized output file, written next to the source
                        // with the .tmp suffix.
                        dexFile = DexFile.loadDex(sourcePath, sourcePath + ".tmp", 0);
                    }
                    else
                    {
                        dexFile = new DexFile(sourcePath);
                    }
                    // Read class names from the file
                    for (Enumeration<String> classNameEnumerator = dexFile.entries(); classNameEnumerator.hasMoreElements();)
                    {
                        String className = classNameEnumerator.nextElement();
                        classNames.add(className);
                    }
                }
                catch (IOException e)
                {
                    // The original exception's cause and message are discarded, and one failing
                    // file ends the whole scan.
                    throw new IOException("Error at loading dex file '" + sourcePath + "'");
                }
            }

            return classNames;
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the external dex loaded class/resources pieces locations.
     *
     * @param context App context.
     * @return List with classes/resources file paths.
     */
    public List<String> getLoadedExternalDexClasses(Context context)
    {
        try
        {
            List<String> classes = getExternalDexClasses(context);
            if (classes != null && !classes.isEmpty())
            {
                List<String> loaded = new ArrayList<>();
                // findLoadedClass is protected, so it is reached through reflection. It only
                // reports classes this loader has already defined and never triggers loading.
                Method loadedClassMethod = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
                loadedClassMethod.setAccessible(true);
                ClassLoader loader = context.getClassLoader();

                for (String className: classes)
                {
                    Object found = loadedClassMethod.invoke(loader, className);
                    if (found != null)
                    {
                        // Turns "a.b.C" into "a/b/C.class". The "$" regex matches the end of
                        // input, so it appends the suffix rather than touching inner-class "$"
                        // characters.
                        loaded.add(className.replaceAll("\\.", "/").replaceAll("$", ".class"));
                    }
                }

                return loaded;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // A null return covers both "nothing to report" and any failure; failures are only
        // printed.
        return null;
    }
}
