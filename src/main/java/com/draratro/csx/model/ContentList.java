/*
 * ArrayList limited to Content subclasses, used as the content-list part of action requests.
 */
package com.draratro.csx.model;

import java.util.ArrayList;

public class ContentList<CONTENT_CLASS extends Content<?>> extends ArrayList<CONTENT_CLASS> {
}
