/*
 * Holds one uploaded multipart part: its field name, original file name, raw bytes and owning
 * request.
 */
package com.normenix.servlet;

class MultipartPart
{

    MultipartPart (MultipartRequest request, String fileName, String name, byte data[])
    {
        this.request = request;
        this.name = name;
        this.fileName = fileName;
        this.data = data;
    }

    String name;
    String fileName;
    byte data[];
    private final MultipartRequest request;
}
