/*
 * Scans the recording storage tree. The generic helpers collect file names or paths by suffix. The
 * upload helpers look in each task folder's wav subfolder: they count files ending in "enc" as not
 * uploaded and combine them with "enc.uploaded" markers into a total, then pack the result into
 * ArrayKV entries keyed by folder name, with the folder path as value. The name and path
 * collectors append to shared static lists that are cleared at the start of each top-level call,
 * so a returned list is that live shared list and changes on the next call. refreshFileList2
 * instead finds task folders from the file names in a gcp subfolder and also reads each task's
 * corpus through FileUtils.
 */
package com.collection.audio.client.offline.utils;

import com.collection.audio.client.offline.UiConfig;
import com.collection.audio.client.offline.data.TaskInfoData;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchZip {
    //记录文件的名称
    public static List<String> fileList = new ArrayList<>();

    //记录文件的路径
    public static List<String> fileListPath = new ArrayList<>();
    /**
     * Holds the corpus list read by the most recent setArrayKV call and is overwritten on each
     * call.
     */
    static ArrayList<TaskInfoData> mTaskInfoDataList;

    /**
     * 获取指定路径下的指定文件
     *
     * @param path        文件路径
     * @param extension   指定后缀
     * @param IsIterative 递归或不递归
     * @return 返回文件名称
     */
    public static List<String> getListFiles(String path, String extension, boolean IsIterative) {
        File file = new File(path);
        // Both lists are emptied even though listFile fills only fileList, so a path list from an
        // earlier getListFilesPath call is lost here too.
        fileList.clear();
        fileListPath.clear();
        return listFile(file, extension, IsIterative);
    }

    /**
     * 递归获取指定文件夹下面的指定文件类型的文件
     */
    public static List<String> listFile(File file, String extension, boolean IsIterative) {
        // A path that is not a directory is tested itself, so passing a single file yields at most
        // that one name.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                // With IsIterative false, subdirectories are skipped and only the direct files are
                // examined; with true, every level is walked depth first in listFiles order.
                if (IsIterative || !files[i].isDirectory()) listFile(files[i], extension, IsIterative);
            }
        } else {
            //文件名称
            String filename = file.getName();
            if (extension != null) {
                String suffix = "";
                // The suffix is the text after the last dot, without the dot: "a.wav.enc" gives
                // "enc", so extension "enc" matches but "wav.enc" never does, and a name with no
                // dot gets an empty suffix.
                int temp = filename.lastIndexOf(".");
                if (temp != -1) {
                    suffix = filename.substring(temp + 1, filename.length());
                } else {
                    suffix = "";
                }
                // The comparison is exact and case sensitive, so "ENC" does not match "enc"; a
                // null extension skips this test and accepts every file.
                if (suffix.equals(extension)) {
                    fileList.add(filename);
                }
            } else {
                fileList.add(filename);
            }
        }
        // Every recursive call returns the same shared list, so the caller gets all matches
        // gathered so far, not only those under this file.
        return fileList;
    }


    //递归遍历
    public static List<String> outputFiles(File file, String extension, List list) {

        // Always recurses into every subdirectory, and it appends to the caller's list instead of
        // the shared static lists.
        for (File var : file.listFiles()) {
            if (var.isDirectory()) {
                outputFiles(var, extension, list);
            } else {
                // Uses a plain endsWith test, so "enc" matches both "x.enc" and "xenc", and the
                // extension may be given with or without the dot.
                if (var.getName().endsWith(extension)) {
                    System.out.println(var.getAbsolutePath());
                    // The absolute path is printed, but the stored path keeps the form of the
                    // starting File, so it is relative if that was relative.
                    list.add(var.getPath());
                }
            }
        }
        return list;
    }


    //获取指定路径下的指定文件
    public static List<String> getListFilesPath(String path, String extension, boolean IsIterative) {
        // Only the path list is cleared here, leaving fileList as the last name search left it.
        fileListPath.clear();
        return listFilePath(new File(path), extension, IsIterative);
    }

    /**
     * 递归获取指定文件夹下面的指定文件类型的文件路径
     */
    public static List<String> listFilePath(File file, String extension, boolean IsIterative) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (IsIterative || !files[i].isDirectory()) listFilePath(files[i], extension, IsIterative);
            }
        } else {
            //文件路径
            String filePath = file.getPath();
            if (extension != null) {
                String suffix = "";
                // The last dot is searched in the whole path, so for "/data/v1.2/file" the suffix
                // becomes "2/file" and normally matches nothing.
                int temp = filePath.lastIndexOf(".");
                if (temp != -1) {
                    suffix = filePath.substring(temp + 1, filePath.length());
                } else {
                    suffix = "";
                }
                if (suffix.equals(extension)) {
                    fileListPath.add(filePath);
                }
            } else {
                fileListPath.add(filePath);
            }
        }
        return fileListPath;
    }


    /**
     * 获取 已上传和未上传的文件
     */
    public static ArrayKV getUploadInfo(String path) {
        List<ArrayKV> arrayKV = new ArrayList<>();
        File groupDir = new File(path);
        //未上传的文件
        File[] notUploaded = new File(groupDir, "wav").listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().endsWith("enc");
            }
        });
        //全部录音文件（未上传和已上传）
        File[] allRecorded = new File(groupDir, "wav").listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // Counts each recording once: an "enc" file counts only if it has no
                // "<name>.uploaded" sibling, and every "enc.uploaded" marker counts. For a.enc,
                // b.enc, b.enc.uploaded and c.enc.uploaded the total is 3 (a, b's marker, c's
                // marker).
                return (pathname.getName().endsWith("enc") && !new File(pathname.getAbsolutePath() + ".uploaded").exists()) || pathname.getName().endsWith("enc.uploaded");
            }
        });
        ArrayKV arrayKVS = new ArrayKV();
        arrayKVS.setKey(groupDir.getName());
        arrayKVS.setValue(groupDir.getPath());

        List<File> arrayList = Arrays.asList(notUploaded != null ? notUploaded : new File[0]);
        List<File> allRecordedList = Arrays.asList(allRecorded != null ? allRecorded : new File[0]);

        int allRecordedCount = allRecordedList.size();
        int arrayListInt = arrayList.size();
        arrayKVS.setFile(arrayList);
        arrayKVS.setRecordCount(allRecordedCount);
        // Index is total minus not-uploaded files; in the example above, 3 minus 2 (a.enc and
        // b.enc) gives 1.
        arrayKVS.setIndex(allRecordedCount - arrayListInt);
        arrayKV.add(arrayKVS);

        return arrayKVS;
    }


    /**
     * 刷新文件列表
     */
    public static List<ArrayKV> refreshFileList(String path) {
        List<ArrayKV> arrayKV = new ArrayList<>();
        File file = new File(path);
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Only subdirectories whose names start with "G" are treated as groups; plain
                // files and other folders are ignored, and an unreadable path gives an empty
                // result.
                return pathname.isDirectory() && pathname.getName().startsWith("G");
            }
        });
        if (files != null) {
            for (File groupDir : files) {
                //未上传的文件
                File[] notUploaded = new File(groupDir, "wav").listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        return pathname.getName().endsWith("enc");
                    }
                });
                //全部录音文件（未上传和已上传）
                File[] allRecorded = new File(groupDir, "wav").listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        return (pathname.getName().endsWith("enc") && !new File(pathname.getAbsolutePath() + ".uploaded").exists()) || pathname.getName().endsWith("enc.uploaded");
                    }
                });
                ArrayKV arrayKVS = new ArrayKV();
                arrayKVS.setKey(groupDir.getName());
                arrayKVS.setValue(groupDir.getPath());

                List<File> arrayList = Arrays.asList(notUploaded != null ? notUploaded : new File[0]);
                List<File> allRecordedList = Arrays.asList(allRecorded != null ? allRecorded : new File[0]);

                int allRecordedCount = allRecordedList.size();
                int arrayListInt = arrayList.size();
                arrayKVS.setFile(arrayList);
                arrayKVS.setRecordCount(allRecordedCount);
                arrayKVS.setIndex(allRecordedCount - arrayListInt);
                arrayKV.add(arrayKVS);
            }
        }
        return arrayKV;
    }

    /**
     * 获取未上传的文件数量
     */
    public static int getNotUploadedCount(String path, String taskName) {
        int count = 0;
        // The root, path and taskName are joined by plain concatenation, with a separator added
        // only before taskName, so either the root must end with a separator or path must start
        // with one.
        String wavPath = UiConfig.FILE_DATA_ROOT_PATH + path + "/" + taskName + "/wav/";
        File[] notUploaded = new File(wavPath).listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().endsWith("enc");
            }
        });
        // A missing or unreadable wav folder counts as zero not-uploaded files.
        if (notUploaded == null) {
            return count;
        }
        count = notUploaded.length;
        return count;
    }

    /**
     * 获取所有文件数量
     */
    public static int getRecordCount(String path, String taskName) {
        int count = 0;
        String wavPath = UiConfig.FILE_DATA_ROOT_PATH + path + "/" + taskName + "/wav/";
        //全部录音文件（未上传和已上传）
        File[] allRecorded = new File(wavPath).listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // Uses the same once-per-recording rule as getUploadInfo, so a file and its
                // ".uploaded" marker count as one.
                return (pathname.getName().endsWith("enc") && !new File(pathname.getAbsolutePath() + ".uploaded").exists()) || pathname.getName().endsWith("enc.uploaded");
            }
        });
        if (allRecorded == null) {
            return count;
        }
        count = allRecorded.length;
        return count;
    }

    /**
     * 刷新文件列表
     */
    public static List<ArrayKV> refreshFileList2(String rootPath, String groupDirPath) {
        List<ArrayKV> arrayKV = new ArrayList<>();

        File groupDir = new File(groupDirPath);
        //获取gcp文件
        File[] files = new File(groupDir, "gcp").listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Task folders are found from "gcp" and "gcp.enc" files in the gcp subfolder, not
                // by listing the group folder itself.
                return pathname.getName().endsWith("gcp") || pathname.getName().endsWith("gcp.enc");
            }
        });
        //根据gcp 文件，获取具体的任务
        if (files != null) {
            List<File> listTask = new ArrayList<>();
            for (File file : files) {
                String name = file.getName();
                if (name.contains(".")) {
                    // Only the last extension is cut: "T001.gcp" maps to folder "T001", but
                    // "T001.gcp.enc" maps to "T001.gcp".
                    name = name.substring(0, name.lastIndexOf("."));
                }
                listTask.add(new File(groupDir, name));
            }
            for (File groupDir1 : listTask) {
                // A task with no folder on disk still gets an entry from setArrayKV, with zero
                // counts and a null file list.
                if (groupDir1.exists()) {
                    File file = new File(groupDir1, "wav");
                    //未上传的文件
                    File[] notUploaded = file.listFiles(new FileFilter() {
                        public boolean accept(File pathname) {
                            return pathname.getName().endsWith("enc");
                        }
                    });
                    // The base entry carries the corpus count and zero record counts; the lines
                    // below overwrite the counts and file list when wav can be read.
                    ArrayKV arrayKVS = setArrayKV(rootPath, groupDir1);
                    if (notUploaded == null) {
                        arrayKV.add(arrayKVS);
                        continue;
                    }
                    //全部录音文件（未上传和已上传）
                    File[] allRecorded = file.listFiles(new FileFilter() {
                        public boolean accept(File pathname) {
                            return (pathname.getName().endsWith("enc") && !new File(pathname.getAbsolutePath() + ".uploaded").exists()) || pathname.getName().endsWith("enc.uploaded");
                        }
                    });

                    List<File> arrayList = Arrays.asList(notUploaded);
                    List<File> allRecordedList = Arrays.asList(allRecorded);
                    int allRecordedCount = allRecordedList.size();
                    int arrayListInt = arrayList.size();
                    arrayKVS.setFile(arrayList);
                    arrayKVS.setRecordCount(allRecordedCount);
                    arrayKVS.setIndex(allRecordedCount - arrayListInt);
                    arrayKV.add(arrayKVS);
                } else {
                    ArrayKV arrayKVS = setArrayKV(rootPath, groupDir1);
                    arrayKV.add(arrayKVS);
                }
            }
        }
        return arrayKV;
    }

    /**
     * Builds an entry keyed by the task folder name and reads that task's corpus through
     * FileUtils, using the folder name as the group id. It sets the file list to null and the
     * record count and index to zero, which callers replace when recordings exist.
     */
    static ArrayKV setArrayKV(String rootPath, File groupDir) {
        String groupId = groupDir.getName();
        mTaskInfoDataList = FileUtils.readRecordCorpusFile(rootPath, groupId);
        ArrayKV arrayKVS = new ArrayKV();
        arrayKVS.setKey(groupId);
        arrayKVS.setValue(groupDir.getPath());
        arrayKVS.setFile(null);
        arrayKVS.setCorpusCount(mTaskInfoDataList.size());
        arrayKVS.setRecordCount(0);
        arrayKVS.setIndex(0);
        return arrayKVS;
    }

}
