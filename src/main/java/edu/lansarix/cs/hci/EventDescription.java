package edu.lansarix.cs.hci;

/**
 * Defines a generic event for worker entry. Events record who made the
 * request and under which assignment; subclasses perform the action.
 */
abstract public class EventDescription 
{
    String worker;
    String assignment;

    abstract public void doAction();
}
