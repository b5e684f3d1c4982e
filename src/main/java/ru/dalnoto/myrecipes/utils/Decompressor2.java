/*
 * Reads single entries from a zip file with zip4j. The ZipFile built in the constructor gives
 * lookup by name, so getFilesList and unzip share no stream position and can be called in any
 * order. If the ZipFile cannot be built it stays null, and both methods catch the resulting
 * exception and return empty results.
 */
package ru.dalnoto.myrecipes.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import ru.dalnoto.myrecipes.abstracts.MyClass;

public class Decompressor2 extends MyClass {
    private static final String CLASS_NAME = "DECOMPRESSOR2";
    private static final int BUFFER_SIZE = 4096;
    private String _zipFilename;

    private boolean _status = false;

    private ZipFile zipFile = null;
    private ZipInputStream is = null;

    public Decompressor2(String zipFilename) {
        Log.d(CLASS_NAME, "call Decompressor zipFilename:" + zipFilename);
        _zipFilename = zipFilename;


        try {
            zipFile = new ZipFile(_zipFilename);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getFilesList() {
        ArrayList<String> list = new ArrayList<String>();

        try {
            // Reads the central directory, so the names come without reading any entry data.
            List fileHeaderList = zipFile.getFileHeaders();
            for (int i = 0; i < fileHeaderList.size(); i++) {
                FileHeader fileHeader = (FileHeader)fileHeaderList.get(i);
                list.add(fileHeader.getFileName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    public String unzip(String desiredFile) {
        Log.d(CLASS_NAME, "call unzip desiredFile:" + desiredFile);
        String strUnzipped = "";
        _status = false;
        try {

            // Exact-name lookup; a null result or a directory leaves the empty string.
            FileHeader fileHeader = zipFile.getFileHeader(desiredFile);
            if (fileHeader != null) {
                if (!fileHeader.isDirectory()) {

                    is = zipFile.getInputStream(fileHeader);
                    // The buffer is sized to the whole entry, so a 2000-byte entry normally
                    // arrives in one read into a 2000-byte buffer; the size is cast to int.
                    int size = (int)(fileHeader.getUncompressedSize());
                    byte[] buffer = new byte[size];
                    ByteArrayOutputStream sb = new ByteArrayOutputStream();
                    int readLen = 0;
                    // Stops when read returns 0 or -1.
                    while((readLen = is.read(buffer))>0) {
                        // The bytes are collected and decoded as UTF-8 once, so a multi-byte
                        // character split across reads stays whole.
                        sb.write(buffer, 0, readLen);
                    }

                    // The stream is closed and the field cleared before decoding, so no open
                    // stream is left between calls.
                    is.close();
                    is = null;

                    // Decoded explicitly as UTF-8 instead of the platform default.
                    strUnzipped = sb.toString("UTF-8");
                    _status = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strUnzipped;
    }
}
