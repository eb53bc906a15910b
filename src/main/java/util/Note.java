/*
 * Three public fields with no behaviour; kind is 0 and the strings are null until set.
 */
package util;

/**
 * One note of a record (getRec "notedata"): kind is its private flag, title the writer's name.
 */
public final class Note {
    public int kind;
    public String title;
    public String body;
}
