/*
 * Holds one event rule's name, fire rate, rule id and value, label id, and a mutable completion
 * flag, with a readable toString.
 */
package com.soltefen.mobile.events;

import android.annotation.SuppressLint;

public class EventInfo {

    public final String name;
    public final String fireRate;
    public final Integer ruleId;
    public final String ruleValue;
    public final int labelId;
    public boolean completed;

    public EventInfo(String name, String fireRate, Integer ruleId, String ruleValue, Integer labelId) {
        this.name = name;
        this.fireRate = fireRate;
        this.ruleId = ruleId;
        this.ruleValue = ruleValue;
        // labelId is unboxed into an int, so a null argument throws NullPointerException here.
        this.labelId = labelId;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // A null ruleId is printed as null by %d.
        return String.format("Event: [name=%s; fireRate=%s; ruleId=%d; ruleValue=%s;labelId=%d;isCompleted=%b]",
                name, fireRate, ruleId, ruleValue, labelId, completed);
    }

}
