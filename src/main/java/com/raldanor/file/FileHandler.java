package com.raldanor.file;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.raldanor.file.dto.CreateDirectoryRequest;
import com.raldanor.file.dto.CreateDirectoryResponse;
import com.raldanor.file.dto.DeleteFileRequest;
import com.raldanor.file.dto.DeleteFileResponse;
import com.raldanor.file.dto.ListFilesRequest;
import com.raldanor.file.dto.ListFilesResponse;
import com.raldanor.file.dto.MoveFileRequest;
import com.raldanor.file.dto.MoveFileResult;
import com.raldanor.file.dto.OpenFileRequest;
import com.raldanor.file.dto.OpenFileResponse;
import com.raldanor.net.visitor.WebkeyVisitor;
import com.raldanor.service.dto.Message;
import com.raldanor.service.dto.Payload;
import com.raldanor.service.handlers.MessageHandler;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * Answers the visitor's file requests with a message of the same type carrying the response.
 */
public class FileHandler implements MessageHandler {

    private final Gson gson = new Gson();
    private final Context context;
    private final WebkeyVisitor webkeyVisitor;

    public FileHandler(Context context, WebkeyVisitor webkeyVisitor) {
        this.context = context;
        this.webkeyVisitor = webkeyVisitor;
    }

    @Override
    public void onData(Message message) {
        Payload response;
        switch (message.type) {
            case LIST_FILES:
                response = listFiles(gson.fromJson(message.payload, ListFilesRequest.class).path);
                break;
            case CREATE_DIRECTORY:
                response = createDirectory(gson.fromJson(message.payload, CreateDirectoryRequest.class).path);
                break;
            case DELETE_FILE:
                response = delete(gson.fromJson(message.payload, DeleteFileRequest.class).path);
                break;
            case MOVE_FILE:
                MoveFileRequest move = gson.fromJson(message.payload, MoveFileRequest.class);
                response = move(move.src, move.dest);
                break;
            default:
                response = open(gson.fromJson(message.payload, OpenFileRequest.class).path);
        }
        Message answer = new Message(message.type, gson.toJsonTree(response));
        webkeyVisitor.send(gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onLeftUser(WebkeyVisitor visitor) { }

    @Override
    public void onLeftAllUsers() { }

    @Override
    public LinkedList<Message.Type> getInterestedMessageTypes() {
        LinkedList<Message.Type> msgTypes = new LinkedList<>();
        msgTypes.add(Message.Type.LIST_FILES);
        msgTypes.add(Message.Type.CREATE_DIRECTORY);
        msgTypes.add(Message.Type.DELETE_FILE);
        msgTypes.add(Message.Type.MOVE_FILE);
        msgTypes.add(Message.Type.OPEN_FILE);
        return msgTypes;
    }

    private ListFilesResponse listFiles(String path) {
        ListFilesResponse response = new ListFilesResponse();
        response.path = path;
        File[] entries = new File(path).listFiles();
        if (entries == null) {
            response.error = true;
            response.errorMessage = "Cannot list " + path;
            return response;
        }
        response.files = new ListFilesResponse.Files[entries.length];
        for (int i = 0; i < entries.length; i++) {
            ListFilesResponse.Files file = new ListFilesResponse.Files();
            file.name = entries[i].getName();
            file.isDirectory = entries[i].isDirectory();
            file.length = entries[i].length();
            file.lastModified = entries[i].lastModified();
            response.files[i] = file;
        }
        return response;
    }

    private CreateDirectoryResponse createDirectory(String path) {
        CreateDirectoryResponse response = new CreateDirectoryResponse();
        response.success = new File(path).mkdirs();
        if (!response.success) {
            response.errorMessage = "Cannot create " + path;
        }
        return response;
    }

    private DeleteFileResponse delete(String path) {
        DeleteFileResponse response = new DeleteFileResponse();
        try {
            FileUtils.forceDelete(new File(path));
            response.success = true;
        } catch (IOException e) {
            response.errorMessages = new String[]{e.getMessage()};
        }
        return response;
    }

    private MoveFileResult move(String src, String dest) {
        MoveFileResult result = new MoveFileResult();
        File source = new File(src);
        try {
            if (source.isDirectory()) {
                FileUtils.moveDirectory(source, new File(dest));
            } else {
                FileUtils.moveFile(source, new File(dest));
            }
            result.success = true;
        } catch (IOException e) {
            result.errorMessage = e.getMessage();
        }
        return result;
    }

    private OpenFileResponse open(String path) {
        OpenFileResponse response = new OpenFileResponse();
        File file = new File(path);
        if (!file.isFile()) {
            response.errorMessage = "No such file: " + path;
            return response;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            response.success = true;
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            response.errorMessage = e.getMessage();
        }
        return response;
    }
}
