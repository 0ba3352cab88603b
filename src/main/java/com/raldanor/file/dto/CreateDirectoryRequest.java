/*
 * Request payload naming the path of a directory to create.
 */
package com.raldanor.file.dto;

import com.raldanor.service.dto.Payload;

public class CreateDirectoryRequest extends Payload {

    public String path;
}
