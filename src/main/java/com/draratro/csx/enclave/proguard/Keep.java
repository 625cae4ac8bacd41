/*
 * Marker annotation with no members, applied to classes and members here.
 */
package com.draratro.csx.enclave.proguard;

public @interface Keep {
}
