/*
 * Loads a properties asset into a shared static that Util.getTemplateId and Util.getVerCode read,
 * so load has to run before those reads.
 */
package com.zenlanor.cma.clauncher.common;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a properties file from assets; Util reads the values it loaded.
 */
public class PropParser {
    static Properties sProperties = new Properties();
    private Context mContext;

    public PropParser(Context context) {
        mContext = context;
    }

    public void load(String name) {
        Properties properties = new Properties();
        try {
            InputStream in = mContext.getAssets().open(name);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The shared set is replaced even when opening or reading failed, so a failed load leaves
        // it empty or partly filled rather than keeping the old values.
        sProperties = properties;
    }
}
