/*
 * Plain holder for a notice: name, message, link, date and type.
 */
package com.draratro.smarttennissensor.server.api;

import java.util.Date;

public class Notice {
    public String name;
    public String message;
    public String link;
    public Date date;
    public String type;
}
