/*
 * Reply to an open request: success flag and optional error text.
 */
package com.raldanor.file.dto;

import com.raldanor.service.dto.Payload;

public class OpenFileResponse extends Payload {
    public boolean success;
    public String errorMessage;
}
