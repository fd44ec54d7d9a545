/*
 * A Jackson-mapped, Parcelable model of one diagnostic test. JSON fills the annotated descriptive
 * fields. status and fixRun hold run state and start as NOT_STARTED and false. writeToParcel and
 * the Parcel constructor use one fixed field order, so a Test can pass between Android components.
 * The ITest reference is not parceled.
 */
package com.callarix.android.soportemovistar.es.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmeno.devicerepair.ITest;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Test: Models the concept of a single test.
 */
@JsonIgnoreProperties({ "comments"})
public class Test implements Parcelable {

    // Not written to or read from the Parcel, so a Test rebuilt from a parcel has a null ITest
    // until setITest is called.
    private ITest itest = null;
    
    

    /**
     * FixType: Defines the fixing nature of the test.
     */
    public enum FixType {
        /**
         * Ordinals are what get parceled, so reordering or inserting constants changes how
         * previously written values decode.
         */
        AUTO, USER, MANUAL, NONE
    }

    /**
     * Status: Defines the status of a given test.
     */
    public enum Status {
        /**
         * Parceled by ordinal, like FixType: COMPLETED_KO is written as 4, and decoding relies on
         * this exact order.
         */
        NOT_STARTED, STARTED,
        COMPLETED_OK, COMPLETED_FIXED,
        COMPLETED_KO, COMPLETED_KO_SMS_SENT
    }

    @JsonProperty
    private String id;

    @JsonProperty
    private String name;

    @JsonProperty
    private String info;

    @JsonProperty
    private String extraInfo;

    @JsonProperty
    private FixType fixType;

    @JsonProperty
    private String fixInfo;

    @JsonProperty
    private String actions;

    @JsonProperty
    private boolean sendSMS;

    @JsonProperty
    private boolean dependent;

    @JsonProperty
    private TargetSDK targetSDK;

    
    
    // Starts as NOT_STARTED for tests built by Jackson or the no-arg constructor; the parcel
    // constructor replaces it with the written value.
    private Status status = Status.NOT_STARTED;
    private boolean fixRun = false;

    // An inner, non-static class, so every instance belongs to an enclosing Test; the parcel
    // constructor creates one with the Test being built as its outer instance.
    @JsonIgnoreProperties({ "comments"})
    public class TargetSDK {

        @JsonProperty
        private int min = 1;

        // Defaults to the running device's API level, so a range that gives no max ends at the
        // current device.
        @JsonProperty
        private int max = android.os.Build.VERSION.SDK_INT;

        public void setMin(int min) {
            this.min = min;
        }

        public int getMin() {
            return min;
        }

        public void setMax(int max) {
            this.max = max;
        }

        public int getMax() {
            return max;
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    public void setExtraInfo(String info) {
        extraInfo = info;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setFixType(FixType fixType) {
        this.fixType = fixType;
    }

    public FixType getFixType() {
        return fixType;
    }

    public void setFixInfo(String fixInfo) {
        this.fixInfo = fixInfo;
    }

    public String getFixInfo() {
        return fixInfo;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    public String getActions() {
        return actions;
    }

    public void setSendSMS(boolean sendSMS) {
        this.sendSMS = sendSMS;
    }

    public boolean sendSMS() {
        return sendSMS;
    }

    public void setDependent(boolean dependent) {
        this.dependent = dependent;
    }

    public boolean dependent() {
        return dependent;
    }

    public void setTargetSDK(TargetSDK targetSDK) {
        this.targetSDK = targetSDK;
    }

    public TargetSDK getTargetSDK() {
        return targetSDK;
    }

    public Test() {
	}

    public void setITest(ITest itest) {
        this.itest = itest;
    }

    public ITest getItest() {
        return itest;
    }
    
    public void setStatus(Status s) {
        status = s;
    }

    public Status getStatus() {
        return status;
    }
    
    public void setFixRun(boolean flag) {
        fixRun = flag;
    }

    public boolean isFixRun() {
        return fixRun;
    }
    
    // Reads must mirror writeToParcel one for one, with eleven fields then min and max; any
    // mismatch shifts every later value.
    protected Test(Parcel in) {
        id = in.readString();
        name = in.readString();
        info = in.readString();
        extraInfo = in.readString();
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
        fixType = FixType.values()[in.readInt()];
        fixInfo = in.readString();
        actions = in.readString();
        // Booleans travel as ints; any non-zero value reads as true, matching the 1 or 0 that is
        // written.
        sendSMS = (in.readInt() != 0);
        dependent = (in.readInt() != 0);
        status = Status.values()[in.readInt()];
        fixRun = (in.readInt() != 0);
        // SDK
        targetSDK = new TargetSDK();
        targetSDK.min = in.readInt();
        targetSDK.max = in.readInt();
    }
    
    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        /* write all objects */
        out.writeString(id);
        out.writeString(name);
        out.writeString(info);
        out.writeString(extraInfo);
        // Requires fixType to be set; a null value throws NullPointerException when ordinal() is
        // called.
        out.writeInt(fixType.ordinal());
        out.writeString(fixInfo);
        out.writeString(actions);
        out.writeInt(sendSMS ? 1 : 0);
        out.writeInt(dependent ? 1 : 0);
        out.writeInt(status.ordinal());
        out.writeInt(fixRun ? 1 : 0);
        // Requires targetSDK to be non-null, so a test whose targetSDK was never set cannot be
        // parceled.
        out.writeInt(targetSDK.min);
        out.writeInt(targetSDK.max);
    }
    
    // Android locates this static field by the name CREATOR to rebuild Test objects and arrays
    // from a Parcel.
    public static final Parcelable.Creator<Test> CREATOR = new Parcelable.Creator<Test>() {
        public Test createFromParcel(Parcel in) {
            return new Test(in);
        }

        public Test[] newArray(int size) {
            return new Test[size];
        }
    };
}
