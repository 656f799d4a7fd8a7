/*
 * Extracts a gzip-compressed tar archive on a background thread into a new temporary directory,
 * then moves that directory to the destination on the main thread. Parameters arrive as an Object
 * array: the archive File, the destination directory File, and the BaseProject.LoadSuiteHandler
 * that receives progress and the result. doInBackground returns null on success or an error
 * message, and onPostExecute turns that into a success or failure callback.
 */
package com.belsaria.ikonclient;

import android.os.AsyncTask;

import com.belsaria.ikonclient.objects.BaseProject;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class UnTarGzAsyncTask extends AsyncTask<Object, Integer, String>
{
    /**
     * Set from params in doInBackground, then read on the UI thread by onProgressUpdate and
     * onPostExecute.
     */
    private BaseProject.LoadSuiteHandler handler;

    private File destDir;
    private File tempDir;


    @Override
    protected void onProgressUpdate(Integer... values)
    {
        // Receives a whole-number percentage from 0 to 100 of the compressed file consumed.
        handler.onExtractSuiteProgress(values[0]);
    }


    @Override
    protected String doInBackground(Object... params)
    {
        String errorMessage;

        // Obtener y extraer el archivo comprimido descargado
        final File suiteFile = (File) params[0];
        destDir = (File) params[1];
        handler = (BaseProject.LoadSuiteHandler) params[2];

        // Extraction goes to a temporary directory first, so destDir receives only a finished
        // tree, through the rename.
        tempDir = Files.createTempDir();

        try
        {
            publishProgress(0);

            final FileInputStream fis = new FileInputStream(suiteFile);
            // Compressed file size, used as the progress denominator.
            final long filesize = fis.getChannel().size();

            final BufferedInputStream bis = new BufferedInputStream(fis);
            final GzipCompressorInputStream gfis = new GzipCompressorInputStream(bis);

            final TarArchiveInputStream fin = new TarArchiveInputStream(gfis);
            TarArchiveEntry entry;

            final String tempDirPath = tempDir.getCanonicalPath();

            // Cancellation is checked between entries and between chunks. In AsyncTask, a
            // cancelled task calls onCancelled instead of onPostExecute.
            while ((entry = fin.getNextEntry()) != null && !this.isCancelled())
            {
                // Removes every "./" in the name; for example, ./data/a.txt becomes data/a.txt.
                final String name = entry.getName().replace("./", "");
                final File outputFile = new File(tempDir, name);

                final String outputPath = outputFile.getCanonicalPath();
                // An entry whose canonical path is neither tempDir nor inside it aborts the whole
                // extraction with an IOException.
                if (!outputPath.equals(tempDirPath) && !outputPath.startsWith(tempDirPath + File.separator))
                {
                    fin.close();
                    throw new IOException("Invalid entry in archive: " + entry.getName());
                }

                if (entry.isDirectory())
                {
                    // Crear el directorio, si no existe
                    dirChecker(outputFile);
                }
                else
                {
                    // Asegurarse que el directorio contenedor existe
                    final File parentFile = outputFile.getParentFile();
                    dirChecker(parentFile);

                    // Copiar el archivo
                    final FileOutputStream fos = new FileOutputStream(outputFile);
                    final byte[] buffer = new byte[32768];
                    int len;

                    while ((len = fin.read(buffer)) != -1 && !this.isCancelled())
                    {
                        fos.write(buffer, 0, len);

                        final FileChannel channel = fis.getChannel();
                        // Based on the read position in the compressed file. For example, position
                        // 5 MB in a 20 MB archive gives 25.
                        final float progress = ((float) channel.position() / (float) filesize) * 100.0f;
                        publishProgress((int) progress);
                    }
                    fos.close();
                }
            }
            fin.close();

            errorMessage = null;

        }
        catch (final Exception ex)
        {
            // On any failure, the downloaded archive is deleted and the exception's message is
            // returned.
            suiteFile.delete();
            errorMessage = ex.getLocalizedMessage();
        }

        return errorMessage;
    }


    @Override
    protected void onPostExecute(final String errorMessage)
    {
        if (errorMessage == null)
        {
            // Success requires destDir to exist or be creatable and tempDir to be renamed onto it;
            // otherwise the failure callback gets code 500.
            if ((destDir.mkdirs() || destDir.isDirectory()) && tempDir.renameTo(destDir))
            {
                handler.onLoadSuiteSucceeded(destDir);
            }
            else
            {
                handler.onLoadSuiteFailed(500, false, false, "");
            }
        }
        else
        {
            handler.onLoadSuiteFailed(500, false, false, errorMessage);
        }
    }


    private boolean dirChecker(File file)
    {
        // True if the directory already exists or was just created.
        return file.isDirectory() || file.mkdirs();
    }
}
