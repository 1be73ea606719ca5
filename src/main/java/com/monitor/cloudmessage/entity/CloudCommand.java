/*
 * Cloud command entity with accessors for id, send time, type and params; each getter returns an
 * empty string or zero, and the setters store nothing.
 */
package com.monitor.cloudmessage.entity;

public class CloudCommand {

    public String getCommandId() {
        return "";
    }

    public long getSendTime() {
        return 0L;
    }

    public String getType() {
        return "";
    }

    public String getParams() {
        return "";
    }

    public void setCommandId(String commandId) {
    }

    public void setSendTime(long sendTime) {
    }

    public void setType(String type) {
    }

    public void setParams(String params) {
    }

    @Override
    public String toString() {
        return "";
    }
}
