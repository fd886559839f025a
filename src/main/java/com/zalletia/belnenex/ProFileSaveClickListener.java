package com.zalletia.belnenex;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

class ProFileSaveClickListener implements DialogInterface.OnClickListener {
    final ProFileActivity activity;
    final File file;

    ProFileSaveClickListener(ProFileActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Starts the copy to the box through tvRemoteSender, then opens CopyFileActivity with the
        // file path under the "saveFile" extra.
        this.activity.tvRemoteSender.prepareFile(this.file);
        Intent intent = new Intent(this.activity, CopyFileActivity.class);
        intent.putExtra("saveFile", file.getPath());//保存文件路径
        this.activity.startActivity(intent);
    }
}
