package com.normenix.servlet;

/**
 * Holds the contents of a part of a multipart upload
 */
class UploadedPart
{
   String fileName;
   String fieldName;
   byte[] content;
   
   /** Request this part belongs to. */
   private final MultipartRequest request;

   UploadedPart(MultipartRequest request, final String fieldName, final String fileName, final byte[] content)
   {
      this.request = request;
      this.fileName = fileName;
      this.fieldName = fieldName;
      this.content = content;
   }
}
