package com.draratro.smarttennissensor.view.parts;

import java.util.EventListener;

/**
 * Marker interface of a screen that hosts the detail views; it has no methods.
 */
public interface ReadyListener extends EventListener {

}
