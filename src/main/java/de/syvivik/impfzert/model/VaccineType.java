/*
 * Package-private vaccine classification that KnownVaccine exposes only through isMRNA.
 */
package de.syvivik.impfzert.model;

enum VaccineType {
    MRNA,
    VECTOR,
    UNKNOWN
}
