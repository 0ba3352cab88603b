/*
 * Directory listing reply: the entries, the listed path, an error flag and a message.
 */
package com.raldanor.file.dto;

import com.raldanor.service.dto.Payload;

public class ListFilesResponse extends Payload {
    public Files [] files;

    public String path;

    public boolean error;

    public String errorMessage;

    /**
     * One listed entry with its name, directory flag, length and lastModified values.
     */
    public static class Files {
        public String name;
        public boolean isDirectory;
        public long length;
        public long lastModified;
    }

}
