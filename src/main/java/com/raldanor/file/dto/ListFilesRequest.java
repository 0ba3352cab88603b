/*
 * Request payload naming the directory path whose entries should be listed.
 */
package com.raldanor.file.dto;

import com.raldanor.service.dto.Payload;

public class ListFilesRequest extends Payload {

    public String path;
}
