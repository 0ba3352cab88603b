/*
 * Request payload giving the source and destination paths of a move.
 */
package com.raldanor.file.dto;

import com.raldanor.service.dto.Payload;

public class MoveFileRequest extends Payload {

    public String src;
    public String dest;
}
