/*
 * Reply to a directory-creation request: success flag and optional error text.
 */
package com.raldanor.file.dto;

import com.raldanor.service.dto.Payload;

public class CreateDirectoryResponse extends Payload {

    public boolean success;
    public String errorMessage;
}
