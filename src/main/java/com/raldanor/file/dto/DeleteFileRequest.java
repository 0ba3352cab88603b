/*
 * Request payload naming the path of a file to delete.
 */
package com.raldanor.file.dto;

import com.raldanor.service.dto.Payload;

public class DeleteFileRequest extends Payload {
    public String path;
}
