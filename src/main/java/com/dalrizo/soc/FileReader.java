/*
 * Reads a text asset from the app's assets line by line into a list of strings; a failed open or
 * read is logged and gives an empty list instead of throwing.
 */
package com.dalrizo.soc;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileReader {

    /**
     * Returns the asset's lines, or an empty list when the asset cannot be read.
     */
    public static List<String> readTextFileFromAssets(Context context, String fileName) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            Log.e("FileReader", "read asset " + fileName + " failed: " + e.getMessage());
            // Clearing drops any lines read before a mid-file failure, so callers get either every
            // line or none.
            lines.clear();
        }
        return lines;
    }
}
