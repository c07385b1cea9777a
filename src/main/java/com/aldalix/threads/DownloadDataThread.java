/*
 * Brings each requested language's data into the OCR data folder. A language whose .traineddata
 * file is missing is fetched whole into memory, with progress reported to one handler as bytes
 * arrive, and is then unzipped into the folder. A failed language does not stop the loop. After
 * all languages, one status message goes to the other handler, with StepComplete set and the
 * languages whose file now exists. An interrupt ends the thread early, and then no status message
 * is sent.
 */
package com.aldalix.threads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.itwizard.mezzofanti.OCR;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the OCR data of each language that is not yet in the OCR data folder, as a zip archive
 * from the language data server, and unpacks it there. The server's address is the system property
 * "readtome.dataserver".
 */
public class DownloadDataThread extends Thread {

    /** Address of the language data server, when the setting is not given */
    private static final String DEFAULT_SERVER = "http://localhost:8080";

    /** Handler receiving the status messages */
    private final Handler updateHandler;
    /** Handler receiving the download progress */
    private final Handler progressHandler;
    /** Languages to install */
    private final String[] languages;

    public DownloadDataThread(Handler updateHandler, Handler progressHandler, String[] languages) {
        this.updateHandler = updateHandler;
        this.progressHandler = progressHandler;
        this.languages = languages;
    }

    @Override
    public void run() {
        File dataFolder = new File(OCR.GetDataPath());
        List<String> installed = new ArrayList<String>();
        // Nothing sets this back to success, so one failed language makes the whole report a
        // failure even when later languages install.
        String message = "Language files ready.";

        for (String language : languages) {
            File data = new File(dataFolder, language + ".traineddata");
            // Data already on disk is not fetched again, so a rerun only asks the server for what
            // is missing.
            if (!data.exists()) {
                try {
                    unpack(download(language), dataFolder);
                } catch (IOException ex) {
                    Log.v("ReadToMe", ex.toString());
                    message = "Could not download the language files.";
                }
            }
            if (isInterrupted()) return;
            // This is checked on disk, not from the download's outcome: a language counts as
            // installed only if its archive held a file named exactly language + ".traineddata".
            if (data.exists()) installed.add(language);
        }

        Bundle bundle = new Bundle();
        bundle.putString("Message", message);
        bundle.putBoolean("StepComplete", true);
        bundle.putStringArray("LanguagesInstalled", installed.toArray(new String[0]));
        send(updateHandler, bundle);
    }

    private byte[] download(String language) throws IOException {
        String server = System.getProperty("readtome.dataserver", DEFAULT_SERVER);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + language + ".zip").openConnection();
        // Any answer but 200 becomes an IOException, which run turns into the failure message for
        // this language.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server answered " + connection.getResponseCode());
        }
        // This is -1 when the server sends no length; it is passed on unchanged as TotalBytes.
        int total = connection.getContentLength();
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        InputStream in = connection.getInputStream();
        try {
            for (int read; (read = in.read(buffer)) > 0; ) {
                // The interrupt becomes an IOException so that run takes its failure path; the
                // interrupt flag stays set, so run then returns without a status message.
                if (isInterrupted()) throw new IOException("Interrupted");
                archive.write(buffer, 0, read);
                // Progress is sent after every chunk. A 150000-byte archive read in full
                // 65536-byte chunks reports 65536, 131072 and 150000, then once more with Finished
                // set.
                sendProgress(archive.size(), total, false);
            }
        } finally {
            in.close();
        }
        sendProgress(archive.size(), total, true);
        return archive.toByteArray();
    }

    private void unpack(byte[] archive, File dataFolder) throws IOException {
        dataFolder.mkdirs();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive));
        byte[] buffer = new byte[65536];
        boolean empty = true;
        try {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                empty = false;
                // Entries are written flat into the data folder.
                OutputStream out = new FileOutputStream(new File(dataFolder, new File(entry.getName()).getName()));
                try {
                    for (int read; (read = zip.read(buffer)) > 0; ) out.write(buffer, 0, read);
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
        // A byte array that is not a zip gives no entries rather than an error, so an empty read
        // is reported as a failure here.
        if (empty) throw new IOException("Not a language archive");
    }

    private void sendProgress(int bytesRead, int totalBytes, boolean finished) {
        Bundle bundle = new Bundle();
        bundle.putInt("BytesRead", bytesRead);
        bundle.putInt("TotalBytes", totalBytes);
        bundle.putBoolean("Finished", finished);
        send(progressHandler, bundle);
    }

    private void send(Handler handler, Bundle bundle) {
        // obtainMessage targets the message at this handler, so sendMessage queues it on the
        // handler's own looper and the receiver runs there, not on this thread.
        Message msg = handler.obtainMessage();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
