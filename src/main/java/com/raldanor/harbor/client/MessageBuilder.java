package com.raldanor.harbor.client;

import com.google.gson.Gson;
import com.google.protobuf.ByteString;
import com.raldanor.harbor.settings.AuthCredentials;
import com.raldanor.harbor.settings.RegCredentials;
import com.raldanor.locationtracking.LocationInfo;
import com.raldanor.remotemethod.RemoteMethodResult;

import java.util.List;

/**
 * Builds the HRPCProto messages the device sends to the harbor.
 */
public class MessageBuilder {

    private MessageBuilder() {
    }

    public static HRPCProto.Message getSignedRegRequestMessage(RegCredentials credentials) {
        HRPCProto.SignedRegRequest request = HRPCProto.SignedRegRequest.newBuilder()
                .setFleetid(text(credentials.getFleetID()))
                .setPublickey(credentials.getPublicKey())
                .setSerial(text(credentials.getSerial()))
                .build();
        return message(HRPCProto.Message.Type.SIGNEDREGREQUEST).setSignedregrequest(request).build();
    }

    public static HRPCProto.Message getSignedAuthRequestMessage(AuthCredentials credentials) {
        HRPCProto.SignedAuthRequest request = HRPCProto.SignedAuthRequest.newBuilder()
                .setJwt(credentials.getJwt())
                .setPublickey(credentials.getPublicKey())
                .build();
        return message(HRPCProto.Message.Type.SIGNEDAUTHREQUEST).setSignedauthrequest(request).build();
    }

    public static HRPCProto.Message getDeviceInfosMessage(DeviceInfos deviceInfos, String firebaseToken) {
        HRPCProto.DeviceInfo info = HRPCProto.DeviceInfo.newBuilder()
                .setManufacturer(text(deviceInfos.getManufacturer()))
                .setModel(text(deviceInfos.getModel()))
                .setAndroidversion(text(deviceInfos.getAndroidVersion()))
                .setSdk(deviceInfos.getSdk())
                .setAppversion(text(deviceInfos.getAppVersion()))
                .setNickname(text(deviceInfos.getNickName()))
                .setSerial(text(deviceInfos.getSerial()))
                .setFirebasetoken(text(firebaseToken))
                .build();
        return message(HRPCProto.Message.Type.DEVICEINFOS).setDeviceinfos(info).build();
    }

    public static HRPCProto.Message getTransportMessage(HarborMessage harborMessage) {
        HRPCProto.Transport transport = HRPCProto.Transport.newBuilder()
                .setRemoteaddress(text(harborMessage.getRemoteAddress()))
                .setData(ByteString.copyFrom(harborMessage.getData()))
                .build();
        return message(HRPCProto.Message.Type.TRANSPORT).setTransport(transport).build();
    }

    public static HRPCProto.Message getFileTransferResultMessage(HRPCProto.FileTransfer result) {
        return message(HRPCProto.Message.Type.FILETRANSFER).setFiletransfer(result).build();
    }

    public static HRPCProto.Message getFactsMessage(String facts) {
        return message(HRPCProto.Message.Type.FACTS).setFacts(text(facts)).build();
    }

    public static HRPCProto.Message getPlaybookResultMessage(String report) {
        return message(HRPCProto.Message.Type.PLAYBOOKRESULT).setPlaybookresult(text(report)).build();
    }

    public static HRPCProto.Message getScreenshotMessage(byte[] imageData) {
        return message(HRPCProto.Message.Type.SCREENSHOT).setScreenshot(ByteString.copyFrom(imageData)).build();
    }

    public static HRPCProto.Message getLocationsMessage(List<LocationInfo> locations) {
        return message(HRPCProto.Message.Type.LOCATIONS).setLocations(new Gson().toJson(locations)).build();
    }

    public static HRPCProto.Message getRemoteMethodResultMessage(RemoteMethodResult result) {
        HRPCProto.RemoteMethodReply reply = HRPCProto.RemoteMethodReply.newBuilder()
                .setId(text(result.getId()))
                .setSuccess(result.isSuccess())
                .setResult(text(result.getResult()))
                .build();
        return message(HRPCProto.Message.Type.REMOTEMETHODRESULT).setRemotemethodresult(reply).build();
    }

    public static HRPCProto.Message getRemoteAuthRequestMessage(String deviceInfos) {
        HRPCProto.RemoteAuth request = HRPCProto.RemoteAuth.newBuilder().setDeviceinfos(text(deviceInfos)).build();
        return message(HRPCProto.Message.Type.REMOTEAUTH).setRemoteauth(request).build();
    }

    private static HRPCProto.Message.Builder message(HRPCProto.Message.Type type) {
        return HRPCProto.Message.newBuilder().setType(type);
    }

    // Protobuf strings cannot be null: a missing value is sent as empty.
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
