/*
 * Stores a batch list as a single JSON text file, batch_list.json in MetaData.APP_DIRECTORY, and
 * reports results through listener callbacks instead of return values. Every method resolves the
 * same path through getFile. Fetching checks that the file exists before reading all of it,
 * writing creates the file if needed and replaces its contents, and deletion removes it. All file
 * work runs synchronously on the caller's thread.
 */
package com.draranor.audio_video_manager.batch_processing.usecase;

import android.content.Context;
import android.util.Log;

import com.draranor.audio_video_manager.utilities.MetaData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class BatchListUseCase implements BatchListUseCaseInterface {

    private static final String JSON_FILE_NAME = "batch_list.json";

    private File getFile() {
        return new File(MetaData.APP_DIRECTORY, JSON_FILE_NAME);
    }

    /**
     * Every line gets a "\n" appended, so two lines "a" and "b" become "a\nb\n" even if the file
     * lacked a final newline. Success returns early, so onJsonFetchFailed runs only when the file
     * is absent or an exception is caught.
     */
    private void readFromFile(JSONFetchListener fetchListener) {

        Log.d("BATCH_PROCESSING_FILE", "readFromFile: called");

        File file = getFile();
        if (file.exists()) {
            try {

                FileReader fr = new FileReader(file.getAbsoluteFile());
                BufferedReader br = new BufferedReader(fr);
                StringBuffer buf = new StringBuffer();

                String currentString;
                while ((currentString = br.readLine()) != null) {
                    buf.append(String.format(Locale.US, "%s\n", currentString));

                }

                String contents = buf.toString();
                br.close();
                fr.close();
                fetchListener.onJsonFetchedSuccess(contents);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.d("BATCH_PROCESSING_FILE", "error: " + e.getMessage());
                e.printStackTrace();

            }
        }
        fetchListener.onJsonFetchFailed();
    }

    /**
     * FileWriter opens without append, so after success the file holds exactly json. An
     * IOException, including one from createNewFile, reports onJsonWriteFailed.
     */
    private void writeToFile(String json, JSONWriteListener writeListener) {
        File file = getFile();
        try {

            if (!file.exists()) {
                file.createNewFile();
            }

            // Closed on every path, a failed write included.
            try (BufferedWriter out = new BufferedWriter(new FileWriter(file.getAbsoluteFile()))) {
                out.write(json);
            }
            writeListener.onJsonWriteSuccess();
        } catch (IOException e) {
            e.printStackTrace();
            writeListener.onJsonWriteFailed();
        }
    }

    @Override
    public void deleteJsonFile() {

        getFile().delete();

    }

    public void fetchBatchListAndNotify(Context context, JSONFetchListener fetchListener) {

        // A missing file reports failure without calling readFromFile.
        if (isFilePresent()) {
            readFromFile(fetchListener);
        } else {
            fetchListener.onJsonFetchFailed();
        }

    }

    @Override
    public boolean isFilePresent() {
        File file = getFile();
        return file.exists();
    }

    @Override
    public void writeJsonAndNotify(Context context, String json, JSONWriteListener listener) {
        writeToFile(json, listener);

    }
}
