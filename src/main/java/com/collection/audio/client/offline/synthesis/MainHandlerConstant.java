/*
 * Integer message codes that tell the main handler's print, selection-change and init-success
 * messages apart.
 */
package com.collection.audio.client.offline.synthesis;

public interface MainHandlerConstant {
    int PRINT = 0;

    int UI_CHANGE_INPUT_TEXT_SELECTION = 1;

    int UI_CHANGE_SYNTHES_TEXT_SELECTION = 2;

    int INIT_SUCCESS = 3;
}
