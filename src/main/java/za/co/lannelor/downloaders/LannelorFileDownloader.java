/*
 * Downloads one file over HTTP GET into a given directory and reports success by returning the
 * written File, or null for any non-200 status, blank argument or exception. The key
 * "JACKET_IMAGE_" plus the file name is used twice: to let PlatformApiHelper prepare the request
 * before it is sent, and to persist the response's ETag once the body is fully written. Because of
 * this, a 304 or 412 reply also gives null, meaning no new file was written. findDownloadedFiles
 * separately lists what a directory holds.
 */
package za.co.lannelor.downloaders;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.helpers.PlatformApiHelper;

public class LannelorFileDownloader {
    /**
     * ETag header of the latest 200 response; it is kept only between reading the header and
     * persisting it under the same key used on the request.
     */
    private String eTag;

    public File downloadFile(Context context, String fileURL, String fileName, File dir) {
        File downloadedFile = null;

        // A null or empty URL or name skips the request entirely and returns null.
        if ( fileURL != null && fileURL.length() != 0 && 
             fileName != null && fileName.length() != 0 ) {
            try {
                // The result of mkdirs is ignored, so an already existing directory is fine.
                dir.mkdirs();

                downloadedFile = new File(dir, fileName);

                URL url = new URL(fileURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                //Handle ETag and If-None-Match
                urlConnection = PlatformApiHelper.addETagHeaderToRequest(urlConnection, "JACKET_IMAGE_" + fileName);

                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);

                urlConnection.connect();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //Save eTag
                    eTag = urlConnection.getHeaderField("ETag");

                    // This truncates any file of the same name, but only after a 200, so a 304
                    // leaves the earlier copy untouched.
                    FileOutputStream fileOutput = new FileOutputStream(downloadedFile);
                    InputStream inputStream = urlConnection.getInputStream();

                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;

                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    while ((bufferLength = inputStream.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }

                    fileOutput.close();
                    urlConnection.disconnect();

                    //Save the eTag after successful download
                    PlatformApiHelper.persistETag("JACKET_IMAGE_" + fileName, eTag);

                } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    //Not modified since the stored eTag, nothing new downloaded
                    downloadedFile = null;
                } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_PRECON_FAILED) {
                    //This is when If-None-Match fails
                    downloadedFile = null;
                } else {
                    // Any other status, such as 404 or 500, also gives null.
                    downloadedFile = null;
                }

            } catch (Exception e) {
                // Any exception, such as a malformed URL or a write failure, gives null; the
                // message is logged only when it is not blank.
                downloadedFile = null;
                if (!StringUtils.isBlank(e.getMessage())) {
                    Log.e("LannelorFileDownloader", e.getMessage());
                }
            }
        }
        return downloadedFile;

    }

    /**
     * Returns the direct children of root, both files and subdirectories, without recursing; a
     * root that is not a directory gives an empty list.
     */
    public List<File> findDownloadedFiles(File root) {
        List<File> fileList = new ArrayList<File>();

        if (root.isDirectory()) {
            File[] files = root.listFiles();
            for (File f : files) {
                fileList.add(f);
            }
        }
        return fileList;
    }
}
