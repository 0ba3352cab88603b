package com.raldanor.harbor.client.connectionstatenotifier;

/**
 * Если слушатель реализует этот интерфейс, он будет вызван в момент когда соединение с сервером установлено,
 * а потом когда соединение с сервером разорвано
 * */
public interface OnServerConnectionListener extends OnConnectionListener {}
