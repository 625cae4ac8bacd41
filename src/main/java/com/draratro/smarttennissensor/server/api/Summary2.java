/*
 * Plain data holder with name, message, link and date, and no behaviour.
 */
package com.draratro.smarttennissensor.server.api;

import java.util.Date;

public class Summary2 {
    public String name;
    public String message;
    public String link;
    public Date date;
}
