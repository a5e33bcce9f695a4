/*
 * Writes a byte array to an app-private internal file, replacing any earlier copy; I/O errors are
 * logged rather than thrown.
 */
package com.valneria.apm.storage;

import android.content.Context;

import com.valneria.apm.utils.Logger;

import java.io.FileOutputStream;
import java.io.IOException;

public class StandaloneCcWriter implements Runnable {

    public static void storeStandaloneCc(Context context, byte[] standaloneCc) {
        // Removes any previous copy, so if opening fails afterwards no earlier contents remain.
        context.deleteFile("apm_standalone_cc_http");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = context.openFileOutput("apm_standalone_cc_http", Context.MODE_PRIVATE);
            if (fileOutputStream != null) {
                fileOutputStream.write(standaloneCc);
            }
        } catch (IOException e) {
            Logger.error("storeStandaloneCC error: " + e.getMessage());
        } finally {
            // Close runs whether or not the write succeeded, and a failure to close is ignored.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ee) {
                }
            }
        }
    }

    @Override
    public void run() {
    }
}
