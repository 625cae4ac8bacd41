/*
 * Empty listener type: extends EventListener and declares no methods.
 */
package com.draratro.smarttennissensor.view.parts;

import java.util.EventListener;

public interface TagListener extends EventListener {

}
