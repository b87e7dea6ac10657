/*
 * Mutable holder pairing a file's raw bytes with its field, name and type strings.
 */
package com.bellaren.whatsresponder.http;

public class HttpFile {
    public byte[] data;
    public String fileField;
    public String fileName;
    public String fileType;
}
