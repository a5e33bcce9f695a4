/*
 * Activity layer over the Unity player base that adds a system dialog and extends the Unity
 * command line. When the base asks for command-line arguments, updateUnityCommandLineArguments
 * appends each line of the asset Config/AndroidSetupCommandLine.txt to the string it was given.
 */
package com.dalrizo.soc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SocActivityBase extends SocUnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onUnityDeviceInfo(String message) {
        Log.d("SocActivityBase", "onUnityDeviceInfo: handled by native layer");
    }

    /**
     * Callable from any thread, because the dialog is built and shown inside runOnUiThread. It
     * cannot be cancelled by back or by an outside touch, so the OK button is the only way to
     * close it.
     */
    public void showSystemDialog(final String title, final String message, final String okText) {
        Log.d("SocActivityBase", "showSystemDialog: " + title + ", " + message + ", " + okText);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SocActivityBase.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }
    
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        cmdLine = addCommandlineArgumentsFromConfig(cmdLine);
        return cmdLine;
    }    

    /**
     * Each asset line is appended after one space: "-a" with lines "-b" and "-c" gives "-a -b -c",
     * and a null cmdLine gives " -b -c". If the asset cannot be opened or read, the lines read so
     * far are kept and the rest are dropped.
     */
    protected String addCommandlineArgumentsFromConfig(String cmdLine) {
        StringBuilder args = new StringBuilder();
        if(cmdLine != null)
        {
            args.append(cmdLine);
        }
        // read the commandline args from the assets
        BufferedReader reader = null;
        try {
            InputStream input = getApplicationContext().getAssets().open("Config/AndroidSetupCommandLine.txt");
            reader = new BufferedReader(new InputStreamReader(input));
            String line;
            while ((line = reader.readLine()) != null) {
                args.append(" ").append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the asset stream it wraps.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return args.toString();
    }
}
