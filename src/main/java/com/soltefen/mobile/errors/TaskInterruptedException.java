/*
 * An InterruptedException subtype with no fields and only the default constructor.
 */
package com.soltefen.mobile.errors;

public class TaskInterruptedException extends InterruptedException {
}
