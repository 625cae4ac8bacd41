/*
 * Empty abstract base type that declares no members.
 */
package com.draratro.smarttennissensor.server.sync;

public abstract class SyncRecord {
}
