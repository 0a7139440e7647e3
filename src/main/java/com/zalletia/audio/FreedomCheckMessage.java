package com.zalletia.audio;

/**
 * The freedomSpeechStatus message: the recording's ids and the isStandard result of its latest
 * five seconds. Gson writes the field names as the JSON keys.
 */
public class FreedomCheckMessage {

    private String taskId;
    private String userId;
    private String dataId;
    private String taskType;
    private String number;
    private int status;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
