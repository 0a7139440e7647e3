/*
 * Mutable holder for one group directory's upload data, filled through setters. Of its fields,
 * only file can be read back here.
 */
package com.collection.audio.client.offline.utils;

import java.io.File;
import java.util.List;

/**
 * 一个分组目录的上传信息：目录名、路径、待上传文件与计数
 */
public class ArrayKV {

    private String key;
    private String value;
    /**
     * Stored by reference, not copied, so later changes to the caller's list show through getFile.
     */
    private List<File> file;
    private int recordCount;
    private int corpusCount;
    private int index;

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<File> getFile() {
        return file;
    }

    public void setFile(List<File> file) {
        this.file = file;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public void setCorpusCount(int corpusCount) {
        this.corpusCount = corpusCount;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
