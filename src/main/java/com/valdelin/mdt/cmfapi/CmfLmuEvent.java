/*
 * One LMU event record: time, position, heading and speed as plain numbers, plus three packed
 * status bytes that accessors decode with masks. fixAndSats holds a satellite count in its low
 * nibble and GPS fix flags in its high nibble. commAndUnit holds comm flags at the same bit
 * positions as CmfLmuCommState, plus two GPS unit flags. accumCountAndFmt holds a 6-bit count and
 * a 2-bit format. Every field, including the raw bytes and the accumulator array, is parceled in
 * one fixed order.
 */
package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

public class CmfLmuEvent implements Parcelable {

    private long updateTime;
    private int latitude;
    private int longitude;
    private int heading;
    private int speed;
    private byte fixAndSats;
    private byte commAndUnit;
    private byte inputs;
    private byte eventCode;
    private byte accumCountAndFmt;
    private int[] accums;

    /**
     * The low four bits of fixAndSats give a satellite count from 0 to 15. For example, 0x25
     * yields 5 satellites with GPS_INVALID_FIX set.
     */
    final byte SATELLITES_MASK = 0x0F;
    final byte GPS_INVALID_TIME = 1 << 4;
    final byte GPS_INVALID_FIX = 1 << 5;
    final byte GPS_LAST_KNOWN_FIX = 1 << 6;
    /**
     * The cast makes this -128. In the & test both operands sign-extend to 0xFFFFFF80, so the
     * result equals the constant exactly when bit 7 of fixAndSats is set.
     */
    final byte GPS_HISTORIC_FIX = (byte) (1 << 7);
    final byte COMM_AVAILABLE = 1 << 0;
    final byte NETWORK_SERVICE = 1 << 1;
    final byte DATA_SERVICE = 1 << 2;
    final byte COMM_CONNECTED = 1 << 3;
    final byte VOICE_CALL = 1 << 4;
    final byte ROAMING = 1 << 5;
    final byte GPS_ANTENNA_ERR = 1 << 6;
    final byte GPS_TRACKING_OFF = (byte) (1 << 7);
    final byte ACCUM_COUNT_MASK = 0x3F;
    final byte ACCUM_FORMAT_MASK = (byte) 0xC0;

    public CmfLmuEvent() {
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getLatitude() {
        return latitude;
    }

    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public byte getFixAndSats() {
        return fixAndSats;
    }

    public void setFixAndSats(byte fixAndSats) {
        this.fixAndSats = fixAndSats;
    }

    public byte getSatellites() {
        return (byte) (fixAndSats & SATELLITES_MASK);
    }

    /**
     * This test is inverted: the time counts as valid when the GPS_INVALID_TIME bit is clear, so a
     * zero byte reports a valid time.
     */
    public boolean isGpsFixTimeValid() {
        return (fixAndSats & GPS_INVALID_TIME) != GPS_INVALID_TIME;
    }

    public boolean isGpsFixValid() {
        return (fixAndSats & GPS_INVALID_FIX) != GPS_INVALID_FIX;
    }

    public boolean isGpsFixLastKnown() {
        return (fixAndSats & GPS_LAST_KNOWN_FIX) == GPS_LAST_KNOWN_FIX;
    }

    public boolean isGpsFixHistoric() {
        return (fixAndSats & GPS_HISTORIC_FIX) == GPS_HISTORIC_FIX;
    }

    public byte getCommAndUnit() {
        return commAndUnit;
    }

    public void setCommAndUnit(byte commAndUnit) {
        this.commAndUnit = commAndUnit;
    }

    public boolean isCommAvailable() {
        return (commAndUnit & COMM_AVAILABLE) == COMM_AVAILABLE;
    }

    public boolean isNetworkServiceAvailable() {
        return (commAndUnit & NETWORK_SERVICE) == NETWORK_SERVICE;
    }

    public boolean isDataServiceAvailable() {
        return (commAndUnit & DATA_SERVICE) == DATA_SERVICE;
    }

    public boolean isCommConnected() {
        return (commAndUnit & COMM_CONNECTED) == COMM_CONNECTED;
    }

    public boolean isVoiceCallOn() {
        return (commAndUnit & VOICE_CALL) == VOICE_CALL;
    }

    public boolean isRoamingOn() {
        return (commAndUnit & ROAMING) == ROAMING;
    }

    /**
     * The two high commAndUnit bits flag faults, so these getters are inverted; 0x00 reads as
     * antenna operational and tracking on.
     */
    public boolean isGpsAntennaOperational() {
        return (commAndUnit & GPS_ANTENNA_ERR) != GPS_ANTENNA_ERR;
    }

    public boolean isGpsTrackingOn() {
        return (commAndUnit & GPS_TRACKING_OFF) != GPS_TRACKING_OFF;
    }

    public byte getInputs() {
        return inputs;
    }

    public void setInputs(byte inputs) {
        this.inputs = inputs;
    }

    public byte getEventCode() {
        return eventCode;
    }

    public void setEventCode(byte eventCode) {
        this.eventCode = eventCode;
    }

    public byte getAccumCountAndFmt() {
        return accumCountAndFmt;
    }

    public void setAccumCountAndFmt(byte accumCountAndFmt) {
        this.accumCountAndFmt = accumCountAndFmt;
    }

    /**
     * The count is the low six bits, giving 0 to 63.
     */
    public byte getAccumCount() {
        return (byte) (accumCountAndFmt & ACCUM_COUNT_MASK);
    }

    public byte getAccumFormat() {
        // The format sits in bits 6 and 7. ACCUM_FORMAT_MASK is negative, so the & can yield a
        // negative int and >> keeps its sign; the trailing & 0x03 trims the result to 0..3. For
        // example, byte 0xC5 gives format 3 and count 5.
        return (byte) (((accumCountAndFmt & ACCUM_FORMAT_MASK) >> 6) & 0x03);
    }

    public int[] getAccums() {
        return accums;
    }

    public void setAccums(int[] accums) {
        this.accums = accums;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(updateTime);
        parcel.writeInt(latitude);
        parcel.writeInt(longitude);
        parcel.writeInt(heading);
        parcel.writeInt(speed);
        parcel.writeByte(fixAndSats);
        parcel.writeByte(commAndUnit);
        parcel.writeByte(inputs);
        parcel.writeByte(eventCode);
        parcel.writeByte(accumCountAndFmt);
        // writeIntArray records the length along with the values, and createIntArray in the
        // constructor rebuilds the array, giving null if null was written.
        parcel.writeIntArray(accums);
    }

    public static final Creator<CmfLmuEvent> CREATOR = new Creator<CmfLmuEvent>() {
        @Override
        public CmfLmuEvent createFromParcel(Parcel in) {
            return new CmfLmuEvent(in);
        }

        @Override
        public CmfLmuEvent[] newArray(int size) {
            return new CmfLmuEvent[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes: one long, four ints, five bytes, then the int
     * array.
     */
    protected CmfLmuEvent(Parcel in) {
        updateTime = in.readLong();
        latitude = in.readInt();
        longitude = in.readInt();
        heading = in.readInt();
        speed = in.readInt();
        fixAndSats = in.readByte();
        commAndUnit = in.readByte();
        inputs = in.readByte();
        eventCode = in.readByte();
        accumCountAndFmt = in.readByte();
        accums = in.createIntArray();
    }
}
