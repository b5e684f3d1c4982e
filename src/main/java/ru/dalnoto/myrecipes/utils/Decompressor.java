/*
 * Reads entries from a zip file through one java.util.zip.ZipInputStream opened in the
 * constructor. getFilesList collects entry names, unzip scans for one named entry and returns its
 * bytes as a string, and end closes the stream. Every call reads from that single forward-moving
 * stream, so each call continues from where the previous one stopped.
 */
package ru.dalnoto.myrecipes.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.dalnoto.myrecipes.abstracts.MyClass;

public class Decompressor extends MyClass {
    private static final String CLASS_NAME = "DECOMPRESSOR";
    private static final int BUFFER_SIZE = 4096;
    private String _zipFile;
    /**
     * Stays null if the file could not be opened; the catch blocks then turn the failure into an
     * empty list or an empty string.
     */
    private ZipInputStream zin;

    /**
     * Becomes true once the wanted entry has been read, which ends the scan in unzip.
     */
    private boolean _status = false;

    public Decompressor(String zipFile) {
        Log.d(CLASS_NAME, "call Decompressor zipFile:"+zipFile);
        _zipFile = zipFile;

        try {
            FileInputStream fin = new FileInputStream(_zipFile);
            zin = new ZipInputStream(fin);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getFilesList() {
        ArrayList<String> list = new ArrayList<String>();

        try {
            ZipEntry ze = null;
            // Directory entries are included in the names.
            while ((ze = zin.getNextEntry()) != null) {
                list.add(ze.getName());
            }
            zin.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    public String unzip(String desiredFile) {
        Log.d(CLASS_NAME, "call unzip desiredFile:"+desiredFile);
        String strUnzipped = "";
        _status = false;
        try  {
            ZipEntry ze = null;
            // getNextEntry is evaluated before the status test, so after a match the stream still
            // advances past one more entry.
            while (((ze = zin.getNextEntry()) != null)&&(_status == false)) {
                Log.d(CLASS_NAME, "Unzipping " + ze.getName());

                if (!ze.isDirectory()) {
                    if (ze.getName().equals(desiredFile)) {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int read_count = 0;
                        // Collect raw bytes and decode once so multi-byte characters are not split between chunks
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // read returns -1 at the end of the current entry, so all of its bytes end
                        // up in out.
                        while ((read_count = zin.read(buffer, 0, BUFFER_SIZE)) >= 0) {
                            out.write(buffer, 0, read_count);
                        }
                        // Decodes with the platform default charset.
                        strUnzipped = out.toString();
                        _status = true;
                    }

                    // Skips any unread data of the entry so the next getNextEntry starts on a
                    // header.
                    zin.closeEntry();
                }

            }
        } catch(Exception e)  {
            e.printStackTrace();
        }

        // Empty if the entry was absent, was a directory, or an exception occurred.
        return strUnzipped;
    }
    public void end() {
        Log.d(CLASS_NAME, "call end");
        try {
            if (zin != null) {
                zin.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
