package com.raldanor.harbor.client.connectionstatenotifier;

/**
 * Если слушатель реализует этот интерфейс, он будет вызван в момент, когда соединение с релешником установлено,
 * а потом, когда любая из сторон разорвала соединение с релешником
 **/
public interface OnHarborConnectionListener extends OnConnectionListener {}
