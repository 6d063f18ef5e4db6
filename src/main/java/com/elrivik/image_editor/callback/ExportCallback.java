/*
 * Single-method callback that is handed the resulting File once it is ready.
 */
package com.elrivik.image_editor.callback;

import java.io.File;

public interface ExportCallback {
    void onFileReady(File file);
}
