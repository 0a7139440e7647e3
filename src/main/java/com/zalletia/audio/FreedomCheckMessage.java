package com.zalletia.audio;

// placeholder: issue 6
public class FreedomCheckMessage {
    public void setTaskId(String taskId) {
    }

    public void setUserId(String userId) {
    }

    public void setDataId(String dataId) {
    }

    public void setTaskType(int taskType) {
    }

    public void setNumber(String number) {
    }

    public void setStatus(int status) {
    }
}
