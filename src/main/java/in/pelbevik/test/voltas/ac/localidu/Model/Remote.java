/*
 * Holds one snapshot of an air conditioner remote's settings as a plain mutable bean. It covers
 * operating mode, temperature, fan speed, swing, a set of on/off Toggle features, the on and off
 * timer flags with their dates, and a feeling value with the time it was last refreshed. Each
 * field starts with a default, so a fresh instance reads as power off, COOL mode, temperature 24,
 * swing on and low fan. RemoteDataAPICall hands an instance to ByteCode.generateByteCode when
 * sending, and for cloud requests it also reads the smart mode's byte value.
 */
package in.pelbevik.test.voltas.ac.localidu.Model;

import java.util.Date;

public class Remote implements Cloneable {
    private Modes mode = Modes.COOL;
    private int temperature = 24;
    private Toggle power = Toggle.OFF;
    private Swing swing = Swing.ON;
    private FanSpeeds fanSpeeds = FanSpeeds.LOW;
    private Toggle smart_mode = Toggle.OFF;
    private Toggle sleep = Toggle.OFF;
    private Toggle ionizer = Toggle.OFF;
    private Toggle e_saver = Toggle.OFF;
    private Toggle turbo = Toggle.OFF;
    private Toggle light = Toggle.OFF;
    private Toggle timerOffSet = Toggle.OFF;
    private Toggle timerOnSet = Toggle.OFF;
    /**
     * Both timer dates default to the moment the object is built rather than to an unset value, so
     * they are never null unless a setter stores null.
     */
    private Date datetimeOn  = new Date();
    private Date datetimeOff  = new Date();
    private int feeling = 0;
    /**
     * Unlike the timer dates, this starts as null and stays null until a refresh time is set, so
     * readers must handle null.
     */
    private Date feelingRefreshDatetime = null;

    public Toggle getPower() {
        return power;
    }

    public void setPower(Toggle power) {
        this.power = power;
    }

    public Toggle getSmart_mode() {
        return smart_mode;
    }

    public void setSmart_mode(Toggle smart_mode) {
        this.smart_mode = smart_mode;
    }

    public Toggle getSleep() {
        return sleep;
    }

    public void setSleep(Toggle sleep) {
        this.sleep = sleep;
    }

    public Toggle getIonizer() {
        return ionizer;
    }

    public void setIonizer(Toggle ionizer) {
        this.ionizer = ionizer;
    }

    public Toggle getE_saver() {
        return e_saver;
    }

    public void setE_saver(Toggle e_saver) {
        this.e_saver = e_saver;
    }

    public Toggle getTimerOnSet() {
        return timerOnSet;
    }

    public void setTimerOnSet(Toggle timerOnSet) {
        this.timerOnSet = timerOnSet;
    }

    public Toggle getTimerOffSet() {
        return timerOffSet;
    }

    public void setTimerOffSet(Toggle timerOffSet) {
        this.timerOffSet = timerOffSet;
    }

    public Toggle getTurbo() {
        return turbo;
    }

    public void setTurbo(Toggle turbo) {
        this.turbo = turbo;
    }

    public Swing getSwing() {
        return swing;
    }

    public void setSwing(Swing swing) {
        this.swing = swing;
    }

    public Modes getMode() {
        return mode;
    }

    public void setMode(Modes mode) {
        this.mode = mode;
    }

    public FanSpeeds getFanSpeeds() {
        return fanSpeeds;
    }

    public void setFanSpeeds(FanSpeeds fanSpeeds) {
        this.fanSpeeds = fanSpeeds;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public Date getDatetimeOn() {
        return datetimeOn;
    }

    public void setDatetimeOn(Date datetimeOn) {
        this.datetimeOn = datetimeOn;
    }

    public Date getDatetimeOff() {
        return datetimeOff;
    }

    public void setDatetimeOff(Date datetimeOff) {
        this.datetimeOff = datetimeOff;
    }

    public Toggle getLight() {
        return light;
    }

    public void setLight(Toggle light) {
        this.light = light;
    }

    public int getFeeling() {
        return feeling;
    }

    public void setFeeling(int feeling) {
        this.feeling = feeling;
    }

    public Date getFeelingRefreshDatetime() {
        return feelingRefreshDatetime;
    }

    public void setFeelingRefreshDatetime(Date feelingRefreshDatetime) {
        this.feelingRefreshDatetime = feelingRefreshDatetime;
    }

    /**
     * Object.clone copies the fields one by one, so a clone has its own enum and int values but
     * shares the same mutable Date objects with the original; changing a Date in place through one
     * copy is seen by the other, while calling a setter on one copy is not.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
