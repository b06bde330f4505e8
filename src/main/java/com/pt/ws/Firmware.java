package com.pt.ws;

/**
 * One entry of the firmware list that the web service returns (JSON, read with Gson).
 */
public class Firmware {

    public String model;
    public String versionLabel;
    public Integer versionLevel;
    /** Host and path of the binary, without the scheme. */
    public String url;
    /** File type id, sent to the tracker in the file-transfer start request. */
    public long type;
}
