/*
 * Patient gender, where UNDETERMINED and UNKNOWN are distinct constants.
 */
package de.syvivik.impfzert.model;

public enum ImpfZertGender {
    MALE,
    FEMALE,
    UNDETERMINED,
    UNKNOWN
}
