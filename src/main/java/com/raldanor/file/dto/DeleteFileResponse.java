/*
 * Reply to a delete request: a success flag plus an array of error messages.
 */
package com.raldanor.file.dto;

import com.raldanor.service.dto.Payload;

public class DeleteFileResponse extends Payload {

    public boolean success;
    public String[] errorMessages;
}
