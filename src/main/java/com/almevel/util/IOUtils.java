/*
 * Static file helpers: whole-file byte reads and writes, chunked copies, and renames and deletes
 * that retry. Reads, writes and copies log their I/O errors instead of throwing, so callers only
 * see a null array, a false result or nothing happening. Renames and deletes retry once a second
 * and rethrow after ten failures. renameFile uses deleteFile to clear the destination, so the two
 * retry loops can nest.
 */
package com.almevel.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils
{
    /**
     * Returns null if the file cannot be opened. If opening works but reading fails, the allocated
     * array is still returned.
     */
    public static byte[] getByteArray(String path)
    {
        byte[] buffer = null;
        File file = new File(path);
        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(file);
            // The array is sized from the file length before reading, so a 3000-byte file gives a
            // 3000-element array.
            buffer = new byte[(int)file.length()];
            inputStream.read(buffer);
        }
        catch (FileNotFoundException e)
        {
            Log.e("IOUtils.java", "getByteArray FileNotFoundException: " + e.getMessage() );
        }
        catch (IOException e)
        {
            Log.e("IOUtils.java", "getByteArray IOException: " + e.getMessage() );
        }
        finally
        {
            if (inputStream != null)
            {
                // ne pas oublier de fermer le flux
                try
                {
                    inputStream.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
        return buffer;
    }

    /**
     * Returns true once write() has finished. An IOException before that point leaves the result
     * false.
     */
    public static boolean writeByteArrayToFile(File file, byte[] buffer)
    {
        boolean       result;
        FileOutputStream fos = null;

        result = false;
        try
        {
             fos = new FileOutputStream (file.getAbsolutePath ());
             fos.write (buffer);
             // The result is set before close(), so a failure while closing does not change the
             // returned true.
             result = true;
             fos.close ();
        }
        catch (IOException er)
        {
            // ne pas oublier de fermer le flux
            try
            {
                if (fos != null) {
                    fos.close();
                }
            }
            catch (IOException ioe)
            {
            }
        }
        finally
        {
            if (fos != null)
            {
                // ne pas oublier de fermer le flux
                try
                {
                    fos.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
        return (result);
    }

       /**
        * Errors are only logged, so the caller cannot tell a failed copy from a successful one.
        */
       public static void copyFile(File src, File dst)
        {
            try {
                // Canonical paths resolve relative forms and "..". Without this check, copying a
                // file onto itself would delete the source at the next step.
                if (!src.getCanonicalPath().equals(dst.getCanonicalPath())) {
                    //delete dst file
                    dst.delete();
                    // Creates any missing parent directories before the output stream opens the
                    // destination.
                    dst.getParentFile().mkdirs();
                    //copy
                    InputStream in = new FileInputStream(src);
                    OutputStream out = new FileOutputStream(dst);

                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks. A 2500-byte file is written as 1024, 1024 and
                    // 452 bytes, and the loop stops when read returns -1.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                }
                else
                {
                    Log.w("IOUtils", "copyFile: same source and destination");
                }
            }
            catch (FileNotFoundException e)
            {
                Log.e("IOUtils", "[APPS] Util::copyFile " + e.getMessage());
            }
            catch (IOException e)
            {
                Log.e("IOUtils", "[APPS] Util::copyFile " + e.getMessage());
            }
        }

        public static void copyFile(String src, String dest)
        {
            copyFile(new File(src), new File(dest));
        }

    /**
     * Each exception in the body waits 1000 ms and tries again. The tenth failure is rethrown, so
     * this can block for about ten seconds.
     */
    public static void renameFile(String sourceFileName, String destinationFileName, boolean bDeleteDestinationFileIfExists)
            throws Exception
    {
        File sourceFile, destinationFile;
        int                 countRetry=0;

        while(true)
        {
            try
            {
                sourceFile = new File(sourceFileName);
                destinationFile = new File(destinationFileName);

                // deleteFile has its own ten-attempt loop. If it still throws, this loop catches
                // that and counts one failed attempt here.
                if (bDeleteDestinationFileIfExists && destinationFile.exists())
                {
                    deleteFile(destinationFileName);
                }

                if(sourceFile.exists())
                {
                    // A missing source is not an error: the loop ends without renaming anything.
                    sourceFile.renameTo(destinationFile);
                }
                break;
            }
            catch (Exception e)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }

                countRetry++;
                // countRetry starts at 0 and goes up once per failure, so the exception is
                // rethrown on the tenth failed attempt.
                if (countRetry==10)
                {
                    throw e;
                }
            }
        }
    }


    /**
     * Deleting a path that does not exist returns at once without an error.
     */
    public static void deleteFile(String fullpathName)
            throws Exception
    {
        File fileObjet;
        int      countRetry=0;

        while(true)
        {
            try
            {
                fileObjet = new File(fullpathName);
                if(fileObjet.exists())
                {
                    // Only an exception leads to a retry, not a false return from delete().
                    fileObjet.delete();
                }
                break;
            }
            catch (Exception e)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }

                countRetry++;
                if (countRetry==10)
                {
                    throw e;
                }
            }
        }
    }



    /**
     * Sends the text to the debug log under the "IOUtils" tag; nothing is written to a file.
     */
    public static void WriteLog(String s)
    {
        Log.d("IOUtils", "writeLog : " + s);
    }
    
}
