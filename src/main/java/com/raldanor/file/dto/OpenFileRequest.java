/*
 * Request payload naming the path of a file to open.
 */
package com.raldanor.file.dto;

import com.raldanor.service.dto.Payload;

public class OpenFileRequest extends Payload {

    public String path;
}
