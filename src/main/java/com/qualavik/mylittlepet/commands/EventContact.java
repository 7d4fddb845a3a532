package com.qualavik.mylittlepet.commands;

/**
 * A contact whose contact event (birthday, anniversary, ...) falls on today.
 */
public class EventContact {
    public int contactId;
    public int eventType;
    public String name;

    @Override
    public String toString() {
        return "N:"+name+"-T:"+eventType;
    }
}
