/*
 * Reply to a move request: success flag and optional error text.
 */
package com.raldanor.file.dto;

import com.raldanor.service.dto.Payload;

public class MoveFileResult extends Payload {

    public boolean success;
    public String errorMessage;
}
