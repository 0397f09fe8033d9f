/*
 * Static helpers for null-tolerant string and object comparison, MD5 hex digests of strings, files
 * and whole directory trees, lenient number parsing, comma joining and writing a string to a file.
 * getDirectoryMD5 builds on getFileMD5 and getStringMD5 by recursing through subdirectories. Most
 * helpers catch their own failures, log them and return an empty string, false or a default value
 * instead of throwing.
 */
package com.elvobex.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Set;

public class LangUtils {
    public static boolean objectsEqual(Object first, Object second) {
        // True for the same reference, for two nulls, or when first.equals(second); a null first
        // with a non-null second gives false.
        return first == second || first == null && second == null || first != null && first.equals(second);
    }

    public static boolean stringsEqual(String first, String second) {
        if (first == null) {
            first = "";
        }

        if (second == null) {
            second = "";
        }

        // Both nulls have become "" by this point, so stringsEqual(null, "") is true.
        return first == second || isEmpty(first) && isEmpty(second) || first.equals(second);
    }

    public static boolean stringsEqualIgnoreCase(String first, String second) {
        if (first == null) {
            first = "";
        }

        if (second == null) {
            second = "";
        }

        return first == second || isEmpty(first) && isEmpty(second) || first.equalsIgnoreCase(second);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String getStringMD5(String value) {
        StringBuffer buffer = new StringBuffer();

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(value.getBytes());
            byte[] hash = digest.digest();

            for(int i = 0; i < hash.length; ++i) {
                // Each byte becomes two hex digits, high nibble first; masking with 15 drops sign
                // extension, so byte -1 gives "f" then "f".
                buffer.append(Integer.toHexString(15 & hash[i] >> 4));
                buffer.append(Integer.toHexString(15 & hash[i]));
            }
        } catch (Throwable e) {
            Log.e("Lang", "getStringMD5: string=" + value, e);
        }

        // If hashing fails, for example on a null value, the result is whatever was appended
        // before the failure, normally "".
        return buffer.toString();
    }

    public static String getFileMD5(String filePath) {
        String result = "";

        try {
            InputStream stream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int lastRead = 0;
            int bytesRead = 0;

            // The loop ends after read returns -1; reads of zero bytes are not fed to the digest.
            while(lastRead != -1) {
                bytesRead = stream.read(buffer);
                if (bytesRead > 0) {
                    digest.update(buffer, 0, bytesRead);
                }

                lastRead = bytesRead;
            }

            stream.close();
            byte[] hash = digest.digest();

            bytesRead = 0;
            while(bytesRead < hash.length) {
                // Adding 256 forces three hex digits and substring(1) keeps the last two with a
                // leading zero, e.g. byte 0x0A gives 266, then "10a", then "0a".
                result = result + Integer.toString((hash[bytesRead] & 255) + 256, 16).substring(1);
                ++bytesRead;
            }
        } catch (Throwable e) {
            Log.e("Lang", "getFileMD5: filePath=" + filePath, e);
        }

        return result;
    }

    public static String getDirectoryMD5(String dir) {
        String result = "";

        try {
            File[] files = new File(dir).listFiles();

            // The digest of each file or subdirectory is appended in listFiles order and the
            // joined text is hashed once more; a path that cannot be listed gives null here, and
            // that failure is caught and yields "".
            for(int i = 0; i < files.length; ++i) {
                if (files[i].isDirectory()) {
                    result = result + getDirectoryMD5(files[i].toString());
                } else {
                    result = result + getFileMD5(files[i].toString());
                }
            }

            result = getStringMD5(result);
        } catch (Throwable e) {
            Log.e("Lang", "getDirectoryMD5: dir=" + dir, e);
        }

        return result;
    }

    public static boolean isReferenceAlive(WeakReference reference) {
        return reference != null && reference.get() != null;
    }

    public static Double parseDoubleOrDefault(String value, double defaultValue) {
        try {
            // Catching Throwable makes a null value return the default too.
            return Double.parseDouble(value);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        int result;
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for bad text, so
            // both give the default.
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            result = defaultValue;
        }

        return result;
    }

    public static String joinWithComma(Set<String> set, String andFormat) {
        Iterator<String> iterator = set.iterator();
        String result = "";
        // Joins in iterator order with bare commas, e.g. {"a","b"} gives "a,b"; an empty set gives
        // "".
        while (iterator.hasNext()) {
            result = result + iterator.next();
            if (iterator.hasNext()) {
                result = result + ",";
            }
        }
        return result;
    }

    public static boolean writeStringToFile(String contents, File file) {
        FileWriter writer = null;

        boolean returnVal;
        try {
            writer = new FileWriter(file);
            writer.write(contents);
            // True once the write succeeds; a flush or close failure in finally is only printed
            // and leaves the result true.
            returnVal = true;
        } catch (IOException e) {
            returnVal = false;
            e.printStackTrace();
            return returnVal;
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }

        return returnVal;
    }

}
