package com.oracle.determinations.util.plugins.events;

// This is the interface to subclass to define your own event
public interface Event {

}
