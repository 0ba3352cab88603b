package com.raldanor.service.dto;

public class PointerSettingPayload extends Payload {

    public boolean enabled;
}
